/*
 * Handles the End now button of the end-tenancy confirmation by posting to /leases/{id}/end, with
 * immediate set to true in the body. The request goes through the ActionDialog held in the field,
 * not the alert passed to onClick.
 */
package app.owner;

import android.content.DialogInterface;

import com.evverio.owner.FManageActivity;

import org.json.JSONObject;

public final class EndTenancyClickListener implements DialogInterface.OnClickListener {
	public final FManageActivity activity;
	public final ActionDialog dialog;
	public final JSONObject data;

	public EndTenancyClickListener(FManageActivity activity, ActionDialog dialog, JSONObject data) {
		this.activity = activity;
		this.dialog = dialog;
		this.data = data;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String path = "/leases/" + this.data.optString("id") + "/end";
		JSONObject json = FManageActivity.jsonOf("immediate", Boolean.TRUE);
		this.dialog.submitRequest("POST", path, json);
	}
}
