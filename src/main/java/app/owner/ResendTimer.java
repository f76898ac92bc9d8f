/*
 * Self-rescheduling countdown that labels a resend button with the seconds left until deadline, an
 * elapsedRealtime value, and enables the button only at zero.
 */
package app.owner;

import android.os.Handler;
import android.os.SystemClock;
import android.widget.Button;

import com.evverio.owner.FManageActivity;

public final class ResendTimer implements Runnable {

    public final FManageActivity activity;

    public final Button button;

    public final long deadline;

    public final Handler handler;

    public ResendTimer(FManageActivity activity, Button button, long deadline, Handler handler) {
        this.activity = activity;
        this.button = button;
        this.deadline = deadline;
        this.handler = handler;
    }

    @Override
    public final void run() {
        if (!activity.isDestroyed() && button.isAttachedToWindow()) {
            // Adding 999 before dividing rounds up, so 1,500 ms left shows 2s and 1 ms shows 1s; a
            // deadline already passed clamps to 0.
            long remaining = Math.max(0, (deadline - SystemClock.elapsedRealtime() + 999) / 1000);
            button.setText(remaining > 0
                    ? "Resend code in " + remaining + "s"
                    : "Resend activation code");
            button.setEnabled(remaining == 0);
            // Reposts itself every second while time remains. It stops once the activity is
            // destroyed or the button is detached, leaving the last label in place.
            if (remaining > 0) {
                handler.postDelayed(this, 1000);
            }
        }
    }

}
