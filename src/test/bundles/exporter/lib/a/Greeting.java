package lib.a;

/** The class that the exporter bundle shares. */
public class Greeting {
    /**
     * Static, so a caller needs only the Class object to reach the text.
     */
    public static String text() {
        return "greeting";
    }
}
