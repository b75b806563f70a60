/*
 * Integration tests of the hope plugin. Each test writes a build.gradle, and where needed sources,
 * a file-based Maven repository or a local upload server, into a JUnit temp directory, then takes
 * the Project that stubs.Runner returns for it. The checks cover the extension, the wireImport
 * configuration, task dependencies, source sets and jar rules, the JSON input of the wire
 * generator, and the files that are produced. view reads the generator input back by parsing the
 * JSON file named in the wire task's first argument. A test that sets system properties clears
 * them in a finally block, because they are JVM-wide.
 */
package it.hope.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import it.hope.plugin.HopePlugin;
import it.hope.plugin.beans.HopeExtension;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.internal.TaskInternal;
import org.gradle.api.internal.TaskOutputsInternal;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.publish.PublishingExtension;
import org.gradle.api.publish.maven.MavenArtifact;
import org.gradle.api.publish.maven.MavenPublication;
import org.gradle.api.tasks.JavaExec;
import org.gradle.api.tasks.bundling.Jar;
import org.gradle.api.tasks.compile.JavaCompile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Runner;
import stubs.UploadServer;
import tools.jackson.databind.json.JsonMapper;

class HopePluginIT {

    /**
     * Each test gets a new directory, so no project starts with build outputs or generated sources
     * from an earlier run.
     */
    @TempDir
    File dir;

