/*
 * Checks the sign-in or sign-up form and posts it to the matching auth endpoint, and
 * LoginResponseCallback handles the reply. Sign-up also needs a code previously requested through
 * RegisterCodeClickListener, whose shared arrays hold the challenge id and the phone the code was
 * sent to. The activity's busy flag stops a second tap from sending another request while one is
 * pending.
 */
package app.owner;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evverio.owner.FManageActivity;

import org.json.JSONObject;

public final class LoginClickListener implements View.OnClickListener {
	public final FManageActivity activity;
	public final Button submitButton;
	public final String[] challengePhones;
	public final String[] challengeIds;
	public final EditText phoneField;
	public final EditText passwordField;
	public final EditText codeField;
	public final EditText nameField;
	public final TextView messageView;
	public final boolean isRegister;

	public LoginClickListener(FManageActivity activity, EditText phoneField, EditText passwordField,
			TextView messageView, boolean isRegister, String[] challengeIds, String[] challengePhones,
			EditText codeField, EditText nameField, Button submitButton) {
		super();
		this.activity = activity;
		this.phoneField = phoneField;
		this.passwordField = passwordField;
		this.messageView = messageView;
		this.isRegister = isRegister;
		this.challengeIds = challengeIds;
		this.challengePhones = challengePhones;
		this.codeField = codeField;
		this.nameField = nameField;
		this.submitButton = submitButton;
	}

	@Override
	public final void onClick(View view) {
		String[] challengeIds = this.challengeIds;
		String[] challengePhones = this.challengePhones;
		EditText codeField = this.codeField;
		EditText nameField = this.nameField;
		FManageActivity activity = this.activity;
		if (activity.busy) {
			return;
		}
		String server;
		// strip trailing slashes from the server address
		for (server = "https://api.rentals.example/api/index.php"; server.endsWith("/");
				server = server.substring(0, server.length() - 1)) {
		}
		boolean empty = server.isEmpty();
		TextView messageView = this.messageView;
		boolean isRegister = this.isRegister;
		if (!empty) {
			EditText phoneField = this.phoneField;
			if (!phoneField.getText().toString().trim().isEmpty()) {
				EditText passwordField = this.passwordField;
				// The password must be 8 to 128 characters inclusive; it is sent untrimmed, while
				// the phone is trimmed.
				if (passwordField.length() >= 8 && passwordField.length() <= 128) {
					activity.api.method = server;
					JSONObject json = FManageActivity.jsonOf("phone", NullChecks.trimmedText(phoneField), "password",
							passwordField.getText().toString());
					if (isRegister) {
						try {
							// Sign-up is refused unless a challenge id exists, the phone it was
							// requested for still equals the trimmed field, and the code is
							// exactly six digits. For example, a code requested for one number is
							// rejected if the field is then changed to another number.
							if (challengeIds[0].isEmpty()
									|| !challengePhones[0].equals(phoneField.getText().toString().trim())
									|| !FManageActivity.textOf(codeField).matches("[0-9]{6}")) {
								messageView.setText("Request and enter the activation code for this phone number first.");
								return;
							}
							json.put("activation_challenge", challengeIds[0]);
							json.put("activation_code", codeField.getText().toString().trim());
							json.put("name", FManageActivity.textOf(nameField));
						} catch (Exception e) {
						}
					}
					// Only a sign-in in tenant mode uses the tenant login endpoint; sign-up always
					// posts to /auth/register, whatever the mode.
					boolean tenantLogin = !isRegister && activity.tenantMode;
					activity.busy = true;
					Button button = this.submitButton;
					button.setEnabled(false);
					activity.api.enqueue("POST",
							isRegister ? "/auth/register" : tenantLogin ? "/auth/tenant/login" : "/auth/login", json,
							null, new LoginResponseCallback(activity, button, messageView));
					return;
				}
			}
		}
		// Reached when any check above fails, except the sign-up code check, which sets its own
		// message and returns early.
		messageView.setText(server.isEmpty() ? "Tap Server settings to set your server address."
				: isRegister ? "Enter your name, phone number and a password of at least 8 characters."
				: "Enter your phone number and password (minimum 8 characters).");
	}
}
