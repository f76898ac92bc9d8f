/*
 * Text order for property, house and tenant names: alphabetical, ignoring case.
 */
package util;

public final class TextComparator {
    private TextComparator() {
    }

    public static int compare(String first, String second) {
        return String.CASE_INSENSITIVE_ORDER.compare(first, second);
    }
}
