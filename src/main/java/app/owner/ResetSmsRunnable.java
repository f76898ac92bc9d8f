/*
 * Drives the SMS reset flow in two modes. Mode 0 reads the phone field, locks the dialog and
 * requests a reset code, leaving the reply to PropertyActionHandler. Mode 1 is the resend action:
 * it closes the current dialog and reopens the send-code form with the same phone filled in.
 */
package app.owner;

import android.app.AlertDialog;
import android.widget.EditText;

import com.evverio.owner.FManageActivity;

public final class ResetSmsRunnable implements Runnable {
	public final FManageActivity activity;
	/**
	 * Holds an EditText in mode 0 and the phone String in mode 1, and run casts it by mode.
	 */
	public final Object extra;
	public final ActionDialog dialog;
	public final boolean isTenant;
	public final int mode;

	public ResetSmsRunnable(FManageActivity activity, EditText phoneField, ActionDialog dialog, boolean isTenant) {
		this.mode = 0;
		this.activity = activity;
		this.extra = phoneField;
		this.dialog = dialog;
		this.isTenant = isTenant;
	}

	public ResetSmsRunnable(FManageActivity activity, ActionDialog dialog, String extra, boolean isTenant) {
		this.mode = 1;
		this.activity = activity;
		this.dialog = dialog;
		this.extra = extra;
		this.isTenant = isTenant;
	}

	@Override
	public final void run() {
		Object extra = this.extra;
		switch (this.mode) {
			case 0: {
				EditText phoneField = (EditText) extra;
				FManageActivity activity = this.activity;
				boolean isBlankPhone = phoneField.getText().toString().trim().isEmpty();
				ActionDialog dialog = this.dialog;
				if (isBlankPhone) {
					dialog.messageView.setText("Enter your registered phone number.");
				} else {
					String phone = phoneField.getText().toString().trim();
					// The field, the submit button, cancelling and the negative button are all
					// disabled before sending, so the phone cannot change and the dialog cannot
					// close while the request is pending.
					phoneField.setEnabled(false);
					activity.busy = true;
					dialog.submitButton.setEnabled(false);
					AlertDialog alertDialog = dialog.dialog;
					alertDialog.setCancelable(false);
					alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
					RequestBuilder api = activity.api;
					// isTenant true selects the tenant endpoint and false selects the owner one;
					// mode 1 uses the same flag to choose the form title.
					api.enqueue("POST", isTenant ? "/auth/tenant/sms-reset/request" : "/auth/owner/sms-reset/request",
							FManageActivity.jsonOf("phone", phone), null,
							new PropertyActionHandler(activity, phoneField, dialog, phone, isTenant));
				}
				return;
			}
			default: {
				FManageActivity activity = this.activity;
				// A resend is ignored while any request is in flight.
				if (!activity.busy) {
					this.dialog.dialog.dismiss();
					activity.showFormDialog(isTenant ? "Tenant: send reset code" : "House owner: send reset code",
							new ResetCodeConsumer(activity, (String) extra, isTenant));
				}
				return;
			}
		}
	}
}
