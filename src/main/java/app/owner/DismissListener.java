/*
 * Cleans up when a dialog closes. Kind 0 drops everything queued on the activity's main handler,
 * and any other kind cancels a ResendCodeTimer.
 */
package app.owner;

import android.content.DialogInterface;

import com.evverio.owner.FManageActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissListener(int kind, Object target) { this.kind = kind; this.target = target; }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (kind) {
            case 0: { final FManageActivity activity = (FManageActivity) target;
                // The null token removes every pending callback and message on this handler, not
                // only the ones the dialog posted.
                activity.mainHandler.removeCallbacksAndMessages(null);
                return;
            }
            default: { final ResendCodeTimer timer = (ResendCodeTimer) target;
                timer.cancel();
                return;
            }
        }
    }
}
