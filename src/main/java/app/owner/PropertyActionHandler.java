/*
 * Serves two unrelated roles, chosen by constructor, and the three Object fields change meaning
 * with each. Built from hostel, house and lease records, it is a click listener that shows a popup
 * of actions. Each menu item runs an ActivityTask with its own code. Built from a text field, an
 * action dialog and a string, it is the callback for a request that returns an SMS challenge. It
 * unlocks the dialog, then either shows the error or opens the code-entry form.
 */
package app.owner;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.evverio.owner.FManageActivity;

import org.json.JSONObject;

public final class PropertyActionHandler implements ViewClickListener, ResultCallback {
    public final FManageActivity activity;
    public final Object input;
    public final Object target;
    public final Object extra;
    /**
     * In the listener role, true limits the menu to restoring the hostel. In the callback role, it
     * is passed through to the code-entry form.
     */
    public final boolean isHostel;

    public PropertyActionHandler(FManageActivity activity, EditText input, ActionDialog target, String extra, boolean isTenant) {
        this.activity = activity;
        this.input = input;
        this.target = target;
        this.extra = extra;
        this.isHostel = isTenant;
    }

    public PropertyActionHandler(FManageActivity activity, boolean isHostel, JSONObject hostel, JSONObject house, JSONObject lease) {
        this.activity = activity;
        this.isHostel = isHostel;
        this.input = hostel;
        this.target = house;
        this.extra = lease;
    }

    @Override
    public void onClick(final View v) {
        final FManageActivity activity = this.activity;
        PopupMenu popupMenu = new PopupMenu(activity, v);
        if (isHostel) {
            activity.addMenuItem(popupMenu, "Restore hostel", false, new ActivityTask(activity, (JSONObject) input, 22));
        } else {
            JSONObject house = (JSONObject) target;
            // An archived house offers only restore. An active one offers edit and remove, plus
            // payment and statement entries when a lease is given.
            if (FManageActivity.isArchived(house)) {
                activity.addMenuItem(popupMenu, "Restore house", false, new ActivityTask(activity, house, 23));
            } else {
                activity.addMenuItem(popupMenu, "Edit house", false, new ActivityTask(activity, house, 24));
                activity.addMenuItem(popupMenu, "Remove house", true, new ActivityTask(activity, house, 25));
                JSONObject lease = (JSONObject) extra;
                if (lease != null) {
                    activity.addMenuItem(popupMenu, "Record payment", false, new ActivityTask(activity, lease, 26));
                    activity.addMenuItem(popupMenu, "Tenant statement", false, new ActivityTask(activity, lease, 27));
                }
            }
        }
        popupMenu.show();
    }

    @Override
    public void onResult(JSONObject response, ApiException error) {
        final FManageActivity activity = this.activity;
        // A response that arrives after the activity is destroyed is ignored, so no dead views are
        // touched.
        if (activity.isDestroyed()) return;
        // Everything disabled while the request ran is re-enabled before the outcome is shown, on
        // success and failure alike.
        activity.busy = false;
        ((EditText) input).setEnabled(true);
        ActionDialog action = (ActionDialog) target;
        action.submitButton.setEnabled(true);
        AlertDialog dialog = action.dialog;
        dialog.setCancelable(true);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
        if (error != null) {
            action.messageView.setText(error.getMessage());
        } else {
            dialog.dismiss();
            // The challenge id from the response travels with the extra string into the code-entry
            // form.
            String challengeId = response.optString("challenge_id");
            activity.showFormDialog("Enter your SMS code", new DialogConsumer(activity, (String) extra, isHostel, challengeId));
        }
    }
}
