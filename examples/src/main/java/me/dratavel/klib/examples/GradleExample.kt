/*
 * Builds a Gradle project over the folder given on the command line, applies the java and klib
 * plugins, fills in every klib setting and both remote flags, runs both generators by calling
 * generate directly, and prints every generated file under build/generated in sorted path order.
 */
package me.dratavel.klib.examples

import java.io.File
import kotlin.system.exitProcess
import me.dratavel.klib.gradle.GenerateGuardKetherInteropTask
import me.dratavel.klib.gradle.GenerateRemoteAccessTask
import me.dratavel.klib.gradle.KlibExtension
import me.dratavel.klib.gradle.KlibPlugin
import org.gradle.testfixtures.ProjectBuilder

/** Applies the klib Gradle plugin to a project in the folder named on the command line and runs both tasks. */
fun main(args: Array<String>) {
    val dir = File(args.singleOrNull() ?: error("usage: GradleExample <project folder>"))
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    project.pluginManager.apply("java")
    project.pluginManager.apply("me.dratavel.klib")
    val klib = project.extensions.getByType(KlibExtension::class.java)
    klib.mainClass.set("com.example.shop.ShopPlugin")
    klib.remote.endpoint.set("https://ingest.example.com/v1")
    klib.remote.publicKey.set("rpk_test_" + "0123456789".repeat(4) + "abc")
    klib.remote.exceptionsEnabled.set(true)
    klib.guardProduct.set(true)
    klib.interopEnabled.set(true)
    // generate is called as a plain method here, not run through a Gradle build, so no task graph
    // or up-to-date check is involved.
    project.tasks.named(KlibPlugin.REMOTE_ACCESS_TASK, GenerateRemoteAccessTask::class.java).get().generate()
    project.tasks.named(KlibPlugin.GUARD_KETHER_TASK, GenerateGuardKetherInteropTask::class.java).get().generate()
    // walkTopDown also yields directories, so the filter keeps files only; sorting gives the same
    // print order on every run.
    File(dir, "build/generated").walkTopDown().filter { it.isFile }.sorted().forEach { file ->
        println("== ${file.relativeTo(dir)}")
        print(file.readText())
    }
    // Gradle's own threads would keep the JVM alive.
    exitProcess(0)
}
