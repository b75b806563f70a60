package hope.proto.ui;

/**
 * Stand-in for ApiHug's UI generator (the maker's library com.apihug:it-hope-ui): does what the wire generator
 * stand-in does, reading and printing its input.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        hope.proto.wire.Main.main(args);
    }
}
