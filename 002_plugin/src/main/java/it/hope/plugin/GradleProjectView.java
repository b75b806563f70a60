/*
 * Mutable holder of settings for a Gradle project. It carries the plugin version, overwrite and
 * verbose switches, a list of UI sources, a nested GradleProject with naming data, a nested
 * ProjectBuilder with directories and properties, and a block of generator flags and wire imports.
 * Every field of the outer class is public and every setter returns its receiver, so values can be
 * chained in one expression or assigned directly. The nested classes follow the same fluent
 * pattern over protected fields. Setters store what they are given as is, lists and maps by
 * reference, with no checks.
 */
package it.hope.plugin;

import java.util.List;
import java.util.Map;

public class GradleProjectView {
    public String pluginVersion;
    /**
     * Primitive with default false; unlike the boxed flags below it can never be null.
     */
    public boolean forceOverwrite = false;
    public ProjectBuilder projectBuilder;
    public GradleProject gradleProject;
    /**
     * Stored by reference, so later changes to the list passed to setUiFroms show through this
     * field.
     */
    public List<String> uiFroms;
    /**
     * Primitive, default false, and separate from the nullable buildVerbose flag; neither setter
     * touches the other.
     */
    public boolean verbose = false;
    /** The flags and wire imports of the com.apihug.hope generator; left null (and out of the JSON) by the UI. */
    public Boolean enableFrontVue;
    /**
     * Boxed like every flag in this block so null stays distinct from false; these flags have
     * setters but no getters and are read through the public fields.
     */
    public Boolean buildVerbose;
    public Boolean flux;
    public Boolean generatedVersion;
    public Boolean generatedTime;
    public Boolean enableMcp;
    public Boolean protoOnly;
    public Boolean extractOnly;
    public Boolean experiment;
    public Boolean vueOnly;
    public Boolean adminStub;
    public Boolean genTemplate;
    public Boolean swift;
    public Boolean generateKola;
    public Boolean restrict;
    /**
     * Kept by reference as passed to setWireImports; null until set.
     */
    public List<String> wireImports;

    public boolean isVerbose() {
        return verbose;
    }

