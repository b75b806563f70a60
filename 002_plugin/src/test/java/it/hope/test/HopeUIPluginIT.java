/*
 * Integration tests of the UI plugin. Each test writes a build.gradle that applies it, plus
 * package.json files for the apps and a ui config file, into a temp directory, and then evaluates
 * the project or runs tasks through stubs.Runner. The checks cover the defaults of the ui
 * extension, the uiFrom configuration, the wiring of build/front-assemble into resources, clean
 * and IDEA, the JSON input of the ui generator, what uiPackage assembles, and the text of each
 * failure. The app build scripts are shell commands, so the uiPackage tests need a shell with
 * mkdir and echo.
 */
package it.hope.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.hope.plugin.HopeUIExtension;
import it.hope.plugin.HopeUIPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.Delete;
import org.gradle.api.tasks.JavaExec;
import org.gradle.plugins.ide.idea.model.IdeaModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Runner;
import tools.jackson.databind.json.JsonMapper;

class HopeUIPluginIT {

    /**
     * The build script of every working app. It produces dist/index.html, which uiPackage copies
     * into the assembled resources.
     */
    static final String BUILD = "mkdir -p dist/assets && echo ok > dist/index.html";

    @TempDir
    File dir;

    void write(String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    File file(String path) {
        return new File(dir, path);
    }

    /**
     * java is not applied here. The first test checks that the plugin adds java and idea itself.
     */
    void project(String settings) throws IOException {
        write("build.gradle", "apply plugin: 'com.apihug.ui'\nrepositories { mavenLocal() }\n" + settings);
    }

    /**
     * A null name leaves the name field out, for the nameless-package failure. For example,
     * app("apps/admin", "admin", BUILD) writes {"name": "admin", "scripts": {"build": "mkdir -p
     * ..."}}.
     */
    void app(String path, String name, String build) throws IOException {
        write(path + "/package.json", "{" + (name == null ? "" : "\"name\": \"" + name + "\", ")
                + "\"scripts\": {\"build\": \"" + build + "\"}}");
    }

    void workspace(boolean installed) throws IOException {
        write("package.json", "{\"name\": \"front\", \"private\": true, \"workspaces\": [\"apps/*\"]}");
        if (installed) {
            file("node_modules").mkdirs();
        }
    }

    /**
     * Joins the messages of the whole cause chain with " / ", because Gradle wraps task failures
     * and the plugin's text can sit in a nested cause. A null message appears as "null".
     */
    static String messages(Throwable e) {
        return e == null ? "" : e.getMessage() + " / " + messages(e.getCause());
    }

    @Test
    void applyAddsJavaIdeaExtensionConfigurationTasksAndIntegration() throws Exception {
        project("ui { javaVersion = 21 }\n");
        app("apps/admin", "admin", BUILD);

        Project project = Runner.run(dir);

        assertTrue(project.getPlugins().hasPlugin("java") && project.getPlugins().hasPlugin("idea"));
        HopeUIExtension ui = project.getExtensions().getByType(HopeUIExtension.class);
        // Defaults: turbo as the build tool, build/front-assemble as the assembly directory,
        // ui.yaml as the config file and static as the resource path.
        assertEquals(List.of("turbo", "build/front-assemble", "ui.yaml", "static"), List.of(ui.getBuildTool().get(),
                ui.getAssembleDir().get(), ui.getConfigFile().get(), ui.getResourcePath().get()));
        assertEquals(21, project.getExtensions().getByType(JavaPluginExtension.class).getToolchain()
                .getLanguageVersion().get().asInt());
        Configuration uiFrom = project.getConfigurations().getByName(HopeUIPlugin.UI_FROM);
        assertFalse(uiFrom.isVisible() || uiFrom.isTransitive());
        File assemble = project.file("build/front-assemble");
        // The assembly directory is a main resource directory and processResources depends on
        // uiPackage, so the assembled files go into the resources. clean also deletes that
        // directory.
        assertTrue(project.getExtensions().getByType(JavaPluginExtension.class).getSourceSets().getByName("main")
                .getResources().getSrcDirs().contains(assemble));
        Task processResources = project.getTasks().getByName("processResources");
        assertTrue(processResources.getTaskDependencies().getDependencies(processResources)
                .contains(project.getTasks().getByName("uiPackage")));
        assertTrue(((Delete) project.getTasks().getByName("clean")).getDelete().contains(assemble));
        // IDEA excludes the app's node_modules and dist, and the root node_modules.
        assertTrue(project.getExtensions().getByType(IdeaModel.class).getModule().getExcludeDirs().containsAll(List.of(
                file("apps/admin/node_modules"), file("apps/admin/dist"), file("node_modules"))));
    }

    @Test
    void uiRunsTheGeneratorOnTheProjectAndWireJarUiFroms() throws Exception {
        write("api/build.gradle", "");
        write("repo/g/lib/1/lib-1.pom", "<project><modelVersion>4.0.0</modelVersion><groupId>g</groupId>"
                + "<artifactId>lib</artifactId><version>1</version></project>");
        write("repo/g/lib/1/lib-1-wire.jar", "");
        project("repositories { maven { url = file('repo') } }\n"
                + "dependencies { uiFrom project(':api'); uiFrom 'g:lib:1' }\n");

        Project project = Runner.run(dir, "ui");

        String input = ((JavaExec) project.getTasks().getByName("ui")).getArgs().get(0).substring("-Dinput.args=".length());
        Map<?, ?> view = JsonMapper.builder().build().readValue(new File(input), Map.class);
        // A project uiFrom is passed as its directory and a module as its resolved wire jar, both
        // in declaration order.
        assertEquals(List.of(file("api").getAbsolutePath(), file("repo/g/lib/1/lib-1-wire.jar").getAbsolutePath()),
                view.get("uiFroms"));
        // pluginVersion is the implementation version from the plugin jar's manifest.
        assertEquals(HopeUIPlugin.class.getPackage().getImplementationVersion(), view.get("pluginVersion"));
        assertEquals(dir.getName(), ((Map<?, ?>) view.get("gradleProject")).get("name"));
    }

    @Test
    void uiFailsWithoutUiFrom() throws Exception {
        project("");

        Exception failure = assertThrows(Exception.class, () -> Runner.run(dir, "ui"));
        assertTrue(messages(failure).contains("no uiFrom defined, UI generation cannot be executed"), messages(failure));
    }

    @Test
    void uiPackageBuildsTheEnabledAppsAndAssemblesThem() throws Exception {
        project("ui { buildTool = 'npm' }\n");
        workspace(false);
        app("apps/admin", "admin", BUILD);
        write("apps/admin/menu.json", "[]");
        write("apps/admin/src/locales/langs/en/page.json", "{}");
        write("apps/admin/src/locales/langs/en/pages.json", "{}");
        write("apps/app-menus.json", "[]");
        // apps/off has no directory, so a passing run shows that disabled apps are skipped before
        // the existence check.
        write("ui.yaml", "apps:\n  - dir: apps/admin\n    rootPath: admin\n    i18nPrefix: page\n"
                + "  - dir: apps/off\n    disabled: true\n");
        write("ui.json", "{\"apps\": []}");

        Runner.run(dir, "uiPackage");

        assertTrue(file("node_modules").isDirectory());
        String assembled = "build/front-assemble/META-INF/resources/";
        // Files land under META-INF/resources/<rootPath>/: the dist output, menu.json, and locale
        // files whose name equals i18nPrefix (page.json is taken, pages.json is not). The shared
        // app-menus.json lands at the root.
        for (String path : List.of("admin/index.html", "admin/menu.json", "admin/langs/en/page.json", "app-menus.json")) {
            assertTrue(file(assembled + path).isFile(), path);
        }
        assertFalse(file(assembled + "admin/langs/en/pages.json").exists());
        // Only the config file actually used, here ui.yaml, is copied beside META-INF.
        assertTrue(file("build/front-assemble/ui.yaml").isFile());
        assertFalse(file("build/front-assemble/ui.json").exists());
    }

    @Test
    void uiPackageTakesUiYmlBeforeUiJsonOrTheConfiguredFileAndSkipsWithoutOne() throws Exception {
        project("ui { buildTool = 'npm' }\n");
        // With no config file, uiPackage does nothing and does not even create the assembly
        // directory.
        Runner.run(dir, "uiPackage");
        assertFalse(file("build/front-assemble").exists());

        workspace(true);
        app("apps/admin", "admin", BUILD);
        write("ui.yml", "apps:\n  - dir: apps/admin\n");
        // ui.json points at an app directory that does not exist, so a successful run proves
        // ui.yml was chosen over it. With no rootPath, admin's files go directly under
        // META-INF/resources.
        write("ui.json", "{\"apps\": [{\"dir\": \"apps/none\"}]}");
        Runner.run(dir, "uiPackage");
        assertTrue(file("build/front-assemble/META-INF/resources/index.html").isFile());
        assertTrue(file("build/front-assemble/ui.yml").isFile());

        // A configured configFile takes precedence over both. rootPath "/web" is placed under
        // web/.
        write("front.json", "{\"apps\": [{\"dir\": \"apps/admin\", \"rootPath\": \"/web\"}]}");
        project("ui { buildTool = 'npm'; configFile = 'front.json' }\n");
        Runner.run(dir, "uiPackage");
        assertTrue(file("build/front-assemble/META-INF/resources/web/index.html").isFile());
        assertTrue(file("build/front-assemble/front.json").isFile());
    }

    @Test
    void uiPackageStopsOnAMissingAppANamelessPackageAnUnknownToolOrAFailingBuild() throws Exception {
        workspace(true);
        app("apps/nameless", null, BUILD);
        app("apps/broken", "broken", "exit 3");
        app("apps/admin", "admin", BUILD);
        // Each app directory is paired with the text its failure must contain: a directory that
        // does not exist, a package.json without name, and a build that exits with 3.
        Map<String, String> failures = Map.of(
                "apps/missing", "App directory does not exist",
                "apps/nameless", "'name' field missing or empty",
                "apps/broken", "Build command failed with exit code 3");
        project("ui { buildTool = 'npm' }\n");
        for (var failure : failures.entrySet()) {
            // Rewritten on each pass so that it lists only the failing app, which makes each run
            // hit a single error.
            write("ui.yaml", "apps:\n  - dir: " + failure.getKey() + "\n");
            Exception stop = assertThrows(Exception.class, () -> Runner.run(dir, "uiPackage"));
            assertTrue(messages(stop).contains(failure.getValue()), messages(stop));
        }

        write("ui.yaml", "apps:\n  - dir: apps/admin\n");
        // A working app with an unknown build tool isolates the check on the tool.
        project("ui { buildTool = 'gulp' }\n");
        Exception unknown = assertThrows(Exception.class, () -> Runner.run(dir, "uiPackage"));
        assertTrue(messages(unknown).contains("Unsupported build tool: gulp"), messages(unknown));
    }
}
