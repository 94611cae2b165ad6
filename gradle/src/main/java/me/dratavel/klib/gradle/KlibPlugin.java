/*
 * Creates the klib extension with a false convention on each of its five flags, then lazily
 * registers two generator tasks whose inputs are wired as providers from the extension, so values
 * set later in the build script are still seen. Remote access sources go under
 * build/generated/sources/klib/java/main and the Kether descriptor under
 * build/generated/resources/klib. Once the java plugin is present, those locations join the main
 * source set's sources and resources, which also makes compiling and resource processing depend on
 * the two tasks.
 */
package me.dratavel.klib.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.file.Directory;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.provider.Provider;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.TaskProvider;

/**
 * Creates the {@code klib} settings and registers the two generator tasks; with the java plugin,
 * their output joins the main source set and its resources.
 */
public class KlibPlugin implements Plugin<Project> {
    public static final String REMOTE_ACCESS_TASK = "generateKlibRemoteAccess";
    public static final String GUARD_KETHER_TASK = "generateKlibGuardKetherInterop";

    @Override
    public void apply(Project project) {
        KlibExtension klib = project.getExtensions().create("klib", KlibExtension.class);
        KlibExtension.Remote remote = klib.getRemote();
        klib.getGuardProduct().convention(false);
        klib.getInteropEnabled().convention(false);
        remote.getExceptionsEnabled().convention(false);
        remote.getLogsEnabled().convention(false);
        remote.getManualIncidentsEnabled().convention(false);
        // One provider serves as both the descriptor's root and the resource directory, so the
        // file is written exactly where the source set looks.
        Provider<Directory> resources = project.getLayout().getBuildDirectory().dir("generated/resources/klib");

        TaskProvider<GenerateRemoteAccessTask> remoteAccess = project.getTasks().register(
                REMOTE_ACCESS_TASK, GenerateRemoteAccessTask.class, task -> {
                    // True when either endpoint or public key is set: orElse falls back to the
                    // key, map turns any present value into true, and the final orElse gives false
                    // when both are absent.
                    task.getRemoteConfigured().set(remote.getEndpoint().orElse(remote.getPublicKey()).map(value -> true).orElse(false));
                    task.getEndpoint().set(remote.getEndpoint());
                    task.getPublicKey().set(remote.getPublicKey());
                    task.getExceptionsEnabled().set(remote.getExceptionsEnabled());
                    task.getLogsEnabled().set(remote.getLogsEnabled());
                    task.getManualIncidentsEnabled().set(remote.getManualIncidentsEnabled());
                    task.getMainClass().set(klib.getMainClass());
                    task.getOutputDirectory().set(project.getLayout().getBuildDirectory().dir("generated/sources/klib/java/main"));
                });
        TaskProvider<GenerateGuardKetherInteropTask> guardKether = project.getTasks().register(
                GUARD_KETHER_TASK, GenerateGuardKetherInteropTask.class, task -> {
                    task.getGuardProduct().set(klib.getGuardProduct());
                    task.getInteropEnabled().set(klib.getInteropEnabled());
                    task.getOutputFile().set(resources.map(root -> root.file("META-INF/klib-guard-kether-interop.properties")));
                });

        // withType runs the action at once if the java plugin is already applied, or later when it
        // is, so the order in which plugins are applied does not matter.
        project.getPlugins().withType(JavaPlugin.class, java -> {
            SourceSet main = project.getExtensions().getByType(SourceSetContainer.class).getByName(SourceSet.MAIN_SOURCE_SET_NAME);
            main.getJava().srcDir(remoteAccess.flatMap(GenerateRemoteAccessTask::getOutputDirectory));
            // A plain file collection carries no task dependency of its own, so builtBy ties it to
            // the descriptor task.
            main.getResources().srcDir(project.files(resources).builtBy(guardKether));
        });
    }
}
