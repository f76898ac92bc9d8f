/*
 * Counts down sixty seconds in one-second ticks, updating the label of a resend button inside an
 * ActionDialog and re-enabling the button when the time runs out.
 */
package app.owner;

import android.os.CountDownTimer;
import android.widget.Button;

import com.evverio.owner.FManageActivity;

public final class ResendCodeTimer extends CountDownTimer {
    public final FManageActivity activity;
    public final ActionDialog holder;
    public final Button button;

    public ResendCodeTimer(FManageActivity activity, ActionDialog actionDialog, Button button) {
        super(60000L, 1000L);
        this.activity = activity;
        this.holder = actionDialog;
        this.button = button;
    }

    @Override
    public final void onFinish() {
        if (!this.activity.isDestroyed() && this.holder.dialog.isShowing()) {
            Button button = this.button;
            button.setText("Send another code");
            button.setEnabled(true);
        }
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Once the activity is destroyed or the dialog has closed, the timer cancels itself, so no
        // later tick or finish touches a dead view.
        if (!this.activity.isDestroyed() && this.holder.dialog.isShowing()) {
            // Seconds remaining, rounded up
            String label = "Send another code in " + ((millisUntilFinished + 999) / 1000) + "s";
            Button button = this.button;
            button.setText(label);
            return;
        }
        cancel();
    }
}
