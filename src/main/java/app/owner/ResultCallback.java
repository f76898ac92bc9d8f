/*
 * Receives a request outcome: the JSON body, or an ApiException.
 */
package app.owner;

import org.json.JSONObject;

public interface ResultCallback {
    void onResult(JSONObject body, ApiException error);
}
