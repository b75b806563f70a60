package it.hope.plugin.wire;

import org.gradle.api.provider.Property;

/**
 * The `hopeServer { }` extension: where and as what wirePublish uploads the project's resources.
 */
public abstract class HopeServerExtension {

    public abstract Property<String> getUrl();

    public abstract Property<String> getAppKey();

    public abstract Property<String> getAppSecret();

    public abstract Property<String> getVersion();

    public abstract Property<String> getName();
}
