/*
 * Searches in text.
 */
package text;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean contains(String text, String other) {
        return text.contains(other);
    }

    /**
     * The index of the first c in text at or after from, or -1. flags is the caller's mask of
     * defaulted arguments; the search is always case-sensitive.
     */
    public static int indexOf(String text, char c, int from, int flags) {
        return text.indexOf(c, from);
    }
}
