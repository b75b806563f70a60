/*
 * Integration tests of the standalone wire plugin. Each test writes a build.gradle that applies
 * java and the plugin, pins pluginMainVersion to this jar's version and then checks the
 * wireStandalone runtime, the wire, wireClean and wirePublish tasks, which proto classes the jar
 * keeps or drops, and how the generator is called. The generator call is observed by capturing
 * System.out during the run. Failures are matched against the messages of the whole cause chain.
 */
package it.hope.test;

import it.hope.plugin.wire.HopeServerExtension;
import it.hope.plugin.wire.HopeWirePlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.compile.JavaCompile;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Runner;
import stubs.UploadServer;

class HopeWirePluginIT {

    /**
     * The implementation version from the plugin jar's manifest. It pins pluginMainVersion, and it
     * is expected in the it-wire jar name and in pluginVersion.
     */
    static final String VERSION = HopeWirePlugin.class.getPackage().getImplementationVersion();

    @TempDir
    File dir;

    static void write(File dir, String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * The build file is rewritten on every call, so one directory can be reconfigured between
     * runs, as the publish test does. The directory is returned so the call can be passed straight
     * into run.
     */
    File project(File dir, String settings) throws IOException {
        write(dir, "build.gradle", "apply plugin: 'java'\napply plugin: 'com.apihug.wire'\n"
                + "repositories { mavenLocal(); mavenCentral() }\n"
                + "hopeWire { pluginMainVersion = '" + VERSION + "' }\n" + settings);
        return dir;
    }

    /**
     * Swaps System.out for an autoflushing buffer while run executes and restores it in finally,
     * so a failing run cannot leave output redirected. Returns the printed text.
     */
    static String out(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    /**
     * Checked exceptions are wrapped so run can be called inside the lambdas passed to out and
     * assertThrows.
     */
    static Project run(File dir, String... args) {
        try {
            return Runner.run(dir, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String messages(Throwable e) {
        return e == null ? "" : e.getMessage() + " / " + messages(e.getCause());
    }

    /**
     * Only the .class entry names are returned, so directories and manifest entries do not affect
     * the comparison.
     */
    static Set<String> classes(File jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar)) {
            return zip.stream().map(entry -> entry.getName()).filter(name -> name.endsWith(".class")).collect(Collectors.toSet());
        }
    }

    @Test
    void applyAddsExtensionsRuntimeAndTasks() throws IOException {
        Project project = run(project(dir, ""));

        assertNotNull(project.getExtensions().findByType(HopeServerExtension.class));
        Set<String> runtime = project.getConfigurations().getByName("wireStandalone").getFiles().stream()
                .map(File::getName).collect(Collectors.toSet());
        assertTrue(runtime.containsAll(List.of("it-wire-" + VERSION + ".jar", "logback-classic-1.4.5.jar")), runtime.toString());
        var wire = project.getTasks().getByName("wire");
        // wire depends by name on the class and compile tasks of main and test, and build depends
        // on wire.
        assertTrue(wire.getDependsOn().containsAll(List.of("classes", "compileJava", "compileTestJava", "testClasses")));
        assertTrue(project.getTasks().getByName("build").getDependsOn().contains(wire));
        assertNotNull(project.getTasks().findByName("wireClean"));
        assertNotNull(project.getTasks().findByName("wirePublish"));
        var main = project.getExtensions().getByType(JavaPluginExtension.class).getSourceSets().getByName("main");
        assertTrue(main.getJava().getSrcDirs().contains(project.file("src/main/wire")));
        assertEquals("UTF-8", ((JavaCompile) project.getTasks().getByName("compileJava")).getOptions().getEncoding());
    }

    @Test
    void disableWarnsAndAddsNothingMore() throws IOException {
        Project project = run(project(dir, "hopeWire { disable = true }\n"));

        // With disable on there is no task and no configuration, yet src/main/wire is still a
        // source directory. That source directory is added before the switch is checked.
        assertNull(project.getTasks().findByName("wire"));
        assertNull(project.getConfigurations().findByName("wireStandalone"));
        assertTrue(project.getExtensions().getByType(JavaPluginExtension.class).getSourceSets().getByName("main")
                .getJava().getSrcDirs().contains(project.file("src/main/wire")));
    }

    @Test
    void jarLeavesOutProtoPathsUnlessKeepProto(@TempDir File keep) throws IOException {
        // Both projects get the same classes. The proto package is dropped by default, while
        // protocol, which only begins with the same letters, stays.
        for (File project : List.of(dir, keep)) {
            write(project, "build/classes/java/main/a/proto/P.class", "");
            write(project, "build/classes/java/main/a/A.class", "");
            write(project, "build/classes/java/main/a/protocol/Q.class", "");
        }

        File jar = run(project(dir, ""), "jar").getTasks().getByName("jar").getOutputs().getFiles().getSingleFile();
        File kept = run(project(keep, "hopeWire { keepProto = true }\n"), "jar").getTasks().getByName("jar")
                .getOutputs().getFiles().getSingleFile();

        assertEquals(Set.of("a/A.class", "a/protocol/Q.class"), classes(jar));
        assertEquals(Set.of("a/A.class", "a/proto/P.class", "a/protocol/Q.class"), classes(kept));
    }

    @Test
    void wireCallsTheGeneratorWithItsConfiguration() throws IOException {
        // The meta file must exist, and an empty JSON object is enough.
        write(dir, "src/main/resources/hope-wire.json", "{}");

        File project = project(dir, "hopeWire { kola = true }\n");
        String out = out(() -> run(project, "wire"));

        // The printed call passes kola as a system property, and the configuration has an absolute
        // wirePath for src/main/wire and the pinned plugin version.
        assertTrue(out.contains("-Dkola=true"), out);
        assertTrue(out.contains("\"wirePath\": \"" + new File(dir, "src/main/wire").getAbsolutePath() + "\""), out);
        assertTrue(out.contains("\"pluginVersion\": \"" + VERSION + "\""), out);
    }

    @Test
    void wireNamesTheProjectsBetweenTheRootAndANestedProject() throws IOException {
        File nested = new File(dir, "x/y/a");
        write(nested, "src/main/resources/hope-wire.json", "{}");
        project(nested, "");
        // Built by hand, not through Runner, so that the chain root → x → y → a exists. Only the
        // innermost project is evaluated, and that is where the plugin is applied.
        Project project = ProjectBuilder.builder().withProjectDir(dir)
                .withGradleUserHomeDir(new File(System.getProperty("user.home"), ".gradle")).build();
        for (String name : List.of("x", "y", "a")) {
            project = ProjectBuilder.builder().withProjectDir(new File(project.getProjectDir(), name)).withName(name)
                    .withParent(project).build();
        }
        ((ProjectInternal) project).evaluate();
        Task wire = project.getTasks().getByName("wire");

        // The task's actions run directly, without a Gradle build, and their output is captured.
        String out = out(() -> wire.getActions().forEach(action -> action.execute(wire)));

        // parent joins the names of the projects between the root and this one with ':', leaving
        // out both the root and the project itself.
        assertTrue(out.contains("\"parent\": \"x:y\""), out);
    }

    @Test
    void wireNeedsTheMetaFileAndSmockStopsBeforeTheGenerator() throws IOException {
        Exception missing = assertThrows(Exception.class, () -> run(project(dir, ""), "wire"));
        assertTrue(messages(missing).contains("you need place project meta file"), messages(missing));

        write(dir, "src/main/resources/hope-wire.json", "{}");
        File project = project(dir, "hopeWire { smock = true }\n");
        String out = out(() -> run(project, "wire"));
        // With smock on, the generator arguments are never printed.
        assertFalse(out.contains("generator arguments"), out);
    }

    @Test
    void wireCleanRemovesTheGeneratedCode() throws IOException {
        write(dir, "src/main/wire/a/A.java", "class A {}");

        run(project(dir, ""), "wireClean");

        assertFalse(new File(dir, "src/main/wire").exists());
    }

    @Test
    void wirePublishUploadsTheResourcesFailsOnAnErrorAndSkipsWithoutResources(@TempDir File store) throws IOException {
        HttpServer server = UploadServer.start(0, store);
        String url = "http://localhost:" + server.getAddress().getPort();
        String settings = "hopeServer { url = '%s'; appKey = 'key'; appSecret = 'secret'; version = '2.0' }\n";
        try {
            run(project(dir, ""), "wirePublish");
            // With no hope-wire.json, wirePublish uploads nothing.
            assertEquals(0, store.list().length);

            write(dir, "src/main/resources/hope-wire.json", "{}");
            run(project(dir, settings.formatted(url + "/upload?")), "wirePublish");
            // The upload is stored as <project>-<version>.zip, taking the version from hopeServer.
            try (ZipFile zip = new ZipFile(new File(store, dir.getName() + "-2.0.zip"))) {
                assertNotNull(zip.getEntry("hope-wire.json"));
            }
            // A url without the trailing '?' works too, and version 3.0 produces a separate zip.
            run(project(dir, settings.formatted(url + "/upload").replace("2.0", "3.0")), "wirePublish");
            assertTrue(new File(store, dir.getName() + "-3.0.zip").isFile());

            Exception failed = assertThrows(Exception.class,
                    () -> run(project(dir, settings.formatted(url + "/elsewhere?")), "wirePublish"));
            // A path the server rejects makes the task fail with FAIL_UPLOAD.
            assertTrue(messages(failed).contains("FAIL_UPLOAD"), messages(failed));
        } finally {
            server.stop(0);
        }
    }
}
