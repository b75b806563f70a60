/*
 * Integration tests of the repl plugin's hope task. The task must install the repl jar at
 * .apihug/it-repl.jar and the launch scripts apihug and apihug.bat, leave edited scripts alone
 * unless --upgrade is given, and fail when the library cannot be resolved.
 */
package it.hope.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Runner;

class HopeReplPluginIT {

    @TempDir
    File dir;

    File script() {
        return new File(dir, "apihug");
    }

    void project(String repositories) throws IOException {
        Files.writeString(new File(dir, "build.gradle").toPath(), "apply plugin: 'com.apihug.repl'\n" + repositories);
    }

    @Test
    void hopeInstallsTheReplAndTheScriptsThatStartIt() throws Exception {
        project("repositories { mavenLocal() }\n");

        Runner.run(dir, "hope");

        assertTrue(new File(dir, ".apihug/it-repl.jar").isFile());
        assertTrue(new File(dir, "apihug.bat").isFile());
        assertTrue(script().canExecute());
        // Runs the Unix script with two arguments. Error output is merged into the same stream, so
        // the compared text shows that the script passed both arguments on to the jar.
        Process repl = new ProcessBuilder(script().getPath(), "a", "b").redirectErrorStream(true).start();
        assertEquals("ApiHug REPL stand-in, arguments: a b", new String(repl.getInputStream().readAllBytes()).trim());
    }

    @Test
    void hopeLeavesChangedScriptsAloneUnlessUpgrade() throws Exception {
        project("repositories { mavenLocal() }\n");
        Runner.run(dir, "hope");
        // The script is overwritten so the next runs reveal whether hope rewrites it.
        Files.writeString(script().toPath(), "changed");

        Runner.run(dir, "hope");
        assertEquals("changed", Files.readString(script().toPath()));

        Runner.run(dir, "hope", "--upgrade");
        assertTrue(Files.readString(script().toPath()).contains(".apihug/it-repl.jar"));
    }

    @Test
    void hopeFailsWhenTheLibraryCannotBeResolved() throws IOException {
        // Without a repositories block, the repl library cannot be resolved.
        project("");

        assertThrows(Exception.class, () -> Runner.run(dir, "hope"));
    }
}