    /**
     * Returns this, e.g. new GradleProjectView().setVerbose(true).setForceOverwrite(true) sets
     * both in one expression.
     */
    public GradleProjectView setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    /**
     * Separate from ProjectBuilder.pluginVersion; setting one never updates the other.
     */
    public GradleProjectView setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
        return this;
    }

    public boolean isForceOverwrite() {
        return forceOverwrite;
    }

    public GradleProjectView setForceOverwrite(boolean forceOverwrite) {
        this.forceOverwrite = forceOverwrite;
        return this;
    }

    public ProjectBuilder getProjectBuilder() {
        return projectBuilder;
    }

    /**
     * Stores the given builder itself, so later changes made through that builder show in this
     * view; the same holds for setGradleProject.
     */
    public GradleProjectView setProjectBuilder(ProjectBuilder projectBuilder) {
        this.projectBuilder = projectBuilder;
        return this;
    }

    public GradleProject getGradleProject() {
        return gradleProject;
    }

    public GradleProjectView setGradleProject(GradleProject gradleProject) {
        this.gradleProject = gradleProject;
        return this;
    }

    public List<String> getUiFroms() {
        return uiFroms;
    }

    public GradleProjectView setUiFroms(List<String> uiFroms) {
        this.uiFroms = uiFroms;
        return this;
    }


    /**
     * Accepts null, which returns the flag to unset; the same holds for each boxed flag setter
     * below.
     */
    public GradleProjectView setEnableFrontVue(Boolean enableFrontVue) {
        this.enableFrontVue = enableFrontVue;
        return this;
    }

    public GradleProjectView setBuildVerbose(Boolean buildVerbose) {
        this.buildVerbose = buildVerbose;
        return this;
    }

    public GradleProjectView setFlux(Boolean flux) {
        this.flux = flux;
        return this;
    }

    public GradleProjectView setGeneratedVersion(Boolean generatedVersion) {
        this.generatedVersion = generatedVersion;
        return this;
    }

    public GradleProjectView setGeneratedTime(Boolean generatedTime) {
        this.generatedTime = generatedTime;
        return this;
    }

    public GradleProjectView setEnableMcp(Boolean enableMcp) {
        this.enableMcp = enableMcp;
        return this;
    }

    public GradleProjectView setProtoOnly(Boolean protoOnly) {
        this.protoOnly = protoOnly;
        return this;
    }

    public GradleProjectView setExtractOnly(Boolean extractOnly) {
        this.extractOnly = extractOnly;
        return this;
    }

    public GradleProjectView setExperiment(Boolean experiment) {
        this.experiment = experiment;
        return this;
    }

    public GradleProjectView setVueOnly(Boolean vueOnly) {
        this.vueOnly = vueOnly;
        return this;
    }

    public GradleProjectView setAdminStub(Boolean adminStub) {
        this.adminStub = adminStub;
        return this;
    }

    public GradleProjectView setGenTemplate(Boolean genTemplate) {
        this.genTemplate = genTemplate;
        return this;
    }

    public GradleProjectView setSwift(Boolean swift) {
        this.swift = swift;
        return this;
    }

    public GradleProjectView setGenerateKola(Boolean generateKola) {
        this.generateKola = generateKola;
        return this;
    }

    public GradleProjectView setRestrict(Boolean restrict) {
        this.restrict = restrict;
        return this;
    }

    public GradleProjectView setWireImports(List<String> wireImports) {
        this.wireImports = wireImports;
        return this;
    }


    /**
     * Plain string identity of one project, including its root project name, root path and parent
     * name; every field starts null and each setter returns this for chaining.
     */
    public static class GradleProject {
        protected String name;
        protected String groupId;
        protected String artifactId;
        protected String version;
        protected String description;
        protected String displayName;
        protected String rootProjectName;
        protected String rootPath;
        protected String parentName;

        public String getName() {
            return name;
        }

        public GradleProject setName(String name) {
            this.name = name;
            return this;
        }

        public String getGroupId() {
            return groupId;
        }

        public GradleProject setGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public String getArtifactId() {
            return artifactId;
        }

        public GradleProject setArtifactId(String artifactId) {
            this.artifactId = artifactId;
            return this;
        }

        public String getVersion() {
            return version;
        }

        public GradleProject setVersion(String version) {
            this.version = version;
            return this;
        }

        public String getDescription() {
            return description;
        }

        public GradleProject setDescription(String description) {
            this.description = description;
            return this;
        }

        public String getDisplayName() {
            return displayName;
        }

        public GradleProject setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public String getRootProjectName() {
            return rootProjectName;
        }

        public GradleProject setRootProjectName(String rootProjectName) {
            this.rootProjectName = rootProjectName;
            return this;
        }

        public String getRootPath() {
            return rootPath;
        }

        public GradleProject setRootPath(String rootPath) {
            this.rootPath = rootPath;
            return this;
        }

        public String getParentName() {
            return parentName;
        }

        public GradleProject setParentName(String parentName) {
            this.parentName = parentName;
            return this;
        }
    }

    /**
     * Location and settings of a builder: directories, a parent, a string property map, and its
     * own pluginVersion and version, independent of the outer view's pluginVersion.
     */
    public static class ProjectBuilder {
        protected String dir;
        protected String buildDir;
        protected String parent;
        protected Map<String, String> properties;

        protected String pluginVersion;
        protected String version;

        public String getDir() {
            return dir;
        }

        public ProjectBuilder setDir(String dir) {
            this.dir = dir;
            return this;
        }

        public String getBuildDir() {
            return buildDir;
        }

        public ProjectBuilder setBuildDir(String buildDir) {
            this.buildDir = buildDir;
            return this;
        }

        public String getParent() {
            return parent;
        }

        public ProjectBuilder setParent(String parent) {
            this.parent = parent;
            return this;
        }

        public Map<String, String> getProperties() {
            return properties;
        }

        /**
         * Keeps the caller's map itself, so later puts on it are visible through getProperties;
         * null is accepted.
         */
        public ProjectBuilder setProperties(Map<String, String> properties) {
            this.properties = properties;
            return this;
        }

        public String getPluginVersion() {
            return pluginVersion;
        }

        public ProjectBuilder setPluginVersion(String pluginVersion) {
            this.pluginVersion = pluginVersion;
            return this;
        }

        public String getVersion() {
            return version;
        }

        public ProjectBuilder setVersion(String version) {
            this.version = version;
            return this;
        }
    }

}
