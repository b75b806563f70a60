package it.hope.plugin.repl;

import it.hope.plugin.repl.task.HopeReplTask;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * ApiHug REPL Gradle Plugin
 *
 * <p>This plugin provides the 'hope' task for managing ApiHug projects via REPL.
 *
 * <p>Run:
 * <pre>
 * ./gradlew hope
 * ./gradlew hope --upgrade
 * </pre>
 */
public class HopeREPLPlugin implements Plugin<Project> {

    @Override
    public void apply(Project target) {
        // Register the hope task
        target.getTasks().register("hope", HopeReplTask.class, task -> {
            task.setGroup("apihug");
            task.setDescription("Launch ApiHug REPL for project management");

            // Get the repl library from the plugin itself
            String version = HopeREPLPlugin.class.getPackage().getImplementationVersion();
            // The version comes from the Implementation-Version entry in the plugin JAR's
            // manifest. It is null when the class is loaded without one, so the fallback keeps the
            // dependency coordinate complete.
            if (version == null || version.isBlank()) {
                version = "2.0.0-RELEASE"; // fallback version
            }
            task.setReplLibrary("com.apihug:it-repl:" + version);
        });

        target.getLogger().info("Hope REPL plugin applied. Use './gradlew hope' to start.");
    }
}
