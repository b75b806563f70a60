package it.hope.plugin.wire;

import java.io.File;

import org.gradle.api.specs.Spec;

/**
 * Keeps the jar files of a classpath.
 */
public class JarTypeFileSpec implements Spec<File> {

    @Override
    public boolean isSatisfiedBy(File file) {
        return file.getName().endsWith(".jar");
    }
}
