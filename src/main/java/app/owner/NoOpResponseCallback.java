/*
 * A response callback that ignores both the result and any error, for requests whose outcome needs
 * no handling.
 */
package app.owner;

import com.evverio.owner.FManageActivity;

import org.json.JSONObject;

public final class NoOpResponseCallback implements ResponseCallback2 {
	public final int mode;

	public NoOpResponseCallback(int type) {
		super();
		this.mode = type;
	}

	@Override
	public void onResult(JSONObject json, ApiException error) {
		int muted = FManageActivity.mutedColor;
	}
}
