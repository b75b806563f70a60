/*
 * Adds Protocol Buffer code generation and packaging to a Gradle project. Dependencies declared on
 * the wireImport configuration also reach implementation. After evaluation they are rewritten:
 * project dependencies point at the dependency project's wireJar archive, and external ones
 * request the artifact classified wire. The "wire" JavaExec task runs a generator on local protos,
 * the stub yaml and the imported jars, and compilation depends on it. "wireJar" packages only the
 * generated wire classes, protos and filtered resources, and replaces the unclassified jar in
 * Maven publications. Several afterEvaluate callbacks run after the build script, reading the
 * shared hopeExtension field.
 */
package it.hope.plugin;

import com.fasterxml.jackson.annotation.JsonInclude;

import it.hope.plugin.beans.HopeExtension;
import it.hope.plugin.wire.tasks.WirePublishTask;
import it.hope.plugin.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.ExternalModuleDependency;
import org.gradle.api.artifacts.ProjectDependency;
import org.gradle.api.file.FileTree;
import org.gradle.api.plugins.AppliedPlugin;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.plugins.ObjectConfigurationAction;
import org.gradle.api.publish.PublicationContainer;
import org.gradle.api.publish.PublishingExtension;
import org.gradle.api.publish.maven.MavenArtifact;
import org.gradle.api.publish.maven.MavenPublication;
import org.gradle.api.tasks.JavaExec;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.api.tasks.bundling.AbstractArchiveTask;
import org.gradle.api.tasks.bundling.Jar;
import org.gradle.api.tasks.compile.JavaCompile;

import tools.jackson.databind.json.JsonMapper;

/**
 * The extension is kept in an instance field so the callbacks this instance registers read the
 * same object apply created.
 */
public class HopePlugin implements Plugin<Project> {

    /**
     * The wire task's configuration looks this name up again with getByName, so it must match the
     * configuration apply creates.
     */
    public static final String WIRE_IMPORT = "wireImport";

    /**
     * The leading slash makes Class.getResource resolve from the class loader root rather than
     * relative to the class's package.
     */
    protected static final String HOPE_GRADLE_SCRIPT = "/hope-shared.gradle";

    protected HopeExtension hopeExtension;

    /**
     * Returns true when the extension's debug property is true, or when any project property named
     * debug exists; hasProperty tests presence, not value.
     */
    private boolean isDebug(Project project) {
        // The null check covers calls made before apply has assigned the field.
        if (hopeExtension != null && hopeExtension.getDebug().getOrElse(false)) {
            return true;
        }

        // support project.ext.debug = true
        return project.hasProperty("debug");
    }

    /**
     * A configuration named implementation must already exist, normally from the java plugin,
     * because getByName throws when it is missing.
     */
    @Override
    public void apply(Project project) {

        // 获取 implementation 配置
        var implementation = project.getConfigurations().getByName("implementation");

        // 创建 wireImport 配置
        var wireImport = project.getConfigurations().create(WIRE_IMPORT)
                .setVisible(false)          // 仅内部使用（阻止在 IDE 内暴露）
                .setTransitive(false)       // 不传递依赖
                .setDescription("Declares external wire proto modules this project depends on, including " +
                        "self-contained or third-party microservice dependencies");

        // Resolve WireImport As RunTimeClass Path
        implementation.extendsFrom(wireImport);

        // 配置依赖转换（在 afterEvaluate 之后）
        project.afterEvaluate(p -> configureWireImportTransformation(p, wireImport));

        // The wireImport rewrite callback is registered above this line, and Gradle runs
        // afterEvaluate actions in the order added, so the rewrite runs before the
        // extension-driven callback.
        hopeExtension = project.getExtensions().create("hope", HopeExtension.class);

        // The disable flag is only read inside this callback, so the tasks below are registered
        // whatever the flag says.
        project.afterEvaluate(this::afterEvaluate);

        addWireTask(project);

        wireJarTask(project);

    }

