/*
 * Handles a click by setting the activity's tenantMode flag from mode and then running the shared
 * TaskRunner. Clicks are ignored while the activity is busy, so no second action starts over a
 * request that is still running.
 */
package app.owner;

import android.view.View;

import com.evverio.owner.FManageActivity;

public final class FlagClickListener implements View.OnClickListener {

    public final int mode;
    public final FManageActivity activity;
    public final TaskRunner action;

    public FlagClickListener(FManageActivity activity, TaskRunner action, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            // Mode 0 selects owner mode. Every other mode value selects tenant mode.
            case 0:
                if (!activity.busy) {
                    activity.tenantMode = false;
                    action.run();
                }
                break;
            default:
                if (!activity.busy) {
                    activity.tenantMode = true;
                    action.run();
                }
                return;
        }
    }
}
