package hope.repl;

/**
 * Stand-in for ApiHug's REPL (the maker's library com.apihug:it-repl), started by the apihug scripts with
 * {@code java -jar}: prints its arguments.
 */
public class Main {

    public static void main(String[] args) {
        System.out.println("ApiHug REPL stand-in, arguments: " + String.join(" ", args));
    }
}
