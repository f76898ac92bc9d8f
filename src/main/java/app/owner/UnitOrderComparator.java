/*
 * Orders JSON rows by delegating to the activity's property-then-house or unit-tenant comparison,
 * chosen by sortKind. Kinds 1 and 3 and all other kinds except 0 and 2 use the unit-tenant order.
 */
package app.owner;

import com.evverio.owner.FManageActivity;

import java.util.Comparator;

import org.json.JSONObject;

public final class UnitOrderComparator implements Comparator {
    public final int sortKind;
    public final FManageActivity activity;

    public UnitOrderComparator(FManageActivity activity, int sortKind) {
        this.sortKind = sortKind;
        this.activity = activity;
    }

    @Override
    public final int compare(Object first, Object second) {
        JSONObject leftJson = (JSONObject) first;
        JSONObject rightJson = (JSONObject) second;
        switch (sortKind) {
            case 0:
                return activity.comparePropertyThenHouse(leftJson, rightJson);
            case 1:
                return activity.compareUnitTenants(leftJson, rightJson);
            case 2:
                // Overdue entries first
                int compare = Boolean.compare(rightJson.optBoolean("overdue"), leftJson.optBoolean("overdue"));
                return compare == 0 ? activity.compareUnitTenants(leftJson, rightJson) : compare;
            case 3:
                return activity.compareUnitTenants(leftJson, rightJson);
            default:
                return activity.compareUnitTenants(leftJson, rightJson);
        }
    }
}
