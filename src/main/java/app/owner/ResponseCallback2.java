/*
 * Receives a request outcome: the JSON body, or an ApiException.
 */
package app.owner;

import org.json.JSONObject;

public interface ResponseCallback2 {
    void onResult(JSONObject body, ApiException error);
}
