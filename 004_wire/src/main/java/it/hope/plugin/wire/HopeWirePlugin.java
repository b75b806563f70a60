/*
 * Registers the hopeWire and hopeServer extensions when applied, then does all further setup in an
 * after-evaluate hook so values set in the build script are visible. That hook applies a shared
 * Gradle script from the plugin's resources once the java plugin is present. Unless the disable
 * flag is set, it then creates the wire, wireClean and wirePublish tasks, may filter proto sources
 * and classes out of Jar tasks, and gives Java compile tasks a UTF-8 default. The extensions are
 * kept in fields and handed to the tasks, which read their values when they run.
 */
package it.hope.plugin.wire;

import it.hope.plugin.wire.tasks.WireCleanTask;
import it.hope.plugin.wire.tasks.WireGeneratorTask;
import it.hope.plugin.wire.tasks.WirePublishTask;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.file.FileCollection;
import org.gradle.api.file.FileTreeElement;
import org.gradle.api.plugins.AppliedPlugin;
import org.gradle.api.plugins.BasePlugin;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.plugins.ObjectConfigurationAction;
import org.gradle.api.publish.plugins.PublishingPlugin;
import org.gradle.api.specs.Spec;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.bundling.Jar;
import org.gradle.api.tasks.compile.JavaCompile;

/**
 * Convert Proto to Java code
 *
 */

public class HopeWirePlugin implements Plugin<Project> {
    /**
     * Absolute resource path, so it resolves from the root of the plugin's classpath rather than
     * relative to the package.
     */
    protected static final String WIRE_GRADLE_SCRIPT = "/wire-shared.gradle";

    protected HopeWireExtension hopeWireExtension;

    protected HopeServerExtension hopeServerExtension;

    @Override
    public void apply(Project project) {
        // Both extensions are created before the build script runs; their properties are only read
        // inside afterEvaluate, after the script has had a chance to set them.
        hopeWireExtension = project.getExtensions().create("hopeWire", HopeWireExtension.class);
        hopeServerExtension = project.getExtensions().create("hopeServer", HopeServerExtension.class);
        project.afterEvaluate(this::afterEvaluate);
    }

    private void afterEvaluate(final Project project) {

        // apply the shared wire script once the java plugin is present
        Action<ObjectConfigurationAction> configurationAction = new Action<>() {
            @Override
            public void execute(ObjectConfigurationAction objectConfigurationAction) {
                objectConfigurationAction.from(this.getClass().getResource(WIRE_GRADLE_SCRIPT));
            }
        };

        Action<AppliedPlugin> javaApplied =  appliedPlugin -> {
            project.apply(configurationAction);
        };
        // withPlugin runs the action at once if java is already applied, or later when it is; the
        // script is hooked up before the disable check, so it is applied even when the rest of the
        // plugin is turned off.
        project.getPluginManager().withPlugin("java", javaApplied);

        // The disable flag defaults to false; when set, no tasks, jar filter or encoding default
        // are added.
        final Boolean disablePlugin = hopeWireExtension.getDisable().getOrElse(Boolean.FALSE);
        if (disablePlugin) {
            project.getLogger().warn("WIRE_PLUGIN_DISABLE_NO_MORE_ACTION");
            return;
        }

        buildWireStandAloneTask(project);
        injectJarTask(project);

        configureUtf8Encoding(project);
    }

    private void injectJarTask(Project project) {
        // keepProto defaults to false here, so proto classes are stripped unless the build asks to
        // keep them.
        final boolean keepProto = hopeWireExtension.getKeepProto().getOrElse(Boolean.FALSE);
        project.getLogger().warn("PROTOC_CLASS_WILL_{} {}", keepProto ? "INCLUDED" : "EXCLUDED", project.getName());

        if (!keepProto) { // false will exclude
            // filter the proto related class from jar
            project.getTasks().withType(Jar.class, jar -> {
                Spec<FileTreeElement> spec = element -> {
                        // Paths are relative to the archive root, so a/b/proto/Foo.class matches
                        // while a top-level proto/Foo.class has no leading slash and is kept;
                        // entries not ending in .java or .class are never excluded.
                        if (qualifyName(element.getName()) && element.getPath().contains("/proto/")) {
                            project.getLogger().debug("EXCLUDE_PROTO_PATH {}", element.getPath());
                            return true;
                        }
                        return false;
                    };
                jar.exclude(spec);
            });
        }
    }

