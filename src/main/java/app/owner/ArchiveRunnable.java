/*
 * Posts an archive or restore request with an empty body for one record through the dialog,
 * building the path from a segment, the record id and the action. For example, segment "houses",
 * id "12" and restore true give /houses/12/restore.
 */
package app.owner;

import com.evverio.owner.FManageActivity;

import org.json.JSONObject;

public final class ArchiveRunnable implements Runnable {
	public final FManageActivity activity;
	public final ActionDialog dialog;
	public final JSONObject data;
	public final boolean restore;
	public final String pathSegment;

	public ArchiveRunnable(FManageActivity activity, ActionDialog dialog, String endpoint, JSONObject data, boolean restore) {
		super();
		this.activity = activity;
		this.dialog = dialog;
		this.pathSegment = endpoint;
		this.data = data;
		this.restore = restore;
	}

	@Override
	public final void run() {
		String action = restore ? "restore" : "archive";
		String id = data.optString("id");
		String path = "/" + pathSegment + "/" + id + "/" + action;
		JSONObject json = FManageActivity.jsonOf();
		dialog.submitRequest("POST", path, json);
	}
}
