/*
 * Holds one app entry of the UI configuration, as BuildUIResourceTask fills it from a YAML item:
 * directory, disabled switch, resource root path and i18n prefix, with setters returning this for
 * chaining.
 */
package it.hope.plugin;

import java.util.StringJoiner;

public class App {
    protected String dir;
    /**
     * False unless the entry says otherwise, so an entry that omits the flag gets built.
     */
    protected boolean disabled = false;
    protected String rootPath;
    protected String i18nPrefix;

    public String getDir() {
        return dir;
    }

    public App setDir(String dir) {
        this.dir = dir;
        return this;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public App setDisabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    public String getRootPath() {
        return rootPath;
    }

    public App setRootPath(String rootPath) {
        this.rootPath = rootPath;
        return this;
    }

    public String getI18nPrefix() {
        return i18nPrefix;
    }

    public App setI18nPrefix(String i18nPrefix) {
        this.i18nPrefix = i18nPrefix;
        return this;
    }

    @Override
    public String toString() {
        // Null fields print inside the quotes, e.g. dir='null'.
        return new StringJoiner(", ", App.class.getSimpleName() + "[", "]")
                .add("dir='" + dir + "'")
                .add("disabled=" + disabled)
                .add("rootPath='" + rootPath + "'")
                .add("i18nPrefix='" + i18nPrefix + "'")
                .toString();
    }


}
