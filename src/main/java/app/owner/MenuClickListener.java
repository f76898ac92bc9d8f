/*
 * Runs a menu item's action only when the activity is not busy.
 */
package app.owner;

import android.view.MenuItem;

import com.evverio.owner.FManageActivity;

public final class MenuClickListener implements MenuItem.OnMenuItemClickListener {
    public final FManageActivity activity;
    public final Runnable action;

    public MenuClickListener(FManageActivity activity, Runnable action) {
        this.activity = activity; this.action = action;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (!activity.busy) {
            action.run();
        }
        // Returns true even when the action is skipped, so the click always counts as handled.
        return true;
    }
}
