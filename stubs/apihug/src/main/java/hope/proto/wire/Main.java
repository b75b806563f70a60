package hope.proto.wire;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for ApiHug's code generators (the maker's libraries com.apihug:it-hope and com.apihug:it-wire, and,
 * through hope.proto.ui.Main, com.apihug:it-hope-ui): reads the configuration file named by its
 * {@code -Dinput.args=<file>} argument and prints it with its other arguments. It generates nothing. It fails when
 * the file is missing or unreadable by throwing, not by exiting, as it also runs inside Gradle's JVM.
 */
public class Main {

    public static void main(String[] args) throws IOException {
        String input = null;
        for (String arg : args) {
            if (arg.startsWith("-Dinput.args=")) {
                input = arg.substring("-Dinput.args=".length());
            }
        }
        if (input == null) {
            throw new IllegalArgumentException("no -Dinput.args=<file> argument in " + String.join(" ", args));
        }
        String configuration = Files.readString(Path.of(input));
        System.out.println("generator arguments: " + String.join(" ", args));
        System.out.println(configuration);
    }
}
