/*
 * Builds and shows a popup menu anchored to the tapped view. The entries depend on menuKind and on
 * whether the owner view or tenant mode is active. Each entry carries an ActivityTask bound to the
 * same JSON item, so picking an entry later runs that task number in ActivityTask.run. Kind 0
 * builds a receipt menu, kind 1 an invoice menu, and any other kind a hostel menu.
 */
package app.owner;

import android.view.View;
import android.widget.PopupMenu;

import com.evverio.owner.FManageActivity;

import org.json.JSONObject;

public final class ActionMenuListener implements ViewClickListener {
    public final int menuKind;
    public final FManageActivity activity;
    public final JSONObject json;
    public final boolean isOwnerView;

    public ActionMenuListener(FManageActivity activity, JSONObject json, boolean isOwnerView, int menuKind) {
        this.menuKind = menuKind;
        this.activity = activity;
        this.json = json;
        this.isOwnerView = isOwnerView;
    }

    public ActionMenuListener(FManageActivity activity, boolean isOwnerView, JSONObject json) {
        // Defaults menuKind to 2, which lands in the default branch and so builds the hostel menu.
        this(activity, json, isOwnerView, 2);
    }

    @Override
    public final void onClick(View view) {
        boolean isOwnerView = this.isOwnerView;
        JSONObject json = this.json;
        FManageActivity activity = this.activity;
        switch (menuKind) {
            case 0: {
                PopupMenu menu = new PopupMenu(activity, view);
                activity.addMenuItem(menu, "Share receipt PDF", false, new ActivityTask(activity, json, 17));
                // Correct payment (task 18) is offered only outside the owner view and outside
                // tenant mode, while sharing the receipt (task 17) is always offered.
                if (!isOwnerView && !activity.tenantMode) {
                    activity.addMenuItem(menu, "Correct payment", true, new ActivityTask(activity, json, 18));
                }
                menu.show();
                return;
            }
            case 1: {
                PopupMenu menu = new PopupMenu(activity, view);
                activity.addMenuItem(menu, "Share invoice PDF", false, new ActivityTask(activity, json, 19));
                // Record payment and the reminder SMS need both the owner view and no tenant mode,
                // so in every other case the menu holds only the share entry.
                if (!activity.tenantMode && isOwnerView) {
                    activity.addMenuItem(menu, "Record payment", false, new ActivityTask(activity, json, 20));
                    activity.addMenuItem(menu, "Send reminder SMS", false, new ActivityTask(activity, json, 21));
                }
                menu.show();
                return;
            }
            default: {
                PopupMenu menu = new PopupMenu(activity, view);
                // The owner view offers only restore, which is task 4. Otherwise add, edit and
                // delete map to tasks 5, 6 and 7.
                if (isOwnerView) {
                    activity.addMenuItem(menu, "Restore hostel", false, new ActivityTask(activity, json, 4));
                } else {
                    activity.addMenuItem(menu, "Add house", false, new ActivityTask(activity, json, 5));
                    activity.addMenuItem(menu, "Edit hostel", false, new ActivityTask(activity, json, 6));
                    activity.addMenuItem(menu, "Delete hostel", true, new ActivityTask(activity, json, 7));
                }
                menu.show();
                return;
            }
        }
    }
}
