/*
 * Turns an id into its decimal text with String.valueOf, so the same id always yields the same
 * string and different ids yield different ones; PrefsHelper and the tests rely on this to agree
 * on key names.
 */
package unnamed;

/**
 * Stand-in for the app's string hiding: it decodes nothing. Each id comes back as its decimal
 * text, a distinct and stable placeholder, so hidden labels, links and names show as numbers.
 */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(long id) {
        return String.valueOf(id);
    }
}
