/*
 * Handles two kinds of server response, chosen by mode. Mode 0 polls a payment's status and
 * updates an open AlertDialog until the status is final. Other modes finish a registration-code
 * request by recording the challenge and starting a 60-second resend cooldown. The Object fields
 * are cast differently in each mode, so the constructor arguments must match the mode used.
 */
package app.owner;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.evverio.owner.FManageActivity;

import java.io.Serializable;

import org.json.JSONObject;

public final class ResponseCallback implements ResultCallback {
	public final FManageActivity activity;
	public final Object control;
	public final KeyEvent.Callback display;
	public final Object challengeIds;
	public final Object attemptCounter;
	public final Serializable pollTask;
	public final int mode;

	public ResponseCallback(FManageActivity activity, Object control, KeyEvent.Callback display, Object challengeIds,
			Object attemptCounter, Serializable pollTask, int code) {
		this.mode = code;
		this.activity = activity;
		this.control = control;
		this.display = display;
		this.challengeIds = challengeIds;
		this.attemptCounter = attemptCounter;
		this.pollTask = pollTask;
	}

	@Override
	public final void onResult(JSONObject response, ApiException error) {
		switch (this.mode) {
			case 0: {
				FManageActivity activity = this.activity;
				((boolean[]) control)[0] = false;
				if (!activity.isDestroyed()) {
					AlertDialog dlg = (AlertDialog) display;
					if (dlg.isShowing()) {
						dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						if (error != null) {
							dlg.setMessage(error.getMessage() + " Check status before paying again.");
						} else {
							dlg.setMessage(FManageActivity.paymentStatusMessage(response));
							String status = response.optString("status");
							boolean paid = status.equals("paid");
							Handler handler = activity.mainHandler;
							if (!paid && !status.equals("failed") && !status.equals("review")) {
								// still pending: poll again, at most 8 times
								if (++((int[]) attemptCounter)[0] < 8) {
									handler.postDelayed(((Runnable[]) pollTask)[0], 15000L);
								}
							} else {
								// A final status removes every pending callback on the activity's
								// main handler, not only the queued poll.
								handler.removeCallbacksAndMessages(null);
								dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
								if (activity.tenantMode && !status.equals("review")) {
									activity.clearPendingIfMatches(((JSONObject) challengeIds).optString("id"));
								}
								if (status.equals("paid")) {
									activity.loadAccount();
								}
							}
						}
					}
				}
				return;
			}
			default: {
				FManageActivity activity = this.activity;
				if (!activity.isDestroyed()) {
					activity.busy = false;
					Button button = (Button) control;
					TextView view = (TextView) display;
					if (error != null) {
						button.setEnabled(true);
						view.setText(error.getMessage());
					} else {
						String challengeId = response.optString("challenge_id");
						((String[]) challengeIds)[0] = challengeId;
						((String[]) attemptCounter)[0] = (String) pollTask;
						view.setText("Enter the 6-digit code sent by SMS. It expires in 5 minutes.");
						// The button stays disabled here; ResendTimer receives an elapsed-realtime
						// deadline 60000 ms ahead, which changes to the wall clock do not affect.
						long cooldownUntil = SystemClock.elapsedRealtime() + 60000L;
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new ResendTimer(activity, button, cooldownUntil, handler));
					}
				}
				return;
			}
		}
	}
}
