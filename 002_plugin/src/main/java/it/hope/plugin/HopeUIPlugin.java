package it.hope.plugin;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencyArtifact;
import org.gradle.api.artifacts.ExternalModuleDependency;
import org.gradle.api.artifacts.ProjectDependency;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.Delete;
import org.gradle.api.tasks.JavaExec;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.jvm.toolchain.JavaLanguageVersion;
import org.gradle.plugins.ide.idea.IdeaPlugin;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Registers the ui extension, the uiFrom configuration, the ui generator task and the uiPackage
 * frontend build task, and wires the assembled frontend into the main resources.
 */
public class HopeUIPlugin implements Plugin<Project> {

    public static final String UI_FROM = "uiFrom";

    /**
     * Extension instance for easy access.
     */
    protected HopeUIExtension hopeExtension;
    
    /**
     * Check if debug mode is enabled.
     *
     * @param project project
     * @return true if debug mode is enabled
     */
    private boolean isDebug(Project project) {
        // Code running during apply sees verbose at its false default, so there only -Pdebug turns
        // on logging; afterEvaluate callbacks and tasks see the script's value.
        if (hopeExtension != null && hopeExtension.getVerbose().getOrElse(false)) {
            return true;
        }
        // Covers -Pdebug on the command line as well as a debug entry in gradle.properties.
        return project.hasProperty("debug");
    }

    @Override
    public void apply(Project project) {
        // 0. Apply required plugins if not already applied
        if (!project.getPlugins().hasPlugin("java") && !project.getPlugins().hasPlugin("java-library")) {
            // The Java plugin comes first because later steps need JavaPluginExtension, the main
            // source set, processResources and clean.
            project.getPluginManager().apply(JavaPlugin.class);
        }
        if (!project.getPlugins().hasPlugin("idea")) {
            project.getPluginManager().apply(IdeaPlugin.class);
        }

        // 1. Register the `ui` extension.
        this.hopeExtension = project.getExtensions().create("ui", HopeUIExtension.class);
        
        // 2. Configure Java toolchain based on user configuration or defaults
        configureJavaToolchain(project);

        // 3. Register the `uiFrom` configuration used to declare upstream projects that supply the UI payload.
        project.getConfigurations()
                .create(HopeUIPlugin.UI_FROM)
                .setVisible(false)        // Hide from IDEs and `gradle dependencies`
                .setTransitive(false)      // Do not resolve transitive dependencies
                .setDescription("Declares backend API sources for UI generation. For project dependencies, only the project directory is used (no compile dependency). For external dependencies, the wire-classified JAR is resolved.");

        // 4. Register the `ui` task (generate UI code)
        this.addUiTask(project);

        // 5. Register the `uiPackage` task (build frontend and assemble)
        this.addBuildUiResourceTask(project);
        
        // 6. Configure IDEA to exclude build artifacts and dependencies
        configureIdeaExclusions(project);
    }
    
    /**
     * Configure Java toolchain based on user configuration or keep existing project configuration.
     * Priority: 1. User configuration, 2. Existing project toolchain, 3. Generator defaults
     *
     * @param project the Gradle project
     */
    private void configureJavaToolchain(Project project) {
        // Defer configuration until after project evaluation so the user's settings are visible
        project.afterEvaluate(p -> {
            // Without a Java extension there is no toolchain to set, so the project is left as it
            // is.
            JavaPluginExtension javaExt = p.getExtensions().findByType(JavaPluginExtension.class);
            if (javaExt == null) {
                return;
            }
            
            // Check if user has configured Java version explicitly via ui.javaVersion
            if (hopeExtension.getJavaVersion().isPresent()) {
                // The extension presets 17, so unless ui.javaVersion was cleared this branch runs
                // and sets the toolchain even when the build script configured one.
                int version = hopeExtension.getJavaVersion().get();
                // User explicitly configured version in ui.javaVersion, always apply it
                javaExt.getToolchain().getLanguageVersion().set(JavaLanguageVersion.of(version));
                if (isDebug(p)) {
                    p.getLogger().lifecycle("[HopeUI] Configured Java toolchain to user version: {}", version);
                }
                return;
            }
            
            // Check if project already has toolchain configured
            if (javaExt.getToolchain().getLanguageVersion().isPresent()) {
                if (isDebug(p)) {
                    p.getLogger().lifecycle("[HopeUI] Preserving existing Java toolchain version: {}",
                            javaExt.getToolchain().getLanguageVersion().get().toString());
                }
                return;
            }

            var defaultVersion = HopeUIExtension.DEFAULT_JAVA_VERSION;
            javaExt.getToolchain().getLanguageVersion().set(JavaLanguageVersion.of(defaultVersion));
            if (isDebug(p)) {
                p.getLogger().lifecycle("[HopeUI] No existing toolchain, applied default version: {}", defaultVersion);
            }
        });
    }