    /**
     * Applies the shared Gradle script once the java plugin is present, then applies UTF-8
     * encoding and the class exclusion unless the extension disables them.
     */
    private void afterEvaluate(Project project) {
        // JavaPlugin 注入开发者脚本
        Action<ObjectConfigurationAction> configurationAction = new Action<>() {
            @Override
            public void execute(ObjectConfigurationAction objectConfigurationAction) {
                // The getClass here is the anonymous class, which shares the plugin's class
                // loader, so the script is loaded from the plugin jar's resources.
                objectConfigurationAction.from(this.getClass().getResource(HOPE_GRADLE_SCRIPT));
            }
        };

        Action<AppliedPlugin> javaApplied = appliedPlugin -> project.apply(configurationAction);

        // withPlugin runs the action at once if java is already applied, otherwise when it is
        // applied later.
        project.getPluginManager().withPlugin("java", javaApplied);


        // Returning here skips only encoding and exclusion; the shared script has already been
        // scheduled above.
        if (hopeExtension.getDisable().getOrElse(false)) {
            if (isDebug(project)) {
                project.getLogger().warn("WIRE_PLUGIN_DISABLE_NO_MORE_ACTION");
            }
            return;
        }

        configureUtf8Encoding(project);

        filterOutTraitClass(project);
    }

    /**
     * 配置 wireImport 依赖的自动转换
     * <p>
     * 这是 wireImport 机制的核心：
     * - 识别 ProjectDependency（只需 wireJar 任务）和 ExternalModuleDependency（补充 wire 分类器）
     * - 将它们自动转换为 wire jar 依赖
     * <p>
     * Multi-Project 兼容性：
     * - 依赖项目无需应用 Hope 插件，只需存在 wireJar 任务或手动配置 wire 分类器产物
     * - 不进行项目可达性探测（getAllprojects、过度 tryFind），保持轻量
     *
     * @param project     当前项目
     * @param wireImport  wireImport 配置对象
     */
    private void configureWireImportTransformation(Project project, Configuration wireImport) {
        // Iterates over a copy because handleProjectDependency removes and adds entries in the
        // same dependency set; iterating the live set would throw ConcurrentModificationException.
        List.copyOf(wireImport.getDependencies()).forEach(dependency -> {
            if (dependency instanceof ProjectDependency projectDep) {
                handleProjectDependency(project, wireImport, projectDep);
            } else if (dependency instanceof ExternalModuleDependency externalDep) {
                handleExternalDependency(project, externalDep);
            }
            // FileCollectionDependency 和其他类型：保持不变（不需要转换）
        });
    }

    /**
     * 处理项目依赖
     *
     * <p>转换策略：</p>
     * <pre>
     * project(':shared-domain')
     *   ↓ 若依赖项目拥有 wireJar 任务（无需应用 Hope 插件）
     * 替换为: project(':shared-domain').tasks.wireJar 的归档文件（classifier='wire'）
     *   ↓ 若未找到 wireJar
     * 保持原依赖（不破坏构建，但不会纳入 wire）
     * </pre>
     *
     * @param project       当前项目
     * @param wireImport    wireImport 配置对象（用于替换依赖）
     * @param projectDep    项目依赖对象
     */
    private void handleProjectDependency(Project project, Configuration wireImport, ProjectDependency projectDep) {
        // 获取被依赖的项目对象
        Project dependencyProject = projectDep.getDependencyProject();

        // A null provider means no wireJar task of type Jar has been found yet.
        TaskProvider<Jar> wireJarProvider = null;

        // 尝试直接从依赖项目中命名任务集合获取 wireJar（避免触发配置）
        // 先使用 find/named 两种方式，跨插件场景下调用 named("wireJar") 可能抛出 UnknownTaskException
        try {
            // named throws UnknownTaskException when no task has that name, which is swallowed so
            // the fallback lookup below can run.
            wireJarProvider = dependencyProject.getTasks().named("wireJar", Jar.class);
        } catch (org.gradle.api.UnknownTaskException ignored) {
        }

        // getTasksByName with recursive=false searches only the dependency project; named is
        // called again only if the task found really is a Jar.
        if (wireJarProvider == null) {
            // 全限定查找，避免跨插件 named() 异常
            var tasks = dependencyProject.getTasksByName("wireJar", false);
            if (!tasks.isEmpty()) {
                var any = tasks.iterator().next();
                if (any instanceof Jar) {
                    wireJarProvider = dependencyProject.getTasks().named("wireJar", Jar.class);
                }
            }
        }

        // Without a wireJar the original project dependency stays in wireImport, so the whole
        // project is consumed as usual.
        if (wireJarProvider == null) {
            // 依赖项目不参与 Hope 构建（可能是第三方项目或其他 Hope 版本）
            // 不进行兜底到 jar/classifier，保持依赖不变，并输出提示
            if (isDebug(project)) {
                project.getLogger().warn("[wireImport] Project '{}' does not have a 'wireJar' task. It will be treated as a regular project dependency. " +
                                "To use wire-only dependency, ensure it applies the hope plugin.",
                        dependencyProject.getPath());
            }
            return;
        }

        // The dependency is swapped for a file dependency on the archive; builtBy makes anything
        // resolving wireImport run wireJar first, and flatMap keeps the archive path lazy.
        try {
            // 创建 wireJar 依赖对象，并显式声明 dependsOn(wireJarTask)
            // 直接移除原始 ProjectDependency，并在相同配置上使用显式依赖替换
            wireImport.getDependencies().remove(projectDep);
            wireImport.getDependencies().add(
                    project.getDependencies().create(
                            project.files(wireJarProvider.flatMap(AbstractArchiveTask::getArchiveFile))
                                    .builtBy(wireJarProvider)
                    )
            );

            if (isDebug(project)) {
                project.getLogger().info("[wireImport] Transformed '{}' → wireJar output", dependencyProject.getPath());
            }

        } catch (Exception e) {
            // 失败时保留原依赖（最坏的情况：依赖项目会被完整加入）
            project.getLogger().error(
                    "[wireImport] Failed to transform dependency for project '{}': {}",
                    dependencyProject.getPath(),
                    e.getMessage(),
                    e
            );
            // 若原始依赖已被移除，则重新加入
            if (!wireImport.getDependencies().contains(projectDep)) {
                // Runs only when the failure came after the removal, so the original dependency is
                // never lost or added twice.
                wireImport.getDependencies().add(projectDep);
            }
        }
    }


