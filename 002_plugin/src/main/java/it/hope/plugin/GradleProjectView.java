package it.hope.plugin;

import java.util.List;
import java.util.Map;

public class GradleProjectView {
    public String pluginVersion;
    public boolean forceOverwrite = false;
    public ProjectBuilder projectBuilder;
    public GradleProject gradleProject;
    public List<String> uiFroms;
    public boolean verbose = false;

    public boolean isVerbose() {
        return verbose;
    }

    public GradleProjectView setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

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