    /**
     * Register and configure the `ui` task in the current project.
     * Only generates TypeScript interfaces, route configurations, API client code, etc.
     * Does NOT build frontend or process resources.
     *
     * @param project the project the plugin has been applied to
     */
    private void addUiTask(Project project) {
        // Create a detached runtime environment for the task itself.
        String hopeLib = "com.apihug:it-hope-ui:" + HopeUIPlugin.class.getPackage().getImplementationVersion();
        if (isDebug(project)) {
            project.getLogger().lifecycle("[uiFrom] import hope-ui: {}", hopeLib);
        }

        // Register the task lazily.
        project.getTasks().register("ui", JavaExec.class, task -> {
            // This action runs only when the task is realized, so uiFrom resolution, the empty
            // check and the temp file all happen at configuration time.
            task.setGroup("build");
            task.setDescription("""
                    Generates frontend UI artifacts from backend API definitions,
                    including TypeScript interfaces, route configurations, API client code,
                    and other UI-related code based on backend service contracts.
                """.trim());

            task.getMainClass().set("hope.proto.ui.Main");

            // Resolve actual upstream paths (handles project(":xxx"), external deps, etc.)
            var prefixes = resolveUiFromPaths(project);

            // The list is also empty when every external uiFrom dependency fails to resolve, since
            // those failures are swallowed.
            if (prefixes.isEmpty()) {
                throw new GradleException("no uiFrom defined, UI generation cannot be executed");
            }

            // Build the JSON configuration to pass to the UiApplication.
            var gradleConfig = Utils.build(project, hopeExtension, prefixes);

            // Write the JSON configuration to a temporary file.
            ObjectMapper objectMapper = JsonMapper
                    .builder()
                    .changeDefaultPropertyInclusion(incl ->
                            incl.withValueInclusion(JsonInclude.Include.NON_NULL))
                    .changeDefaultPropertyInclusion(incl ->
                            incl.withContentInclusion(JsonInclude.Include.NON_EMPTY))
                    .build();

            // Each realization writes a new temp file; its path is the only link between the build
            // and the generator process.
            Path tmp;
            try {
                tmp = Files.createTempFile("it-plugin-hope-", ".json");
            } catch (IOException e) {
                throw new GradleException("fail create the UI plugin temp json file", e);
            }

            // format it
            String content;
            // Null properties are left out and empty contents of maps and reference values are
            // dropped, so unset fields reach the generator as missing keys.
            try {
                content = objectMapper
                        .writerWithDefaultPrettyPrinter()
                        .writeValueAsString(gradleConfig);
            } catch (Throwable e) {
                throw new GradleException("fail write the runtime project detail to json", e);
            }

            try {
                Files.write(tmp, content.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new GradleException("fail flush the run time detail to temp file " + tmp.toAbsolutePath(), e);
            }

            // Pass the path via JVM system property so UiApplication.main(String[] args) can read it.
            var jvmArg = "-Dinput.args=" + tmp.toAbsolutePath();
            // Passed as an ordinary program argument in -D form, not as a JVM option, so the
            // generator receives it in its args array.
            task.args(jvmArg);

            // Use the detached runtime classpath for the task; hope is resolved automatically through the
            // transitive dependency graph.
            Configuration uiToolRuntime = project.getConfigurations().detachedConfiguration();
            // The detached configuration is separate from the project's own configurations, so the
            // generator and its transitive dependencies never reach the project classpath.
            uiToolRuntime.getDependencies().add(project.getDependencies().create(hopeLib));
            task.setClasspath(uiToolRuntime);

            // Always execute the generate task when -Pforce is given
            if (project.hasProperty("force")) {
                // With -Pforce the outputs are never considered up to date, so Gradle reruns the
                // generator.
                task.getOutputs().upToDateWhen(t -> false);
            }
        });
    }

    /**
     * Resolve actual filesystem paths for dependencies declared in the `uiFrom` configuration.
     * <p>
     * Resolution rules:
     * - Project dependency (project(":xxx") or ":xxx") -> use the project's directory (no compile dependency)
     * - External dependency (group:name:version) -> resolve the wire-classified JAR file
     * - Other dependencies -> ignored
     * <p>
     * Business rationale:
     * - For module project dependencies, only the source directory needs to be scanned; adding a compile dependency
     * would cause circular dependency issues (e.g., hopeTest -> basic -> basic.api -> hopeTest).
     * - For external dependencies, go directly to the Maven cache and pick the wire JAR to avoid downloading other
     * dependencies such as Spring.
     *
     * @param project current project
     * @return list of resolved paths
     */
    private List<String> resolveUiFromPaths(Project project) {
        // Paths keep the declaration order of uiFrom; dependencies that are neither project nor
        // external module dependencies, such as file dependencies, add nothing.
        List<String> paths = new ArrayList<>();
        var uiFromConfig = project.getConfigurations().getByName(HopeUIPlugin.UI_FROM);

        // Only the declared dependencies are read and the configuration itself is never resolved,
        // so a project entry adds no task or compile dependency.
        uiFromConfig.getDependencies().forEach(dependency -> {
            if (dependency instanceof ProjectDependency projectDep) {
                // For module project dependencies, only use the project directory; module code does not need to be on the runtime classpath.
                String projectPath = projectDep.getPath();
                // getPath gives an absolute path such as ":basic", which project() looks up from
                // the root.
                Project targetProject = project.project(projectPath);
                String absolutePath = targetProject.getProjectDir().getAbsolutePath();
                paths.add(absolutePath);

                if (isDebug(project)) {
                    project.getLogger().lifecycle("[uiFrom] Project '{}' → directory: {}", projectPath, absolutePath);
                }
            } else if (dependency instanceof ExternalModuleDependency externalDep) {
                // For external dependencies, resolve only the wire-classified JAR through a detached configuration.
                resolveExternalDependency(project, externalDep, paths);
            }
        });

        return paths;
    }

    /**
     * Resolve the wire-classified JAR for external dependencies.
     * Take the existing dependency and clone it, selecting only the wire-classified artifact.
     *
     * @param project current project
     * @param externalDep external dependency declaration
     * @param paths result paths list
     */
    private void resolveExternalDependency(Project project, ExternalModuleDependency externalDep, List<String> paths) {
        // Any failure, including a missing wire artifact, is caught below; the dependency then
        // adds no path and the error is logged only in debug mode.
        try {
            // Create a temporary detached configuration and clone the external dependency; apply a classifier filter.
            var detached = project.getConfigurations().detachedConfiguration();

            // Clone the external dependency from its group, name and version.
            ExternalModuleDependency cloned = (ExternalModuleDependency) project.getDependencies()
                    .create(externalDep.getGroup() + ":" + externalDep.getName() + ":" + externalDep.getVersion());

            // Select only the wire-classified artifact.
            cloned.artifact(artifact -> {
                // An explicit artifact replaces the default jar, so for name api and version 1.0
                // the file fetched is api-1.0-wire.jar.
                artifact.setName(externalDep.getName());
                artifact.setType("jar");
                artifact.setExtension("jar");
                artifact.setClassifier("wire");
            });

            // Add the dependency to the detached configuration.
            detached.getDependencies().add(cloned);

            // Resolve only the wire-classified JAR; Gradle's dependency resolver handles caching automatically.
            detached.getFiles().forEach(file -> {
                // Resolution happens here, at ui task configuration time, and may download from
                // the declared repositories.
                paths.add(file.getAbsolutePath());

                if (isDebug(project)) {
                    project.getLogger().lifecycle("[uiFrom] External '{}:{}:{}' → JAR: {}",
                            externalDep.getGroup(), externalDep.getName(), externalDep.getVersion(),
                            file.getAbsolutePath());
                }
            });
        } catch (Throwable e) {
            // Swallow resolution failures and continue.
            if (isDebug(project)) {
                project.getLogger().error("[uiFrom] Failed to resolve external dependency: {}:{}:{}",
                        externalDep.getGroup(), externalDep.getName(), externalDep.getVersion(), e);
            }
        }
    }

    /**
     * Register the uiPackage task (it does not declare dependsOn: ui)
     *
     * @param project output project
     */
    private void addBuildUiResourceTask(Project project) {
        // Register the uiPackage task
        TaskProvider<BuildUIResourceTask> buildUiResourceTask = project.getTasks().register("uiPackage", BuildUIResourceTask.class, task -> {
            // Registered lazily; this action reads the extension when the task is realized, so it
            // sees values the script set before then.
            task.setGroup("build");
            task.setDescription("Builds frontend UI applications and assembles their dist artifacts into build/front-assemble for consumption by Java modules.");
            
            // Configure build tool and verbose
            task.getBuildTool().set(hopeExtension.getBuildTool());
            task.getVerbose().set(hopeExtension.getVerbose());
            
            // Set output directory (front-assemble) using Property
            var assembleDir = hopeExtension.getAssembleDir().getOrElse("build/front-assemble");
            // A relative assembleDir resolves against the project directory, e.g.
            // <module>/build/front-assemble.
            task.getOutputDir().set(project.getLayout().getProjectDirectory().dir(assembleDir));

            // Configuration files are located in the project root by default
            var configFileName = hopeExtension.getConfigFile().getOrElse("ui.yaml");
            var rootConfigPath = project.getProjectDir().toPath().resolve(configFileName);
            // The config file is attached only if it exists when the task is configured; otherwise
            // the property stays unset.
            if (Files.exists(rootConfigPath)) {
                task.getConfigFile().set(rootConfigPath.toFile());
            }

            // Always execute the package task
            task.getOutputs().upToDateWhen(t -> false);
        });
        
        // Configure clean task and Java integration after evaluation
        project.afterEvaluate(p -> {
            // Configure clean task to delete front-assemble directory
            var assembleDir = hopeExtension.getAssembleDir().getOrElse("build/front-assemble");
            // Runs after evaluation so the user-set assembleDir is the one deleted; the cast
            // relies on clean being the Delete task the base plugin registers.
            p.getTasks().named("clean", task -> {
                Delete deleteTask = (Delete) task;
                deleteTask.delete(p.file(assembleDir));
                
                if (isDebug(p)) {
                    p.getLogger().lifecycle("[HopeUI] Configured clean task to delete: {}", assembleDir);
                }
            });
            
            // apply adds the Java plugin, so this normally holds; without it there is no main
            // source set or processResources.
            if (p.getPlugins().hasPlugin("java") || p.getPlugins().hasPlugin("java-library")) {
                this.configureJavaResourceIntegration(p, buildUiResourceTask);
            }
        });
    }

    /**
     * Configure Java resource integration.
     * Adds front-assemble directory to resources and configures dependency.
     *
     * @param project project
     * @param buildUiResourceTask buildUiResource task
     */
    private void configureJavaResourceIntegration(Project project,
                                                   TaskProvider<BuildUIResourceTask> buildUiResourceTask) {
        // Same default as the extension, used only if assembleDir was cleared.
        var assembleDir = hopeExtension.getAssembleDir().getOrElse("build/front-assemble");
        
        // Add the assemble directory to resources
        var sourceSets = project.getExtensions().getByType(SourceSetContainer.class);
        sourceSets.named("main", sourceSet -> {
            // The contents of assembleDir are copied to the resource root, so files under its
            // META-INF/resources end up at META-INF/resources in the jar.
            sourceSet.getResources().srcDir(project.file(assembleDir));
        });
        
        // Make processResources depend on uiPackage
        project.getTasks().named("processResources", task -> {
            // Because uiPackage is never up to date, every build that runs processResources, such
            // as jar or build, also runs the frontend build.
            task.dependsOn(buildUiResourceTask);
        });
        
        if (isDebug(project)) {
            project.getLogger().lifecycle("[HopeUI] Added {} as resource source directory", assembleDir);
        }
    }
    
    /**
     * Configure IDEA to exclude build artifacts and dependencies.
     * Automatically finds and excludes all node_modules and dist directories containing package.json.
     *
     * @param project project
     */
    private void configureIdeaExclusions(Project project) {
        // Deferred until after evaluation; the directory scan runs once each time the project is
        // configured.
        project.afterEvaluate(p -> {
            if (isDebug(p)) {
                p.getLogger().lifecycle("[HopeUI] Starting IDEA exclusion configuration...");
            }
            
            var ideaPlugin = p.getPlugins().findPlugin(IdeaPlugin.class);
            if (ideaPlugin == null) {
                if (isDebug(p)) {
                    p.getLogger().warn("[HopeUI] IDEA plugin not found, skipping exclusion configuration");
                }
                return;
            }
            
            if (isDebug(p)) {
                p.getLogger().lifecycle("[HopeUI] IDEA plugin found, scanning for package.json files...");
            }
            
            // Find all directories with package.json
            var packageJsonDirs = findPackageJsonDirectories(p.getProjectDir().toPath());
            
            if (packageJsonDirs.isEmpty()) {
                if (isDebug(p)) {
                    p.getLogger().lifecycle("[HopeUI] No package.json files found in project root: {}", 
                            p.getProjectDir().getAbsolutePath());
                }
                return;
            }
            
            if (isDebug(p)) {
                p.getLogger().lifecycle("[HopeUI] Found {} directories with package.json:", packageJsonDirs.size());
                packageJsonDirs.forEach(dir -> 
                    p.getLogger().lifecycle("  - {}", dir.toAbsolutePath())
                );
            }
            
            // Get IDEA module's excludeDirs
            var ideaModule = ideaPlugin.getModel().getModule();
            var excludeDirs = ideaModule.getExcludeDirs();
            
            // excludeDirs is a set, so the before and after difference counts only directories not
            // already excluded.
            int beforeCount = excludeDirs.size();
            
            // For each directory with package.json, exclude node_modules and dist
            // Note: Use IDEA exclusion only, not Gradle exclude() in sourceSets
            var newExcludes = packageJsonDirs.stream()
                .flatMap(dir -> {
                    var nodeModules = dir.resolve("node_modules").toFile();
                    var dist = dir.resolve("dist").toFile();
                    
                    if (isDebug(p)) {
                        p.getLogger().lifecycle("[HopeUI] Adding exclusions for {}: node_modules={}, dist={}", 
                                dir.getFileName(),
                                nodeModules.exists(),
                                dist.exists());
                    }
                    
                    // Always exclude node_modules and dist, even if they don't exist yet
                    return List.of(nodeModules, dist).stream();
                })
                .collect(Collectors.toSet());
            
            // Add to IDEA exclusion (not Gradle compilation exclusion)
            excludeDirs.addAll(newExcludes);
            
            // Always add root node_modules exclusion (even if it doesn't exist yet)
            var rootNodeModules = p.getProjectDir().toPath().resolve("node_modules").toFile();
            if (isDebug(p)) {
                p.getLogger().lifecycle("[HopeUI] Adding root node_modules exclusion: {} (exists={})", 
                        rootNodeModules.getAbsolutePath(),
                        rootNodeModules.exists());
            }
            // The scan records only directories that hold package.json, so the root node_modules
            // is added here for roots without one; the set ignores it when already present.
            excludeDirs.add(rootNodeModules);
            
            int afterCount = excludeDirs.size();
            
            if (isDebug(p)) {
                p.getLogger().lifecycle("[HopeUI] IDEA exclusion configuration complete. Added {} new exclusions (total: {})", 
                        afterCount - beforeCount, afterCount);
                p.getLogger().lifecycle("[HopeUI] All excluded directories:");
                
                excludeDirs.forEach(dir -> 
                    p.getLogger().lifecycle("  - {}", dir.getAbsolutePath())
                );
            }
        });
    }
    
    /**
     * Find all directories containing package.json recursively.
     *
     * @param rootDir root directory
     * @return list of directories containing package.json
     */
    private List<Path> findPackageJsonDirectories(Path rootDir) {
        var result = new ArrayList<Path>();
        
        try {
            // Depth 10 limits the walk to ten levels below the project directory; with no options,
            // symbolic links are not followed.
            Files.walkFileTree(rootDir, EnumSet.noneOf(FileVisitOption.class), 10, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // Skip common build/dependency directories
                    String dirName = dir.getFileName().toString();
                    // A skipped folder is not searched below, which keeps dependency and output
                    // trees out of the walk; a package.json inside one is never found.
                    if (dirName.equals("node_modules") || dirName.equals(".git") || 
                        dirName.equals("build") || dirName.equals("dist") ||
                        dirName.equals(".gradle") || dirName.equals("target") ||
                        dirName.equals(".idea")) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    
                    // Check if this directory contains package.json
                    if (Files.exists(dir.resolve("package.json"))) {
                        result.add(dir);
                    }
                    
                    return FileVisitResult.CONTINUE;
                }
                
                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    // An unreadable entry is skipped instead of ending the walk.
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // Silently ignore errors during scanning
        }
        
        // After an IOException the directories found before it are still returned.
        return result;
    }

}
