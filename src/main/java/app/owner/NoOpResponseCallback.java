/*
 * A response callback that ignores both the result and any error, for requests whose outcome needs
 * no handling. As the HTTP client's event listener factory it hands each call the EventListener
 * stored as its request's tag, or EventListener.NONE.
 */
package app.owner;

import okhttp3.Call;
import okhttp3.EventListener;

import org.json.JSONObject;

public final class NoOpResponseCallback implements ResultCallback, EventListener.Factory {
	public final int mode;

	public NoOpResponseCallback(int type) {
		super();
		this.mode = type;
	}

	@Override
	public void onResult(JSONObject json, ApiException error) {
	}

	@Override
	public EventListener create(Call call) {
		EventListener listener = call.request().tag(EventListener.class);
		return listener != null ? listener : EventListener.NONE;
	}
}