    /**
     * 处理外部模块依赖
     * <p>
     * 转换策略：
     * - 对尚未声明 artifact 的外部依赖，添加指向 wire 分类器的 artifact
     *
     * @param project      当前项目
     * @param externalDep  外部模块依赖
     */
    private void handleExternalDependency(Project project, ExternalModuleDependency externalDep) {
        // 如果已有 artifact 配置（classifier），则不需再处理
        if (externalDep.getArtifacts() != null && !externalDep.getArtifacts().isEmpty()) {
            // Dependencies that already name an artifact, such as those written with a classifier,
            // are left as declared.
            return;
        }

        // 这里简化为全部外部依赖
        externalDep.artifact(artifact -> {
            // For a dependency g:svc:1.0 this requests the file svc-1.0-wire.jar instead of
            // svc-1.0.jar.
            artifact.setName(externalDep.getName());
            artifact.setType("jar");
            artifact.setExtension("jar");
            artifact.setClassifier("wire");
        });

        if (isDebug(project)) {
            project.getLogger().info("[wireImport] Transformed '{}:{}:{}' → classifier='wire'",
                    externalDep.getGroup(), externalDep.getName(), externalDep.getVersion());
        }
    }

    /**
     * 注册 wireJar 任务
     * <p>
     * 功能：
     * - 在项目中注册名为 "wireJar" 的 Jar 任务
     * - 配置分类器为 "wire"（产物名：{projectName}-{version}-wire.jar）
     * - 设置任务分组为 "build"
     * - 将任务添加到 assemble 生命周期（即可通过 ./gradlew assemble 构建）
     *
     * @param project 当前项目
     */
    public void wireJarTask(Project project) {
        // Registration is lazy; with the wire classifier the archive becomes
        // {baseName}-{version}-wire.jar, and the string dependencies are resolved only when the
        // task graph is built.
        project.getTasks().register("wireJar", Jar.class, wireJar -> {
            // 配置任务基本信息
            wireJar.setGroup("build");
            wireJar.setDescription(
                    "Assembles a JAR containing only wire protocol files " +
                            "(.proto sources and compiled _wire_ classes)"
            );
            wireJar.getArchiveClassifier().set("wire");

            // 确保依赖 wire 和 compileJava 任务
            wireJar.dependsOn("wire");
            wireJar.dependsOn("compileJava");
        });

        // 在 afterEvaluate 中设置任务依赖关系
        project.afterEvaluate(evaluatedProject -> {
            // assemble comes from the base plugin; without it wireJar runs only when requested
            // directly or as a dependency.
            var assembleTask = evaluatedProject.getTasks().findByName("assemble");
            if (assembleTask != null) {
                assembleTask.dependsOn("wireJar");
            }
        });

        // 配置任务输入和输出
        project.afterEvaluate(evaluatedProject -> {
            // findByName realizes the lazily registered task so its sources can be set after
            // evaluation.
            var wireJarTask = evaluatedProject.getTasks().findByName("wireJar");
            if (wireJarTask instanceof Jar wireJar) {
                // 创建自定义 CopySpec 以过滤 _wire_ 类
                File wireSourceDir = evaluatedProject.file("src/generated/main/wire");
                // Compiled classes are taken from this fixed directory, not from the source set's
                // output.
                File wireClassesDir = evaluatedProject.file("build/classes/java/main");

                // 只包含有对应源文件的 _wire_ 类（执行时才收集：clean 之后这些源文件由 wire 任务生成）
                wireJar.from(evaluatedProject.provider(() -> {
                    // The provider runs when the jar's sources are resolved at execution, after
                    // wire has produced the sources; a missing directory gives an empty file set.
                    if (wireSourceDir.exists()) {
                        FileTree wireJavaFiles = evaluatedProject.fileTree(wireSourceDir)
                                .matching(pattern -> pattern.include("**/*.java"));

                        // 构建需要包含的类文件模式列表
                        Set<String> classPatterns = new HashSet<>();
                        wireJavaFiles.visit(fileDetails -> {
                            if (!fileDetails.isDirectory()) {
                                // Turns the generated source path into class file patterns. For
                                // com/x/Foo.java this gives com/x/Foo.class plus
                                // com/x/Foo$*.class, which covers nested classes.
                                String relativePath = fileDetails.getRelativePath().getPathString();
                                String basePath = relativePath.replace(".java", "");
                                // 包含主类和内部类
                                classPatterns.add(basePath + ".class");
                                classPatterns.add(basePath + "$*.class");
                            }
                        });

                        // 配置 Jar 从编译输出目录中选择性包含类文件
                        if (!classPatterns.isEmpty()) {
                            // Only compiled classes that match a generated wire source are copied;
                            // other classes in the directory are left out.
                            return evaluatedProject.fileTree(wireClassesDir, spec -> {
                                classPatterns.forEach(spec::include);
                            });
                        }
                    }
                    // Returned when no generated sources exist, so wireJar then has no classes.
                    return evaluatedProject.files();
                }));

                // 添加 src/main/proto 目录中的所有 .proto 文件
                var protoDir = evaluatedProject.file("src/main/proto");
                if (protoDir.exists()) {
                    // from on a directory copies its contents, so proto files keep their paths
                    // relative to src/main/proto.
                    wireJar.from(protoDir);
                }

                // 添加非 proto 资源文件：
                //  - 取 src/main/resources 全量
                //  - 排除业务/内部资源：config/**、liquibase/**、hope-stub.yaml、logback-dev.xml
                //  保留其他压测/模块私有的必要资源，避免过度精简
                var filteredResources = evaluatedProject.fileTree("src/main/resources")
                        .matching(pattern -> {
                            pattern.exclude("config/**");
                            pattern.exclude("liquibase/**");
                            pattern.exclude("hope-stub.yaml");
                            pattern.exclude("logback-dev.xml");
                        });
                // fileTree on a missing resources directory is empty, so this adds nothing in that
                // case.
                wireJar.from(filteredResources);
            }
        });

        // 配置 Maven 发布：将 wireJar 作为可发布的工件（classifier = wire）
        project.afterEvaluate(evaluatedProject -> {
            // Nested withPlugin runs immediately if maven-publish is already applied, otherwise
            // when it is applied later.
            evaluatedProject.getPluginManager().withPlugin("maven-publish", p -> {
                if (isDebug(project)) {
                    evaluatedProject.getLogger().warn("[HopePlugin] Detected maven-publish plugin, configuring wireJar as main artifact");
                }

                evaluatedProject.getExtensions().configure("publishing", publishing -> {
                    PublicationContainer publications = ((PublishingExtension) publishing).getPublications();
                    // The action runs for every MavenPublication, existing or added later. It
                    // drops each artifact with extension jar and no or empty classifier, such as
                    // the main jar, then adds wireJar with classifier wire.
                    publications.withType(MavenPublication.class, pub -> {

                        // 移除无 classifier 的 jar 产物，改以 classifier=wire 发布 wireJar
                        pub.getArtifacts().removeIf(artifact -> "jar".equals(artifact.getExtension())
                                && (artifact.getClassifier() == null || artifact.getClassifier().isEmpty()));

                        var wireJar = evaluatedProject.getTasks().findByName("wireJar");
                        if (wireJar instanceof Jar) {
                            pub.artifact(wireJar, (MavenArtifact a) -> a.setClassifier("wire"));

                            if (isDebug(project)) {
                                evaluatedProject.getLogger().warn("[HopePlugin] Configured wireJar as 'wire' classified artifact for publication");
                            }
                        }
                    });
                });
            });
        });

    }


