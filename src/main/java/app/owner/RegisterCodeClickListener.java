/*
 * Requests a registration activation code for the phone number typed in the sign-up form. The
 * shared challengeIds and challengePhones arrays are passed to ResponseCallback in mode 1. On
 * success it fills them, so LoginClickListener can later check that the code belongs to this
 * phone.
 */
package app.owner;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evverio.owner.FManageActivity;

public final class RegisterCodeClickListener implements View.OnClickListener {
	public final FManageActivity activity;
	public final Button submitButton;
	public final String[] challengePhones;
	public final String[] challengeIds;
	public final EditText phoneField;
	public final TextView messageView;

	public RegisterCodeClickListener(FManageActivity activity, EditText phoneField, TextView messageView,
			Button submitButton, String[] challengeIds, String[] challengePhones) {
		super();
		this.activity = activity;
		this.phoneField = phoneField;
		this.messageView = messageView;
		this.submitButton = submitButton;
		this.challengeIds = challengeIds;
		this.challengePhones = challengePhones;
	}

	@Override
	public final void onClick(View view) {
		FManageActivity activity = this.activity;
		// Taps are ignored while another request is running, because busy is a flag shared with
		// the other auth actions.
		if (activity.busy) {
			return;
		}
		String phone = NullChecks.trimmedText(this.phoneField);
		TextView textView = this.messageView;
		if (phone.isEmpty()) {
			textView.setText("Enter your phone number first.");
			return;
		}
		activity.api.method = "https://api.rentals.example/api/index.php";
		Button button = this.submitButton;
		// The button and the busy flag are locked before the request is queued; ResponseCallback
		// clears busy, and it re-enables the button only on error.
		button.setEnabled(false);
		activity.busy = true;
		activity.api.enqueue("POST", "/auth/register/request-code", FManageActivity.jsonOf("phone", phone), null,
				new ResponseCallback(activity, button, textView, this.challengeIds, this.challengePhones, phone, 1));
	}
}