    /**
     * Parent directories are created first, so a nested path such as src/generated/main/api/A.java
     * can be written in a single call.
     */
    void write(String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    File file(String path) {
        return new File(dir, path);
    }

    /**
     * path is an empty prefix for the root project or a prefix ending in "/" (for example
     * "shared/") for a subproject. java is applied before the plugin and modules resolve from
     * mavenLocal, so the plugin's own artifacts must be installed there. settings is appended last
     * so it can configure the hope block.
     */
    void project(String path, String settings) throws IOException {
        write(path + "build.gradle", "apply plugin: 'java'\napply plugin: 'com.apihug.hope'\n"
                + "repositories { mavenLocal() }\n" + settings);
    }

    static Map<?, ?> view(Project project) throws IOException {
        String input = ((JavaExec) project.getTasks().getByName("wire")).getArgs().get(0);
        return JsonMapper.builder().build().readValue(new File(input.substring("-Dinput.args=".length())), Map.class);
    }

    /**
     * Asks the task's dependency container for the tasks Gradle resolves, which includes
     * dependencies implied by wired inputs and not only explicit dependsOn, and returns them as an
     * immutable set.
     */
    static Set<Task> dependencies(Project project, String task) {
        Task dependent = project.getTasks().getByName(task);
        return Set.copyOf(dependent.getTaskDependencies().getDependencies(dependent));
    }

    @Test
    void applyAddsExtensionConfigurationTasksAndBuildRules(@TempDir File disabled) throws Exception {
        project("", "");

        Project project = Runner.run(dir);

        assertTrue(project.getExtensions().getByName("hope") instanceof HopeExtension);
        Configuration wireImport = project.getConfigurations().getByName(HopePlugin.WIRE_IMPORT);
        // wireImport must be neither visible nor transitive, so only the wire jars declared
        // directly are used. implementation extends it, so those jars still reach the compile
        // classpath.
        assertFalse(wireImport.isVisible() || wireImport.isTransitive());
        assertTrue(project.getConfigurations().getByName("implementation").getExtendsFrom().contains(wireImport));
        Jar wireJar = (Jar) project.getTasks().getByName("wireJar");
        assertEquals("wire", wireJar.getArchiveClassifier().get());
        Task wire = project.getTasks().getByName("wire");
        // Both compile tasks depend on wire, because the generated sources sit in the main and the
        // test source sets.
        assertTrue(dependencies(project, "compileJava").contains(wire) && dependencies(project, "compileTestJava").contains(wire));
        assertTrue(dependencies(project, "assemble").contains(wireJar));
        assertTrue(dependencies(project, "wirePublish").contains(wire));
        var sourceSets = project.getExtensions().getByType(JavaPluginExtension.class).getSourceSets();
        for (String side : List.of("api", "domain", "mcp", "cloud", "wire")) {
            assertTrue(sourceSets.getByName("main").getJava().getSrcDirs().contains(project.file("src/generated/main/" + side)));
        }
        assertTrue(sourceSets.getByName("test").getJava().getSrcDirs().contains(project.file("src/generated/test/wire")));
        assertEquals("UTF-8", ((JavaCompile) project.getTasks().getByName("compileJava")).getOptions().getEncoding());
        // The plain jar leaves out class files under any t package directory.
        assertTrue(((Jar) project.getTasks().getByName("jar")).getExcludes().contains("**/t/**/*.class"));

        // A second build is made from the same build file with disable = true appended. It is run
        // from its own temp directory so the two evaluations do not share state.
        Files.writeString(new File(disabled, "build.gradle").toPath(), Files.readString(file("build.gradle").toPath())
                + "hope { disable = true }\n");
        Project off = Runner.run(disabled);
        // With disable on, the encoding stays unset and the jar has no excludes, so the build
        // rules are never added.
        assertNull(((JavaCompile) off.getTasks().getByName("compileJava")).getOptions().getEncoding());
        assertTrue(((Jar) off.getTasks().getByName("jar")).getExcludes().isEmpty());
    }

    @Test
    void wireRunsTheGeneratorOnTheProjectViewWithFlagsFromTheExtensionOrSystem() throws Exception {
        project("", "hope { flux = true; kola = false }\n");
        // flux and kola are set both here and in the extension, and the extension value wins. The
        // other flags come only from system properties. Traced: flux true (extension true over
        // "n"), generateKola false (extension false over "y"), enableMcp true from "Y", protoOnly
        // false from "maybe", experiment true, genTemplate false.
        Map<String, String> system = Map.of("flux", "n", "kola", "y", "enableMcp", "Y", "protoOnly", "maybe",
                "experiment", "true", "genTemplate", "false");
        system.forEach(System::setProperty);
        Map<?, ?> view;
        try {
            view = view(Runner.run(dir, "wire"));
        } finally {
            // Cleared even when the run throws, so later tests do not see these flags.
            system.keySet().forEach(System::clearProperty);
        }

        assertEquals(List.of(true, false, true, false, true, false), List.of(view.get("flux"), view.get("generateKola"),
                view.get("enableMcp"), view.get("protoOnly"), view.get("experiment"), view.get("genTemplate")));
        // Besides the flags, the view carries the project's name and the project directory given
        // to the builder.
        assertEquals(dir.getName(), ((Map<?, ?>) view.get("gradleProject")).get("name"));
        assertEquals(dir.getAbsolutePath(), ((Map<?, ?>) view.get("projectBuilder")).get("dir"));
    }

    @Test
    void wireIsUpToDateUnlessForcedAndCleanDeletesTheGeneratedCode() throws Exception {
        project("", "");
        write("src/generated/main/api/A.java", "class A {}");
        write("src/generated/test/wire/T.java", "class T {}");
        write("src/main/java/M.java", "class M {}");

        // Two evaluations. With no arguments the wire task counts as up to date, and with -Pforce
        // it does not. This is checked through the task's up-to-date spec without executing the
        // task.
        for (String[] force : List.of(new String[0], new String[] {"-Pforce"})) {
            TaskInternal wire = (TaskInternal) Runner.run(dir, force).getTasks().getByName("wire");
            // force.length == 0 is the expected result: true for the plain run and false for the
            // -Pforce run.
            assertEquals(force.length == 0, ((TaskOutputsInternal) wire.getOutputs()).getUpToDateSpec().isSatisfiedBy(wire));
        }

        // clean runs after wire and must delete both generated trees while leaving handwritten
        // code in src/main/java.
        Runner.run(dir, "wire", "clean");
        assertFalse(file("src/generated/main").exists() || file("src/generated/test/wire").exists());
        assertTrue(file("src/main/java/M.java").exists());
    }

    @Test
    void wireImportTakesTheWireJarOfAProjectAndTheWireClassifierOfAModule() throws Exception {
        project("shared/", "version = '0.1'\n");
        write("shared/src/main/proto/a.proto", "syntax = \"proto3\";");
        // A one-module repository in Maven layout: a pom plus an empty lib-1-wire.jar under
        // g/lib/1, so that 'g:lib:1' resolves to its wire classifier.
        write("repo/g/lib/1/lib-1.pom", "<project><modelVersion>4.0.0</modelVersion><groupId>g</groupId>"
                + "<artifactId>lib</artifactId><version>1</version></project>");
        write("repo/g/lib/1/lib-1-wire.jar", "");
        project("", "repositories { maven { url = file('repo') } }\n"
                + "dependencies { wireImport project(':shared'); wireImport 'g:lib:1' }\n");

        // :shared:wireJar is named first so the subproject's jar exists when wire collects its
        // imports.
        Project project = Runner.run(dir, ":shared:wireJar", "wire");

        File sharedJar = file("shared/build/libs/shared-0.1-wire.jar");
        assertTrue(sharedJar.isFile());
        // wireImports keeps declaration order: first the subproject's wire jar, then the module's
        // jar from the file repository.
        assertEquals(List.of(sharedJar.getAbsolutePath(), file("repo/g/lib/1/lib-1-wire.jar").getAbsolutePath()),
                view(project).get("wireImports"));
        assertTrue(project.getConfigurations().getByName("compileClasspath").getFiles().contains(sharedJar));
        // The subproject's own view gives the root project's name as parentName.
        Map<?, ?> shared = (Map<?, ?>) view(project.project(":shared")).get("gradleProject");
        assertEquals(dir.getName(), shared.get("parentName"));
    }

    @Test
    void wireJarHoldsWireClassesProtosAndSharedResourcesAndIsTheWirePublication() throws Exception {
        // The publication lists only the plain jar. The test expects the plugin to leave wire as
        // the only classifier. gen creates the wire source while the build runs.
        project("", "apply plugin: 'maven-publish'\nversion = '1'\n"
                + "publishing { publications { maven(MavenPublication) { artifact jar } } }\n"
                // the wire sources appear only when the build runs, as after clean
                + "task gen { doLast { file('src/generated/main/wire/a').mkdirs()\n"
                + "file('src/generated/main/wire/a/W.java').text = 'package a; class W {}' } }\n");
        // Precompiled classes: W and its inner class W$In belong to the generated W.java, while X
        // has no wire source.
        for (String compiled : List.of("a/W.class", "a/W$In.class", "a/X.class")) {
            write("build/classes/java/main/" + compiled, "");
        }
        write("src/main/proto/a/a.proto", "syntax = \"proto3\";");
        // Of these resources only hope-wire.json is expected inside the wire jar.
        for (String resource : List.of("hope-wire.json", "config/app.yml", "liquibase/a.xml", "hope-stub.yaml", "logback-dev.xml")) {
            write("src/main/resources/" + resource, "");
        }

        Project project = Runner.run(dir, "gen", "wireJar");

        // The jar is named <project>-<version>-wire.jar. Directory and META-INF entries are
        // skipped so only content is compared, and X.class must be absent.
        try (ZipFile jar = new ZipFile(file("build/libs/" + dir.getName() + "-1-wire.jar"))) {
            assertEquals(Set.of("a/W.class", "a/W$In.class", "a/a.proto", "hope-wire.json"), jar.stream()
                    .filter(entry -> !entry.isDirectory() && !entry.getName().startsWith("META-INF/"))
                    .map(entry -> entry.getName()).collect(Collectors.toSet()));
        }
        MavenPublication publication = (MavenPublication) project.getExtensions().getByType(PublishingExtension.class)
                .getPublications().getByName("maven");
        assertEquals(Set.of("wire"), publication.getArtifacts().stream().map(MavenArtifact::getClassifier)
                .collect(Collectors.toSet()));
    }

    @Test
    void wirePublishPostsTheResourcesWithTheHopeSettings(@TempDir File store) throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress() for the
        // url.
        HttpServer server = UploadServer.start(0, store);
        try {
            project("", "hope { url = 'http://localhost:" + server.getAddress().getPort() + "/upload?'\n"
                    + "appKey = 'key'; appSecret = 'secret'; name = 'orders' }\n");
            write("src/main/resources/hope-stub.yaml", "");

            Runner.run(dir, "wirePublish");

            // The upload is stored under the name setting, orders.zip, and its first entry is the
            // single resource file.
            try (ZipFile zip = new ZipFile(new File(store, "orders.zip"))) {
                assertEquals("hope-stub.yaml", zip.entries().nextElement().getName());
            }
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound.
            server.stop(0);
        }
    }
}
