/*
 * Resolves the it-repl artifact through a detached Gradle configuration and copies the jar into a
 * .apihug folder under the root project directory. It then writes two launcher scripts from
 * classpath templates into the root directory. replLibrary must be set before run() executes,
 * because it is the coordinate that gets resolved. Scripts are rewritten when the upgrade option
 * is given or when either script is absent; otherwise existing scripts are kept.
 */
package it.hope.plugin.repl.task;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.logging.Logger;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.options.Option;

/**
 * Custom Gradle task to download it-repl.jar to Maven Local and copy to .apihug directory.
 *
 * <p>Usage: ./gradlew hope --upgrade
 *
 * <p>Features:
 * <ul>
 *   <li>Download it-repl.jar to Maven Local</li>
 *   <li>Copy to .apihug directory</li>
 *   <li>Copy apihug scripts (.bat and apihug) to project root</li>
 * </ul>
 */
public class HopeReplTask extends DefaultTask {

    private static final String APIHUG_DIR = ".apihug";
    private static final String JAR_NAME = "it-repl.jar";
    private static final String APIHUG_BAT_TEMPLATE = "apihug.bat.txt";
    private static final String APIHUG_SH_TEMPLATE = "apihug.sh.txt";
    private static final String APIHUG_BAT = "apihug.bat";
    private static final String APIHUG_SH = "apihug";

    /**
     * Dependency notation, such as a group:artifact:version string, added as the only declared
     * dependency of the detached configuration in run().
     */
    private String replLibrary;

    /**
     * Stays false unless the command-line option is given, so by default existing scripts are not
     * overwritten.
     */
    private boolean upgrade = false;

    public HopeReplTask() {
        setGroup("apihug");
        setDescription("Download it-repl.jar to Maven Local and copy to .apihug directory");
    }

    @TaskAction
    public void run() throws IOException {
        Logger logger = getProject().getLogger();
        Project project = getProject();

        // Create .apihug directory if it doesn't exist
        File apihugDir = new File(project.getRootDir(), APIHUG_DIR);
        // An existing directory is reused as is, and nothing else in it is touched.
        if (!apihugDir.exists()) {
            apihugDir.mkdirs();
            logger.lifecycle("Created directory: {}", apihugDir.getAbsolutePath());
        }

        // Target JAR file path
        File targetJar = new File(apihugDir, JAR_NAME);

        // 1. Download it-repl.jar to Maven Local first (if needed)
        logger.lifecycle("Resolving dependency: {}", replLibrary);

        // The configuration is detached so the REPL dependency stays out of the project's own
        // configurations. resolve() can also return transitive jars, so the first file whose name
        // contains it-repl is chosen. If no file matches, the task fails before anything is
        // copied.
        Configuration conf = project.getConfigurations().detachedConfiguration();
        conf.getDependencies().add(project.getDependencies().create(replLibrary));

        // Find the it-repl file among the resolved files
        File resolvedJar = conf.resolve().stream()
                .filter(f -> f.getName().contains("it-repl"))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("it-repl JAR not found in resolved dependencies"));

        // REPLACE_EXISTING in the copy below overwrites .apihug/it-repl.jar on every run, so a
        // different coordinate takes effect the next time the task runs.
        logger.lifecycle("Resolved JAR from Maven Local: {}", resolvedJar.getAbsolutePath());

        // 2. Copy from Maven Local to .apihug directory
        Files.copy(resolvedJar.toPath(), targetJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        logger.lifecycle("Successfully copied to: {}", targetJar.getAbsolutePath());
        logger.lifecycle("it-repl.jar is ready in .apihug directory");

        // 3. Copy apihug scripts if they don't exist or if --upgrade flag is used
        File apihugBatFile = new File(project.getRootDir(), APIHUG_BAT);
        File apihugShFile = new File(project.getRootDir(), APIHUG_SH);
        // If either script is missing, both are written. For example, deleting only apihug.bat
        // also rewrites apihug.
        boolean scriptsNotExist = !apihugBatFile.exists() || !apihugShFile.exists();

        if (upgrade || scriptsNotExist) {
            logger.lifecycle("");
            logger.lifecycle(upgrade ? "Upgrading apihug scripts..." : "Installing apihug scripts...");

            // Copy apihug.bat.txt -> apihug.bat
            copyResourceToRoot(APIHUG_BAT_TEMPLATE, APIHUG_BAT, project, logger);

            // Copy apihug.sh.txt -> apihug and set executable
            File apihugSh = copyResourceToRoot(APIHUG_SH_TEMPLATE, APIHUG_SH, project, logger);
            // Only the extensionless Unix script gets execute permissions; the .bat file keeps
            // default permissions.
            makeExecutable(apihugSh, logger);

            logger.lifecycle("");
            logger.lifecycle(upgrade ? "Scripts upgraded successfully!" : "Scripts installed successfully!");
        }
    }

    /**
     * Templates are read through the task class's loader, so they must be packaged with the
     * plugin. A missing template throws a RuntimeException. An existing target file is replaced.
     */
    private File copyResourceToRoot(String resourceName, String targetName, Project project, Logger logger)
            throws IOException {
        // Read from resources
        InputStream resourceStream = getClass().getClassLoader().getResourceAsStream(resourceName);
        if (resourceStream == null) {
            throw new RuntimeException("Resource not found: " + resourceName);
        }

        // Write to project root
        File targetFile = new File(project.getRootDir(), targetName);
        Files.copy(resourceStream, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        resourceStream.close();

        logger.lifecycle("  Copied: {} -> {}", resourceName, targetFile.getAbsolutePath());
        return targetFile;
    }

    /**
     * Sets mode rwxr-xr-x (755). On file systems without POSIX attributes, or when the change
     * fails, the error is logged at debug level and the task continues.
     */
    private void makeExecutable(File file, Logger logger) {
        try {
            Set<PosixFilePermission> perms = new HashSet<>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.GROUP_READ);
            perms.add(PosixFilePermission.GROUP_EXECUTE);
            perms.add(PosixFilePermission.OTHERS_READ);
            perms.add(PosixFilePermission.OTHERS_EXECUTE);

            Files.setPosixFilePermissions(file.toPath(), perms);
            logger.lifecycle("  Made executable: {}", file.getName());
        } catch (UnsupportedOperationException | IOException e) {
            // Windows or other OS - ignore
            logger.debug("Could not set POSIX permissions (probably Windows): {}", e.getMessage());
        }
    }

    /**
     * Available as ./gradlew hope --upgrade. Passing the flag sets this to true and forces the
     * scripts to be rewritten.
     */
    @Option(option = "upgrade", description = "Upgrade apihug scripts to latest version")
    public void setUpgrade(boolean upgrade) {
        this.upgrade = upgrade;
    }

    /**
     * The plugin calls this at registration with a group:artifact:version coordinate.
     */
    public void setReplLibrary(String replLibrary) {
        this.replLibrary = replLibrary;
    }
}
