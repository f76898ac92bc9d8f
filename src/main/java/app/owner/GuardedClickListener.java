/*
 * Runs the stored action when the view is tapped, but only while the activity is not busy. Taps
 * during a pending operation are dropped, not queued. Both mode values follow identical paths.
 */
package app.owner;

import android.view.View;

import com.evverio.owner.FManageActivity;

public final class GuardedClickListener implements View.OnClickListener {
    public final int mode;
    public final FManageActivity activity;
    public final Runnable action;

    public GuardedClickListener(FManageActivity activity, Runnable action, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        Runnable runnable;
        switch (mode) {
            case 0: {
                FManageActivity activity = this.activity;
                if (!activity.busy) {
                    runnable = this.action;
                    runnable.run();
                }
                break;
            }
            default: {
                FManageActivity activity = this.activity;
                if (!activity.busy) {
                    runnable = this.action;
                    runnable.run();
                }
                break;
            }
        }
    }
}