    /**
     * Applies to every Jar task, existing or added later, wireJar included, and removes class
     * files below any directory named t.
     */
    private void filterOutTraitClass(Project project) {
        // 在 Jar 任务中应用 exclude 过滤
        project.getTasks().withType(Jar.class, jar -> {
            // 排除 t 目录下的 class 文件
            jar.exclude("**/t/**/*.class");
        });
    }


    private void addWireTask(Project project) {

        // The generator's version comes from the plugin jar's manifest Implementation-Version, so
        // the generator follows the plugin release.
        String hopeLib = "com.apihug:it-hope:" + HopePlugin.class.getPackage().getImplementationVersion();

        // ==================== wire Task ====================
// compileJava 依赖 wire，wire 完全按 .proto 生成（包括 enum / trait / model），
// 保证这些类在 compileJava 编译前已经存在。
        TaskProvider<JavaExec> wire = project.getTasks().register("wire", JavaExec.class, t -> {
            t.setGroup("build");
            t.setDescription("""
                    Compiles Protocol Buffer definitions and generates corresponding Java artifacts,
                    including beans, entities, enums, error definitions, API interfaces,
                    data transfer objects (DTOs), DAO/repository classes, and other supporting stub code.
                """.trim());
            // The generator runs in a separate JVM whose classpath is the detached configuration
            // set below, not the project's classpath.
            t.getMainClass().set("hope.proto.wire.Main");

            // 输入文件按相对路径进行规范化
            // 显式声明输入以支持为 Task 增量构建。
            // 1) wireImport：外部 wire jar，作为优先输入
            var wireImport = project.getConfigurations().getByName(WIRE_IMPORT);
            // Declared inputs let Gradle rerun wire when imported jars, protos or the stub yaml
            // change; RELATIVE path sensitivity keeps a moved checkout up to date.
            t.getInputs()
                    .files(wireImport)
                    .withPropertyName("wireImportJars")
                    .optional(false)
                    .withPathSensitivity(org.gradle.api.tasks.PathSensitivity.RELATIVE);

            // 2) 本地 proto 文件
            var localProtos = project.fileTree("src/main/proto")
                    .matching(p -> p.include("**/*.proto"));
            t.getInputs()
                    .files(localProtos)
                    .withPropertyName("localProtos")
                    .optional(true)
                    .withPathSensitivity(org.gradle.api.tasks.PathSensitivity.RELATIVE);


            // 3) 本地 stubs 文件 hope-stub.yaml
            var localStubs = project.fileTree("src/main/resources")
                    .matching(p -> p.include("hope-stub.yaml"));
            t.getInputs()
                    .files(localStubs)
                    .withPropertyName("localResources")
                    .optional(true)
                    .withPathSensitivity(org.gradle.api.tasks.PathSensitivity.RELATIVE);

            // 输出目录：按侧边分别声明，便于 Gradle 进行更细粒度的 up-to-date 判定。
            t.getOutputs().dir(project.file("src/generated/main/api")).withPropertyName("generatedApiSources");
            // Each generated source root is a separate output, so Gradle tracks them and restores
            // them independently.
            t.getOutputs().dir(project.file("src/generated/main/domain")).withPropertyName("generatedDomainSources");
            t.getOutputs().dir(project.file("src/generated/main/mcp")).withPropertyName("generatedMcpSources");
            t.getOutputs().dir(project.file("src/generated/main/cloud")).withPropertyName("generatedCloudSources");
            t.getOutputs().dir(project.file("src/generated/main/wire")).withPropertyName("generatedWireSources");
            t.getOutputs().dir(project.file("src/generated/test/wire")).withPropertyName("generatedTestWireSources");

            // 在 clean 任务中删除插件生成的代码
            Task cleanTask = project.getTasks().findByName("clean");
            // Looked up when the wire task is configured; the deletion is added only if clean
            // exists by then.
            if (cleanTask != null) {
                cleanTask.doLast(task -> {
                    project.delete(
                            project.file("src/generated/main"),
                            project.file("src/generated/test/wire")
                    );
                });
            }

            List<String> wireImports = Collections.emptyList();
            try {
                // Resolves wireImport while the task is being configured; on any failure the
                // generator gets an empty import list and the cause is logged only in debug mode.
                wireImports = project.getConfigurations()
                        .getByName(WIRE_IMPORT)
                        .getFiles()
                        .stream()
                        .map(File::getAbsolutePath)
                        .collect(Collectors.toList());
            } catch (Throwable throwable) {
                if (isDebug(project)) {
                    project.getLogger().warn("proto refer calculate wrong", throwable);
                }
            }
            // The project, the extension and the resolved jar paths are combined into the object
            // serialized as the generator's input.
            GradleProjectView gradleConfig = Utils.build(project, hopeExtension, wireImports);


            // Both settings leave out null values, for bean properties and for contents such as
            // map values.
            JsonMapper mapper = JsonMapper.builder()
                    // 不输出 null 字段
                    .changeDefaultPropertyInclusion(incl -> incl.withValueInclusion(JsonInclude.Include.NON_NULL))
                    .changeDefaultPropertyInclusion(incl -> incl.withContentInclusion(JsonInclude.Include.NON_NULL))
                    .build();

            Path tempConfig;

            try {
                // A new temp file is created each time the task is configured; only its path is
                // passed to the generator.
                tempConfig = Files.createTempFile("it-plugin-hope-", ".json");
            } catch (IOException e) {
                throw new GradleException("fail create the it plugin stub temp json file", e);
            }

            String body;
            try {
                body = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(gradleConfig);
            } catch (Throwable e) {
                throw new GradleException("fail write the runtime project detail to json", e);
            }

            try {
                Files.write(tempConfig, body.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new GradleException("fail flush the run time detail to temp file " + tempConfig.toAbsolutePath(), e);
            }

            // Passed through args, so the generator receives this -D string as its single program
            // argument rather than as a JVM system property.
            String[] jvmArgs = new String[]{"-Dinput.args=" + tempConfig.toAbsolutePath()};

            t.args(jvmArgs);

            // 使用分离配置引入 hope lib, 避免 implementation 冲突
            Configuration stubToolRuntime = project.getConfigurations().detachedConfiguration();

            // A detached configuration is not registered with the project, so the generator
            // library does not mix with implementation; it resolves against the project's
            // repositories.
            stubToolRuntime.getDependencies().add(
                    project.getDependencies().create(hopeLib)
            );

            t.setClasspath(stubToolRuntime);

            // provide the force param to avoid gradle incremental build, let task always execute if necessary, maybe develop scene
            if (project.hasProperty("force")) {
                // With -Pforce the outputs are never up to date, so wire runs on every build.
                t.getOutputs().upToDateWhen(task -> false);
            }

        });

        // These lookups happen during apply, so compileJava and compileTestJava depend on wire
        // only if the java plugin was applied earlier.
        Task compileJava = project.getTasks().findByName("compileJava");
        if (compileJava != null) {
            compileJava.dependsOn(wire);
        }

        Task compileTestJava = project.getTasks().findByName("compileTestJava");
        if (compileTestJava != null) {
            compileTestJava.dependsOn(wire);
        }

        // ==================== wirePublish Task ====================
        WirePublishTask publishTask = project.getTasks()
                .create("wirePublish", WirePublishTask.class);
        // The publish task receives the same extension object the build script configures.
        publishTask.setExtension(hopeExtension);
        publishTask.dependsOn(wire);
        publishTask.setGroup("publishing");
    }


    private JavaPluginExtension javaPluginExtension(Project project) {
        // getByType throws when the java plugin's extension is missing.
        return project.getExtensions().getByType(JavaPluginExtension.class);
    }

    private void configureUtf8Encoding(Project evaluatedProject) {
        // configureEach applies to every JavaCompile task, including those added later, as each is
        // realized.
        evaluatedProject.getTasks().withType(JavaCompile.class).configureEach(this::configureUtf8Encoding);
    }

    private void configureUtf8Encoding(JavaCompile compile) {
        // An encoding set explicitly in the build script is kept; only unset encodings become
        // UTF-8.
        if (compile.getOptions().getEncoding() == null) {
            compile.getOptions().setEncoding("UTF-8");
        }
    }


}
