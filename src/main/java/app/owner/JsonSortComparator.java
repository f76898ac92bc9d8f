/*
 * Comparator for JSON records. Kind 0 orders by created_at, newest first, by comparing right to
 * left as plain strings, so the values must share one format for this to match time order. Other
 * kinds order by tenant_name from A to Z, ignoring case. Missing fields compare as empty strings,
 * so they come last in kind 0 and first otherwise.
 */
package app.owner;

import java.util.Comparator;

import org.json.JSONObject;

public final class JsonSortComparator implements Comparator {

    public final int kind;

    public JsonSortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        JSONObject left = (JSONObject) first;
        JSONObject right = (JSONObject) second;
        switch (kind) {
            case 0: {
                return right.optString("created_at")
                        .compareTo(left.optString("created_at"));
            }
            default: {
                return left.optString("tenant_name")
                        .compareToIgnoreCase(right.optString("tenant_name"));
            }
        }
    }

}
