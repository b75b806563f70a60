package it.hope.plugin.beans;

import it.hope.plugin.wire.HopeServerExtension;

import org.gradle.api.provider.Property;

/**
 * The `hope { }` extension: the switches of the plugin and the flags of the wire generation (each, where unset,
 * taken from the system property that utils.Utils names), and the upload settings of wirePublish.
 */
public abstract class HopeExtension extends HopeServerExtension {

    public abstract Property<Boolean> getDebug();

    public abstract Property<Boolean> getDisable();

    public abstract Property<Boolean> getEnableFrontVue();

    public abstract Property<Boolean> getVerbose();

    public abstract Property<Boolean> getFlux();

    public abstract Property<Boolean> getGeneratedVersion();

    public abstract Property<Boolean> getGeneratedTime();

    public abstract Property<Boolean> getEnableMcp();

    public abstract Property<Boolean> getProtoOnly();

    public abstract Property<Boolean> getGenTemplate();

    public abstract Property<Boolean> getKola();

    public abstract Property<Boolean> getRestrict();

    public abstract Property<String> getPluginMainVersion();
}
