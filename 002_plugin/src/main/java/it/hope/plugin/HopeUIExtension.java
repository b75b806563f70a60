package it.hope.plugin;

import javax.inject.Inject;

import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;

/**
 * The Hope UI extension class.
 */
public class HopeUIExtension {
    /**
     * Fallback for pluginMainVersion when the plugin's package carries no Implementation-Version,
     * as when the classes are not loaded from a jar with that manifest entry.
     */
    public static final String LAST_IT_PROTO_VERSION = "2.1.7-RELEASE";
    
    /**
     * Default build tool for frontend projects.
     */
    public static final String DEFAULT_BUILD_TOOL = "turbo";

    /**
     * The main class of the HOPE UI plugin; it overwrite the hope-ui import main class.
     */
    protected final Property<String> pluginMainClass;

    /**
     * The hope-ui plugin main class.
     *
     * @return the main class property of the hope-ui plugin
     */
    public Property<String> getPluginMainClass() {
        return pluginMainClass;
    }

    /**
     * Whether to enable verbose logging.
     */
    protected final Property<Boolean> verbose;

    public Property<Boolean> getVerbose() {
        return verbose;
    }

    /**
     * The main version of UI plugin.
     */
    private final Property<String> pluginMainVersion;

    public Property<String> getPluginMainVersion() {
        return pluginMainVersion;
    }

    /**
     * Build tool used for frontend projects (e.g., turbo, npm, pnpm, yarn).
     */
    private final Property<String> buildTool;

    public Property<String> getBuildTool() {
        return buildTool;
    }

    /**
     * Directory where frontend dist artifacts will be assembled.
     * Default: build/front-assemble
     */
    private final Property<String> assembleDir;

    public Property<String> getAssembleDir() {
        return assembleDir;
    }
    
    /**
     * Configuration file name for frontend build configuration.
     * Default: ui.yaml
     */
    private final Property<String> configFile;

    public Property<String> getConfigFile() {
        return configFile;
    }

    private final Property<String> resourcePath;

    public Property<String> getResourcePath() {
        return resourcePath;
    }
    
    /**
     * Java version for compilation and runtime.
     * Default: 17
     */
    public static final int DEFAULT_JAVA_VERSION = 17;
    
    private final Property<Integer> javaVersion;

    public Property<Integer> getJavaVersion() {
        return javaVersion;
    }

    /**
     * Every property gets its default here, so the getOrElse fallbacks elsewhere only matter after
     * a build script clears a value.
     */
    @Inject
    public HopeUIExtension(ObjectFactory objects) {
        this.pluginMainClass = objects.property(String.class);
        pluginMainClass.set("hope.proto.ui.Main");
        this.pluginMainVersion = objects.property(String.class);
        // getImplementationVersion reads the manifest of the jar holding HopeUIPlugin; null or
        // blank selects LAST_IT_PROTO_VERSION.
        var pluginVersion = HopeUIPlugin.class.getPackage().getImplementationVersion();
        if (pluginVersion == null || pluginVersion.isBlank()) {
            pluginMainVersion.set(LAST_IT_PROTO_VERSION);
        } else {
            pluginMainVersion.set(pluginVersion);
        }

        this.verbose = objects.property(Boolean.class);
        verbose.set(false);
        
        this.buildTool = objects.property(String.class);
        buildTool.set(DEFAULT_BUILD_TOOL);
        
        this.assembleDir = objects.property(String.class);
        assembleDir.set("build/front-assemble");
        
        this.configFile = objects.property(String.class);
        configFile.set("ui.yaml");

        this.resourcePath = objects.property(String.class);
        resourcePath.set("static");
        
        // Because it is preset, javaVersion is present unless cleared, and that decides which
        // branch of the toolchain setup runs.
        this.javaVersion = objects.property(Integer.class);
        javaVersion.set(DEFAULT_JAVA_VERSION);
    }
}
