/*
 * Applies the java and klib plugins to a project in a temporary folder and calls the generator
 * tasks directly. It checks the generated KlibRemoteAccess source and its place in the main source
 * set, that clearing both remote settings leaves the output folder empty, that bad settings fail
 * with recognisable messages, and that the Kether descriptor exists only while both flags are on.
 */
package me.dratavel.klib.gradle

import java.io.File
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class KlibPluginTest {
    @TempDir
    lateinit var dir: File

    /**
     * Each call builds a fresh project over the same temporary folder, so files from an earlier
     * generate in the same test may still be on disk.
     */
    private fun project(): Project = ProjectBuilder.builder().withProjectDir(dir).build().also {
        it.pluginManager.apply("java")
        it.pluginManager.apply("me.dratavel.klib")
    }

    private val Project.klib get() = extensions.getByType(KlibExtension::class.java)
    private fun Project.remoteAccess() = tasks.named(KlibPlugin.REMOTE_ACCESS_TASK, GenerateRemoteAccessTask::class.java).get()
    /**
     * The defaults are an https endpoint and a key made of the prefix plus 43 characters, which
     * generate accepts; cases change one argument to trigger a single failure.
     */
    private fun Project.configureRemote(endpoint: String = "https://ingest.example.com/v1", key: String = "rpk_test_" + "a".repeat(43)) {
        klib.mainClass.set("com.example.shop.ShopPlugin")
        klib.remote.endpoint.set(endpoint)
        klib.remote.publicKey.set(key)
    }

    @Test
    fun `remote access source is generated from the klib settings into the main source set`() {
        val project = project()
        project.configureRemote()
        project.klib.remote.logsEnabled.set(true)
        project.remoteAccess().generate()
        // The file path follows the main class package, so com.example.shop puts the source under
        // com/example/shop.
        val root = File(dir, "build/generated/sources/klib/java/main")
        val source = File(root, "com/example/shop/KlibRemoteAccess.java").readText()
        for (line in listOf("package com.example.shop;", "ENDPOINT = \"https://ingest.example.com/v1\";", "PUBLIC_KEY = \"rpk_test_",
            "EXCEPTIONS_ENABLED = false;", "LOGS_ENABLED = true;", "MANUAL_INCIDENTS_ENABLED = false;")) {
            assertTrue(line in source, line)
        }
        val main = project.extensions.getByType(SourceSetContainer::class.java).getByName("main")
        assertTrue(root in main.java.srcDirs)
        // With endpoint and key both unset, the remote-configured input turns false and generating
        // again leaves nothing in the output folder.
        project.klib.remote.endpoint.set(null as String?)
        project.klib.remote.publicKey.set(null as String?)
        project.remoteAccess().generate()
        assertEquals(0, root.listFiles()!!.size)
    }

    @Test
    fun `invalid remote settings fail with the task's message`() {
        // Each case pairs an endpoint, an optional key and a fragment expected in the failure
        // message; a null key keeps the default valid key.
        val cases = listOf(
            Triple("http://ingest.example.com", null, "must use https"),
            Triple("https://ingest.example.com/?token=1", null, "forbidden components"),
            Triple("https://ingest.example.com", "rpk_live_short", "klib.remote.publicKey"),
            Triple("https://ingest.example.com", null, "klib.mainClass"),
        )
        for ((endpoint, key, message) in cases) {
            val project = project()
            if (key == null) project.configureRemote(endpoint) else project.configureRemote(endpoint, key)
            // The last case keeps valid remote settings and breaks only the main class by dropping
            // its package.
            if (message == "klib.mainClass") project.klib.mainClass.set("ShopPlugin")
            val failure = assertThrows<GradleException> { project.remoteAccess().generate() }
            assertTrue(message in failure.message!!, failure.message)
        }
    }

    @Test
    fun `the Kether descriptor is written with both flags and removed when either is off`() {
        val project = project()
        val task = project.tasks.named(KlibPlugin.GUARD_KETHER_TASK, GenerateGuardKetherInteropTask::class.java).get()
        // The path is read from the task's configured output before generating, so the test checks
        // the file the plugin chose.
        val descriptor = task.outputFile.get().asFile
        project.klib.guardProduct.set(true)
        project.klib.interopEnabled.set(true)
        task.generate()
        // With both flags on, the descriptor holds a single format line.
        assertEquals("format=klib-guard-kether-interop-v1\n", descriptor.readText())
        val resources = project.extensions.getByType(SourceSetContainer::class.java).getByName("main").resources.srcDirs
        assertTrue(File(dir, "build/generated/resources/klib") in resources)
        // Turning one flag off and generating again deletes the existing descriptor.
        project.klib.interopEnabled.set(false)
        task.generate()
        assertFalse(descriptor.exists())
    }
}
