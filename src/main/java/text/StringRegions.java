/*
 * Prefix tests on text, at its start or at an offset.
 */
package text;

public final class StringRegions {
    private StringRegions() {
    }

    /** True when prefix stands in text at offset. */
    public static boolean regionStartsWith(String text, String prefix, int offset, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, offset, prefix, 0, prefix.length());
    }

    public static boolean startsWith(String text, String prefix) {
        return text.startsWith(prefix);
    }
}
