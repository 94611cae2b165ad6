/*
 * A cacheable Gradle task that leaves its output file holding exactly FORMAT when both boolean
 * inputs are true, and removes the file otherwise.
 */
package me.dratavel.klib.gradle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.CacheableTask;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;

/** Writes the Guard Kether interoperability descriptor, or deletes it when interop is disabled. */
@CacheableTask
public abstract class GenerateGuardKetherInteropTask extends DefaultTask {
    /**
     * Written verbatim as UTF-8 bytes, with the trailing newline included.
     */
    static final String FORMAT = "format=klib-guard-kether-interop-v1\n";

    @Input
    public abstract Property<Boolean> getGuardProduct();

    @Input
    public abstract Property<Boolean> getInteropEnabled();

    @OutputFile
    public abstract RegularFileProperty getOutputFile();

    @TaskAction
    public void generate() {
        Path output = getOutputFile().get().getAsFile().toPath();
        try {
            // If either flag is false, no descriptor is produced; for example, guardProduct true
            // with interop false deletes a file left by an earlier run, and a file that does not
            // exist is not an error.
            if (!getGuardProduct().get() || !getInteropEnabled().get()) {
                Files.deleteIfExists(output);
                return;
            }
            // Files.write does not create missing parent directories, so they are created first.
            Files.createDirectories(output.getParent());
            Files.write(output, FORMAT.getBytes(StandardCharsets.UTF_8));
        } catch (IOException failure) {
            throw new GradleException("Cannot write Guard Kether interoperability descriptor", failure);
        }
    }
}
