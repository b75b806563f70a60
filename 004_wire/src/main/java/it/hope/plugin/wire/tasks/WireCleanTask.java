package it.hope.plugin.wire.tasks;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/**
 * Remove what the wire task generates: the src/main/wire folder (the wirePath of the generator's configuration).
 */
public class WireCleanTask extends DefaultTask {

    @TaskAction
    public void clean() {
        getProject().delete(getProject().file("src/main/wire"));
    }
}
