package it.hope.plugin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.gradle.api.Project;
import org.gradle.api.provider.Property;

public class Utils {

    /**
     * Resolve the target directory for resources based on configured root path.
     *
     * @param outputDir the base assembly directory (front-assemble)
     * @param rootPath the resource root relative path (null/blank => META-INF/resources root)
     * @return path to write static resources into
     */
    public static Path resolveResourcePath(Path outputDir, String rootPath) {
        // Example: outputDir build/front-assemble with rootPath "/static" gives
        // build/front-assemble/META-INF/resources/static.
        Path base = outputDir.resolve("META-INF/resources");
        if (rootPath == null || rootPath.trim().isEmpty()) {
            return base;
        }
        // Leading slashes or backslashes are stripped so resolve treats the rest as relative;
        // otherwise "/static" would replace the base with an absolute path.
        String normalized = rootPath.trim().replaceFirst("^[/\\\\]+", "");
        return base.resolve(normalized);
    }

    /**
     * Mapping of a flag text to its boolean value.
     *
     * @param name flag text
     * @param flag boolean value the text stands for
     */
    record CheckEntry(String name, Boolean flag) {
    }

    /**
     * The list for flag check mapping.
     */
    static List<CheckEntry> flagChecker = new ArrayList<>() {
        {
            add(new CheckEntry("true", true));
            add(new CheckEntry("y", true));
            add(new CheckEntry("false", false));
            add(new CheckEntry("n", false));
        }
    };

    /**
     * Convert Project instance to GradleProject instance.
     *
     * @param project project meta
     * @return GradleProject
     */
    static GradleProjectView.GradleProject toGradleProject(Project project) {
        var res = new GradleProjectView.GradleProject();
        res.setName(project.getName())
                .setDisplayName(project.getDisplayName())
                .setGroupId(project.getGroup() != null ? String.valueOf(project.getGroup()) : null)
                .setVersion(project.getVersion() != null ? String.valueOf(project.getVersion()) : null)
                .setDescription(project.getDescription());

        if (project.getRootDir() != null) {
            // Use root project dir as root path
            res.setRootPath(project.getRootDir().getAbsolutePath());
        }

        var rootProject = project.getRootProject();
        if (rootProject != null) {
            res.setRootProjectName(rootProject.getName());
        }

        var parent = project.getParent();
        if (parent != null) {
            res.setParentName(parent.getName());
        }

        // Use the artifactId property when it is defined
        if (project.hasProperty("artifactId")) {
            res.setArtifactId(String.valueOf(project.getProperties().get("artifactId")));
        }

        res.setVersion(project.getVersion() != null ? String.valueOf(project.getVersion()) : null);
        return res;
    }

    /**
     * Build GradleProjectView instance.
     *
     * @param project project object
     * @param extension HopeUIExtension object
     * @param imports dependencies results
     * @return GradleProjectView instance
     */
    public static GradleProjectView build(
            Project project, HopeUIExtension extension, List<String> imports) {
        var contextView = new GradleProjectView();
        contextView.setGradleProject(Utils.toGradleProject(project));

        var stubProjectBuilder = new GradleProjectView.ProjectBuilder();
        stubProjectBuilder.setBuildDir(project.getProjectDir().getAbsolutePath());
        stubProjectBuilder.setDir(project.getProjectDir().getAbsolutePath());

        contextView.setProjectBuilder(stubProjectBuilder);

        Utils.flagFromExtensionAndSystems(
                extension::getVerbose, false, contextView::setVerbose, "buildVerbose");

        // An empty import list leaves uiFroms unset instead of setting an empty list.
        if (imports != null && !imports.isEmpty()) {
            contextView.setUiFroms(imports);
        }

        // Plugin version from the extension, "NA" when not set.
        contextView.pluginVersion =
                extension.getPluginMainVersion().getOrElse("NA");

        // forceOverwrite comes only from a JVM system property of the Gradle process and defaults
        // to false.
        Utils.fromSystems(false, contextView::setForceOverwrite, "forceOverwrite");

        return contextView;
    }

    /**
     * Configure a boolean flag value from extension and system properties.
     *
     * @param supplier supplier for extension property
     * @param defaultFlag default flag value
     * @param setter setter consumer
     * @param names property names to check
     */
    static void flagFromExtensionAndSystems(
            Supplier<Property<Boolean>> supplier,
            boolean defaultFlag,
            Consumer<Boolean> setter,
            String... names) {

        var systemFlag = safeGetProperty(names);
        // The extension value wins and the system property is used only when the property has no
        // value; since verbose is preset to false, buildVerbose counts only after it is cleared.
        setter.accept(supplier.get().getOrElse(mapFlag(systemFlag, defaultFlag)));
    }

    /**
     * Configure a boolean flag value from system properties.
     *
     * @param defaultFlag default flag value
     * @param setter setter consumer
     * @param keys property keys to check
     */
    static void fromSystems(boolean defaultFlag, Consumer<Boolean> setter, String... keys) {
        var systemFlag = safeGetProperty(keys);
        setter.accept(mapFlag(systemFlag, defaultFlag));
    }

    /**
     * Map string flag to boolean value.
     *
     * @param given given flag string
     * @param defaultFlag default flag value
     * @return boolean flag value
     */
    static boolean mapFlag(String given, boolean defaultFlag) {
        if (given == null || given.isBlank()) {
            return defaultFlag;
        }

        // Matching ignores case, so "TRUE" or "Y" are accepted; any other text, such as "yes" or
        // "1", falls back to the default.
        for (CheckEntry ce : Utils.flagChecker) {
            if (ce.name.equalsIgnoreCase(given)) {
                return ce.flag;
            }
        }

        return defaultFlag;
    }

    /**
     * Safely get property from system properties.
     *
     * @param keys property keys to check
     * @return value of the first key that can be read, or null
     */
    public static String safeGetProperty(String... keys) {
        for (String key : keys) {
            try {
                // The first key whose read does not throw decides the result, even when its value
                // is null; later keys are tried only after an exception.
                return System.getProperty(key);
            } catch (Throwable ignore) {
                // Error ignoring is intentional here
            }
        }
        return null;
    }
}
