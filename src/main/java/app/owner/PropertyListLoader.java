/*
 * Runs one of two jobs on the owner screen. Mode 0 saves the chosen property kind to the owner
 * profile. Mode 1 rebuilds the house list into a given layout from the activity's cached
 * properties and units, applying the search text and the Vacant/Occupied/Removed/All filter.
 * Rendering borrows the activity's contentLayout slot, so any helper that adds views puts them
 * into the target layout; the original layout is put back afterwards.
 */
package app.owner;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evverio.owner.FManageActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class PropertyListLoader implements Runnable {

    public final int mode;
    public final FManageActivity activity;
    public final Object source;
    public final TextView view;
    public final Spinner spinner;

    public PropertyListLoader(FManageActivity activity, List source,
            Spinner spinner, TextView view) {
        this.mode = 0;
        this.activity = activity;
        this.source = source;
        this.spinner = spinner;
        this.view = view;
    }

    public PropertyListLoader(FManageActivity activity, LinearLayout source,
            EditText view, Spinner spinner) {
        this.mode = 1;
        this.activity = activity;
        this.source = source;
        this.view = view;
        this.spinner = spinner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                FManageActivity activity = this.activity;
                // Busy is set before the request is queued, so repeated taps send only one PATCH.
                // The view is handed to ApiCallback along with the response.
                if (!activity.busy) {
                    activity.busy = true;
                    RequestBuilder api = activity.api;
                    Object[] values = new Object[2];
                    values[0] = "property_kind";
                    // The spinner position indexes the kind list, so the two must have the same
                    // order.
                    values[1] = ((List) source).get(spinner.getSelectedItemPosition());
                    api.enqueue("PATCH", "/owner/profile", FManageActivity.jsonOf(values), null,
                            new ApiCallback(activity, view, 1));
                }
                break;
            }
            default: {
                // Rebuilds the property list into the given layout, applying the search text and filter.
                EditText queryInput = (EditText) view;
                FManageActivity activity = this.activity;
                LinearLayout layout = (LinearLayout) source;
                layout.removeAllViews();
                LinearLayout previous = activity.contentLayout;
                activity.contentLayout = layout;
                try {
                    activity.houseQuery = queryInput.getText().toString().trim();
                    activity.houseFilter = spinner.getSelectedItem().toString();
                    int houses = 0;
                    int textColor = FManageActivity.mutedColor;
                    for (JSONObject property : activity.listOf("properties")) {
                        boolean archived = FManageActivity.isArchived(property);
                        // Archived properties appear only under the "Removed" filter.
                        if (archived && !activity.houseFilter.equals("Removed")) {
                            continue;
                        }
                        ArrayList<JSONObject> units = new ArrayList<>();
                        for (JSONObject unit : activity.listOf("units")) {
                            if (unit.optString("property_id").equals(property.optString("id"))) {
                                // A unit counts as removed if it is archived itself or its
                                // property is.
                                boolean removed = FManageActivity.isArchived(unit) || archived;
                                boolean occupied = activity.findActiveLease(unit) != null;
                                // Under "Removed" only removed units pass; every other filter
                                // drops them. "Vacant" also requires no active lease, and
                                // "Occupied" requires one.
                                if ((activity.houseFilter.equals("Removed") ? removed : !removed)
                                        && (!activity.houseFilter.equals("Vacant") || !occupied)
                                        && (!activity.houseFilter.equals("Occupied") || occupied)) {
                                    String searchText = property.optString("name") + " house "
                                            + unit.optString("label");
                                    Locale locale = Locale.ROOT;
                                    // The search is case-insensitive and matches on "<property
                                    // name> house <label>". An empty query matches every unit.
                                    if (searchText.toLowerCase(locale).contains(
                                            activity.houseQuery.toLowerCase(locale))) {
                                        units.add(unit);
                                    }
                                }
                            }
                        }
                        // A property gets a card if it has matching units, if it is archived under
                        // "Removed", or if the filter is "All" with no query. So an empty property
                        // still shows in the unfiltered view but not under "Vacant".
                        if (!units.isEmpty() || activity.houseFilter.equals("Removed") && archived
                                || activity.houseFilter.equals("All") && activity.houseQuery.isEmpty()) {
                            // A card with no matching units under a search survives only if the
                            // property name itself contains the query.
                            if (units.isEmpty() && !activity.houseQuery.isEmpty()) {
                                String name = property.optString("name");
                                Locale locale = Locale.ROOT;
                                if (!name.toLowerCase(locale).contains(activity.houseQuery.toLowerCase(locale))) {
                                    continue;
                                }
                            }
                            ViewGroup card = activity.addCard();
                            LinearLayout header = new LinearLayout(activity);
                            header.addView(activity.newTextView(property.optString("name"), 21,
                                    activity.accentColor, true),
                                    new LinearLayout.LayoutParams(0, -2, 1f));
                            activity.addMoreButton(header, new ActionMenuListener(activity, archived, property));
                            card.addView(header);
                            card.addView(activity.newTextView(property.optString("address"), 14, textColor, false));
                            for (JSONObject unit : units) {
                                JSONObject lease = activity.findActiveLease(unit);
                                LinearLayout row = new LinearLayout(activity);
                                ViewGroup column = activity.newColumn();
                                String title = "HOUSE " + unit.optString("label");
                                int accentColor = activity.accentColor;
                                // houses counts only the unit rows drawn, not the property cards.
                                houses++;
                                column.addView(activity.newTextView(title, 17, accentColor, true));
                                if (!unit.isNull("house_type")) {
                                    column.addView(activity.newTextView(unit.optString("house_type")
                                            .replace("_", " "), 14, textColor, false));
                                }
                                column.addView(activity.newTextView(!FManageActivity.isArchived(unit) && !archived
                                        ? lease == null ? "Vacant" : "Occupied by " + lease.optString("tenant_name")
                                        : "Removed",
                                        14, lease == null ? Color.rgb(128, 0, 32) : textColor, false));
                                row.addView(column, new LinearLayout.LayoutParams(0, -2, 1f));
                                activity.addMoreButton(row,
                                        new PropertyActionHandler(activity, archived, property, unit, lease));
                                card.addView(row);
                            }
                        }
                    }
                    activity.contentLayout.addView(activity.newTextView(houses + " houses", 14, textColor, false));
                    // "No matches" appears only when no unit was drawn and the count line just
                    // added is the layout's only child.
                    if (houses == 0 && layout.getChildCount() == 1) {
                        activity.contentLayout.addView(activity.newTextView("No matches", 16, textColor, false));
                    }
                    // Returning inside the try still runs the finally, which puts back the
                    // original content layout.
                    return;
                } finally {
                    activity.contentLayout = previous;
                }
            }
        }
    }
}
