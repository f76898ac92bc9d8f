/*
 * Finishes a sign-in or sign-up. On success it stores the returned access token and account
 * details on the activity, saves them to prefs and reloads the account. On failure it shows the
 * server's message and re-enables the form.
 */
package app.owner;

import android.widget.Button;
import android.widget.TextView;

import com.evverio.owner.FManageActivity;

import org.json.JSONObject;

public final class LoginResponseCallback implements ResultCallback {
	public final FManageActivity activity;
	public final Button button;
	public final TextView messageView;

	public LoginResponseCallback(FManageActivity activity, Button button, TextView messageView) {
		this.activity = activity;
		this.button = button;
		this.messageView = messageView;
	}

	@Override
	public final void onResult(JSONObject response, ApiException error) {
		FManageActivity activity = this.activity;
		if (activity.isDestroyed()) {
			return;
		}
		activity.busy = false;
		button.setEnabled(true);
		TextView messageView = this.messageView;
		if (error != null) {
			messageView.setText(error.getMessage());
			return;
		}
		try {
			String ownerId = response.getJSONObject("owner").getString("id");
			// A pending payment blocks switching to a different owner id, and the previous session
			// is left as it was so that payment can still be confirmed.
			if (!activity.pendingPayment.isEmpty() && !ownerId.equals(activity.ownerId)) {
				messageView.setText("A pending payment belongs to the previous account. Sign in to that account to confirm it first.");
				return;
			}
			activity.data = new JSONObject();
			activity.summary = new JSONObject();
			activity.api.tags = response.getString("access_token");
			activity.ownerId = ownerId;
			boolean tenant = activity.tenantMode = response.optString("role").equals("tenant");
			activity.tab = "Overview";
			activity.prefs.putSecret("role", tenant ? "tenant" : "owner");
			activity.ownerName = response.getJSONObject("owner").getString("name");
			activity.prefs.putSecret("token", (String) activity.api.tags);
			activity.prefs.putSecret("server", activity.api.method);
			activity.prefs.putSecret("owner", activity.ownerName);
			activity.prefs.putSecret("owner_id", activity.ownerId);
		} catch (Exception e) {
			activity.api.tags = "";
			messageView.setText("Could not save your session securely. Please retry.");
			return;
		}
		activity.loadAccount();
	}
}