    private void buildWireStandAloneTask(Project project) {

        //create a configuration for storing wire runtime dependencies
        Configuration config = project.getConfigurations().create("wireStandalone");
        // Kept private to this project rather than offered to other projects.
        config.setVisible(false);

        // defaultDependencies runs only if the configuration is still empty when first resolved,
        // so a build that declares its own wireStandalone dependencies replaces this whole set,
        // the logging backend included.
        config.defaultDependencies(dependencies -> {
            final String wireVersion = "com.apihug:it-wire:" + hopeWireExtension.getPluginMainVersion().getOrElse("0.9.9-RELEASE");

            project.getLogger().warn("it-wire runtime: {}", wireVersion);

            // With local set, the runtime artifact is not added here and only the logging backend
            // goes into the configuration.
            final Boolean local = hopeWireExtension.getLocal().getOrElse(false);
            if (local) {
                project.getLogger().warn("[com.apihug:it-wire] applied no need to add again");
            } else {
                project.getLogger().warn("add dependency of the [com.apihug:it-wire]: {}", wireVersion);
                dependencies.add(project.getDependencies().create(wireVersion));
            }

            // logging backend for the wire runtime
            dependencies.add(project.getDependencies().create("ch.qos.logback:logback-classic:1.4.5"));
        });

        // runtime classpath of the main source set, jars only
        Callable<FileCollection> classpath = () -> javaPluginExtension(project).getSourceSets().findByName("main").getRuntimeClasspath().filter(new JarTypeFileSpec());

        // The wire task builds its loader from two sources: the main runtime jars, computed
        // through the Callable so the source set is read at execution, and the wireStandalone
        // configuration.
        WireGeneratorTask task = project.getTasks().create("wire", WireGeneratorTask.class);
        task.setGroup(BasePlugin.BUILD_GROUP);
        task.setBuildClasspath(config);
        task.setClasspath(classpath);
        task.setExtension(hopeWireExtension);

        //wire depend on classes, at least.
        for (String dependTask : dependTasks){
            try {
                // findByPath returns null for a task that does not exist, so only those java
                // plugin tasks actually present become dependencies.
                if (project.getTasks().findByPath(dependTask) != null) {
                    task.dependsOn(dependTask);
                }
            }catch (Exception e){
                project.getLogger().warn("Exception in task dependencies: " + e.getMessage(), e);
            }
        }

        //wire as a part of build
        Task build = project.getTasks().findByPath("build");
        if (build != null) {
            // build depends on wire, so a normal build also runs generation, after the compile and
            // classes tasks wire depends on.
            build.dependsOn(task);
        }


        WireCleanTask cleanTask = project.getTasks().create("wireClean", WireCleanTask.class);
        cleanTask.setGroup(BasePlugin.BUILD_GROUP);

        // publish
        WirePublishTask publishTask = project.getTasks().create("wirePublish", WirePublishTask.class);
        publishTask.setExtension(hopeServerExtension);
        publishTask.setGroup(PublishingPlugin.PUBLISH_TASK_GROUP);
    }

    /**
     * Null or empty names never match; only .java and .class entries are candidates for exclusion.
     */
    private boolean qualifyName(final String name) {
        if (name != null && !name.isEmpty()) {
            return name.endsWith(".java") || name.endsWith(".class");
        }
        return false;
    }

    private JavaPluginExtension javaPluginExtension(final Project project) {
        return project.getExtensions().getByType(JavaPluginExtension.class);
    }

    /**
     * Compile and classes tasks of the java plugin, for main and test code, that wire is ordered
     * after when they exist.
     */
    static final Set<String> dependTasks = new HashSet<>() {{
        add(JavaPlugin.CLASSES_TASK_NAME);
        add(JavaPlugin.COMPILE_JAVA_TASK_NAME);
        add(JavaPlugin.COMPILE_TEST_JAVA_TASK_NAME);
        add(JavaPlugin.TEST_CLASSES_TASK_NAME);
    }};


    private void configureUtf8Encoding(Project evaluatedProject) {
        evaluatedProject.getTasks().withType(JavaCompile.class).configureEach(this::configureUtf8Encoding);
    }

    private void configureUtf8Encoding(JavaCompile compile) {
        // Only fills in a missing encoding, so an encoding set explicitly in the build is left
        // untouched; configureEach also covers compile tasks created later.
        if(compile.getOptions().getEncoding()==null) {
            compile.getOptions().setEncoding("UTF-8");
        }
    }
}
