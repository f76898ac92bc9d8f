/*
 * Two unrelated helpers share this Runnable. Mode 0 reports a failed statement PDF by re-enabling
 * the alert's button and showing a message. Any other mode runs a wrapped action and turns any
 * exception it throws into a form validation message.
 */
package app.owner;

import android.app.AlertDialog;

import com.evverio.owner.FManageActivity;

public final class ErrorRunnable implements Runnable {
	public final Object first;
	public final Object second;
	public final int mode;

	public ErrorRunnable(Object first, Object second, int mode) {
		this.mode = mode;
		this.first = first;
		this.second = second;
	}

	@Override
	public final void run() {
		switch (this.mode) {
			case 0: {
				FManageActivity activity = (FManageActivity) first;
				// All UI work is skipped once the activity is destroyed, because the alert and the
				// messages belong to it.
				if (!activity.isDestroyed()) {
					((AlertDialog) second).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					activity.showMessage("Could not create the statement PDF. Try again.");
				}
				return;
			}
			default: {
				Runnable runnable = (Runnable) second;
				ActionDialog dialog = (ActionDialog) first;
				try {
					runnable.run();
				} catch (Exception e) {
					dialog.messageView.setText("Check the details. Amounts can have up to two decimal places.");
				}
				return;
			}
		}
	}
}
