package stubs;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.tasks.options.Option;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Stand-in for the Gradle host (no Gradle distribution can be had here): the host's part and no more.
 * <p>
 * For a project folder, and its subfolders that hold a {@code build.gradle} as child projects (evaluated before it),
 * it creates the projects with Gradle's own {@link ProjectBuilder} and evaluates them, which runs each
 * {@code build.gradle} once, then runs the actions of the named tasks, in that order; with no task named it lists the
 * tasks that have a group. {@code -Pname[=value]} sets a project property on every project; {@code --option} after
 * a task sets that boolean {@link Option} of the task.
 * <p>
 * Usage: {@code Runner <project dir> [-Pname[=value]] [task [--option]]...}
 */
public class Runner {

    public static void main(String[] args) {
        int status = 0;
        try {
            Project root = run(new File(args[0]), List.of(args).subList(1, args.length).toArray(new String[0]));
            if (List.of(args).subList(1, args.length).stream().allMatch(arg -> arg.startsWith("-P"))) {
                // like `gradle tasks`: the tasks of each project that have a group
                root.getAllprojects().forEach(project -> project.getTasks().matching(task -> task.getGroup() != null)
                        .forEach(task -> System.out.println(task.getPath() + " (" + task.getGroup() + ")")));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            status = 1;
        }
        // Gradle's threads keep the JVM alive
        System.exit(status);
    }

    public static Project run(File dir, String... args) throws Exception {
        File userHome = new File(System.getProperty("user.home"), ".gradle");
        Project root = ProjectBuilder.builder().withProjectDir(dir).withName(dir.getName())
                .withGradleUserHomeDir(userHome).build();
        List<Project> projects = new ArrayList<>();
        File[] children = dir.listFiles(child -> new File(child, "build.gradle").isFile());
        for (File child : children) {
            projects.add(ProjectBuilder.builder().withProjectDir(child).withName(child.getName())
                    .withParent(root).build());
        }
        projects.add(root);

        for (Project project : projects) {
            for (String arg : args) {
                if (arg.startsWith("-P")) {
                    String[] property = arg.substring(2).split("=", 2);
                    project.getExtensions().getExtraProperties().set(property[0], property.length > 1 ? property[1] : "");
                }
            }
            ((ProjectInternal) project).evaluate();
        }

        List<Task> tasks = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("--")) {
                setOption(tasks.get(tasks.size() - 1), arg.substring(2));
            } else if (!arg.startsWith("-P")) {
                tasks.add(root.getTasks().getByPath(arg));
            }
        }
        for (Task task : tasks) {
            System.out.println("> Task " + task.getPath());
            task.getOutputs().getFiles().forEach(output -> output.getParentFile().mkdirs());
            for (Action<? super Task> action : task.getActions()) {
                action.execute(task);
            }
        }
        return root;
    }

    private static void setOption(Task task, String name) throws Exception {
        for (Method method : task.getClass().getMethods()) {
            Option option = method.getAnnotation(Option.class);
            if (option != null && option.option().equals(name)) {
                method.invoke(task, true);
                return;
            }
        }
        throw new IllegalArgumentException("Unknown option '--" + name + "' of task " + task.getPath());
    }
}
