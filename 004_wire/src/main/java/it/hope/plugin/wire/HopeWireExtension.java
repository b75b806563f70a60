/*
 * Declares the wire plugin's settings as abstract Gradle Property getters, which Gradle implements
 * when it instantiates the extension; the type holds no logic.
 */
package it.hope.plugin.wire;

import org.gradle.api.provider.Property;

/**
 * The `hopeWire { }` extension: the switches of the wire plugin and of its generator run.
 */
public abstract class HopeWireExtension {

    /**
     * Each switch has no value until the build script sets one, so readers should use getOrElse or
     * isPresent, because get() on an absent Property fails.
     */
    public abstract Property<Boolean> getDisable();

    public abstract Property<Boolean> getKeepProto();

    public abstract Property<Boolean> getLocal();

    public abstract Property<Boolean> getDebug();

    public abstract Property<Boolean> getRestrict();

    public abstract Property<Boolean> getVerbose();

    public abstract Property<Boolean> getGeneratedVersion();

    public abstract Property<Boolean> getGeneratedTime();

    public abstract Property<Boolean> getIgnoreWireSource();

    public abstract Property<Boolean> getKola();

    public abstract Property<Boolean> getSmock();

    /**
     * The only String setting; like the switches, it has no default here.
     */
    public abstract Property<String> getPluginMainVersion();
}
