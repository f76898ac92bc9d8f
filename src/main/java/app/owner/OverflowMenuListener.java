/*
 * Handles the owner overflow menu by item id: changing the password, signing out, loading gateway
 * requests, property setup and rent reminders. While the activity is busy every tap is swallowed
 * by returning true, so no second request or dialog starts over one that is still running.
 */
package app.owner;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.evverio.owner.FManageActivity;

public final class OverflowMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final FManageActivity activity;

    public OverflowMenuListener(FManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        FManageActivity activity = this.activity;
        if (!activity.busy) {
            switch (item.getItemId()) {
                case 2:
                    activity.showFormDialog("Change my password", new DialogBuilder(activity, 1));
                    return true;
                case 3:
                    activity.signOut();
                    return true;
                case 4:
                    if (!activity.busy) {
                        // Busy is set before the GET is queued, so a second tap is ignored until
                        // the request finishes. ResponseHandler receives the response.
                        activity.busy = true;
                        activity.api.enqueue("GET", "/gateway/requests", null, null,
                                new ResponseHandler(activity, 0));
                        return true;
                    }
                    break;
                case 8:
                    activity.showCategoryPicker();
                    return true;
                case 9:
                    activity.showFormDialog("Rent reminders", new DialogBuilder(activity, 0));
                    return true;
                default:
                    // Unknown ids return false so the menu can deliver them elsewhere. This
                    // happens only when not busy.
                    return false;
            }
        }
        return true;
    }
}
