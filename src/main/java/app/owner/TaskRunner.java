/*
 * Runnable whose kind picks one of three UI jobs on the activity. The view and four loosely typed
 * slots hold different things for each kind and are cast on every run, so callers must pass the
 * types each kind expects. Kind 0 redraws a tenant list from JSON records filtered by a search box
 * and a check box. Kind 1 starts a one-shot status request for a lease from a dialog. Any other
 * kind restyles the owner/tenant sign-in chooser.
 */
package app.owner;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evverio.owner.FManageActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public final class TaskRunner implements Runnable {

    public final int kind;

    public final FManageActivity activity;

    public final KeyEvent.Callback view;

    public final Object first;

    public final Object second;

    public final Object third;

    public final Object fourth;

    public TaskRunner(FManageActivity activity, KeyEvent.Callback view, Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 expects first as the search EditText, second as the record list, third as a
            // CheckBox, fourth as the tab name and view as the target LinearLayout.
            case 0: {
                EditText search = (EditText) first;
                ArrayList<JSONObject> records = (ArrayList<JSONObject>) second;
                CompoundButton includeArchived = (CheckBox) third;
                String tab = (String) fourth;
                LinearLayout list = (LinearLayout) view;
                list.removeAllViews();
                // contentLayout is pointed at this list while the tenants are added and restored
                // in finally, even if rendering throws.
                LinearLayout previousContent = activity.contentLayout;
                activity.contentLayout = list;
                try {
                    String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
                    int visible = 0;
                    Iterator<JSONObject> iterator = records.iterator();
                    while (iterator.hasNext()) {
                        JSONObject tenant = iterator.next();
                        // Archived tenants are shown only while the check box is ticked.
                        if (FManageActivity.isArchived(tenant) && !includeArchived.isChecked()) {
                            continue;
                        }
                        // An empty query matches every record, because contains("") is always
                        // true.
                        boolean matchesName = tenant.optString("tenant_name").toLowerCase(Locale.ROOT).contains(query);
                        boolean matchesPhone = tenant.optString("phone")
                                .toLowerCase(Locale.ROOT)
                                .contains(query);
                        // A query made only of digits, spaces, plus signs, brackets and dashes is
                        // also compared digit for digit. For example, "(071) 2-34" reduces to
                        // "071234", which matches a stored "0712345678". The length test stops
                        // "()" from reducing to an empty string that every phone would contain.
                        boolean matchesDigits = query.matches("[+0-9 ()-]+")
                                && query.replaceAll("[^0-9]", "").length() > 0
                                && tenant.optString("phone")
                                .replaceAll("[^0-9]", "")
                                .contains(query.replaceAll("[^0-9]", ""));
                        if (!matchesName && !matchesPhone && !matchesDigits) {
                            continue;
                        }
                        activity.addTenantDetails(tenant);
                        visible++;
                    }
                    // The count line is added first and uses the singular only for exactly one.
                    list.addView(activity.newTextView(
                            visible + (visible == 1 ? " tenant" : " tenants"),
                            14,
                            FManageActivity.mutedColor,
                            false));
                    // The empty message checks the search first and then the tab name; tab must be
                    // non-null because equals is called on it.
                    if (visible == 0) {
                        String emptyMessage;
                        if (!query.isEmpty()) {
                            emptyMessage = "No match. Check the name or phone number.";
                        } else if (tab.equals("unpaid")) {
                            emptyMessage = "All rent is paid for this month.";
                        } else if (tab.equals("history")) {
                            emptyMessage = "No past tenancies yet.";
                        } else {
                            emptyMessage = "No tenants for this month.";
                        }
                        list.addView(activity.newTextView(
                                emptyMessage,
                                17,
                                activity.accentColor,
                                true));
                    }
                } finally {
                    activity.contentLayout = previousContent;
                }
                return;
            }
            // Kind 1 expects first as a one-element boolean latch, second as the lease JSON, third
            // as an int[] and fourth as a Runnable[], all of which are handed on to
            // ResponseCallback.
            case 1: {
                AlertDialog dialog = (AlertDialog) view;
                // Skips when the dialog is closed, the activity is destroyed, the latch is already
                // set or the activity is busy. Setting the latch and disabling the positive button
                // before enqueueing stops repeated triggers from sending a second request.
                if (!dialog.isShowing() || activity.isDestroyed() || ((boolean[]) first)[0] || activity.busy) {
                    return;
                }
                ((boolean[]) first)[0] = true;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                RequestBuilder api = activity.api;
                JSONObject lease = (JSONObject) second;
                // The lease id is appended as is; a missing id gives an empty string and a path
                // ending in /gateway/status/.
                api.enqueue("GET",
                        "/gateway/status/" + lease.optString("id"),
                        null,
                        null,
                        new ResponseCallback(activity, (boolean[]) first, dialog, lease, (int[]) third, (Runnable[]) fourth, 0));
                return;
            }
            // For any other kind, view and first are the owner and tenant chips, second is the
            // sign-in button, third a hint and fourth a message that gets cleared. The chips are
            // styled from tenantMode so that exactly one is marked.
            default: {
                activity.styleChip((Button) view, "House owner", !activity.tenantMode);
                activity.styleChip((Button) first, "Tenant", activity.tenantMode);
                ((Button) second).setText(activity.tenantMode ? "Sign in as tenant" : "Sign in as house owner");
                ((TextView) third).setText(activity.tenantMode
                        ? "Tenant selected · Use the login your house owner gave you."
                        : "House owner selected · Manage houses, tenants and rent.");
                ((TextView) fourth).setText("");
                return;
            }
        }
    }

}
