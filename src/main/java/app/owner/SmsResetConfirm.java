/*
 * Checks the SMS password-reset form when run, then submits the confirmation through the owning
 * ActionDialog. It posts to the tenant or owner confirm path, according to isTenant. The phone and
 * challengeId, fixed at construction, are sent with the typed code and the new password.
 */
package app.owner;

import android.widget.EditText;

import com.evverio.owner.FManageActivity;

public final class SmsResetConfirm implements Runnable {

    public final FManageActivity activity;
    public final EditText passwordInput;
    public final EditText codeInput;
    public final ActionDialog dialog;
    public final EditText confirmInput;
    public final boolean isTenant;
    public final String phone;
    public final String challengeId;

    public SmsResetConfirm(FManageActivity activity, EditText passwordInput,
            EditText codeInput, ActionDialog dialog,
            EditText confirmInput, boolean isTenant,
            String phone, String challengeId) {
        this.activity = activity;
        this.passwordInput = passwordInput;
        this.codeInput = codeInput;
        this.dialog = dialog;
        this.confirmInput = confirmInput;
        this.isTenant = isTenant;
        this.phone = phone;
        this.challengeId = challengeId;
    }

    @Override
    public final void run() {
        String password = this.passwordInput.getText().toString();
        // After trimming, the code must be exactly six ASCII digits: " 123456 " passes and "12345"
        // fails.
        boolean codeValid = codeInput.getText().toString().trim().matches("[0-9]{6}");
        // Checks run in order and only the first failure's message is shown. Nothing is submitted
        // until all three pass.
        if (!codeValid) {
            dialog.messageView.setText("Enter the six numbers from your SMS.");
        } else if (password.length() < 8 || password.length() > 128) {
            dialog.messageView.setText("Use 8\u2013128 characters for the new password.");
        } else if (!password.equals(this.confirmInput.getText().toString())) {
            dialog.messageView.setText("The new passwords do not match.");
        } else {
            String path = this.isTenant ? "/auth/tenant/sms-reset/confirm"
                    : "/auth/owner/sms-reset/confirm";
            Object[] values = new Object[8];
            values[0] = "phone";
            values[1] = this.phone;
            values[2] = "challenge_id";
            values[3] = this.challengeId;
            values[4] = "code";
            values[5] = NullChecks.trimmedText(codeInput);
            values[6] = "new_password";
            values[7] = password;
            dialog.submitRequest("POST", path, FManageActivity.jsonOf(values));
        }
    }
}
