/*
 * Routes a click in a dialog to a gateway call on the activity, chosen by the mode set at
 * construction. Mode 0 polls the status of the request whose id is the target string. Mode 1
 * submits a payment built from the target JSON object. Any other mode treats the target as a JSON
 * array of requests and polls the entry at the clicked index.
 */
package app.owner;

import android.content.DialogInterface;

import com.evverio.owner.FManageActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final FManageActivity activity;
    public final Object target;

    public ActionClickListener(FManageActivity activity, Object target, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        Object target = this.target;
        FManageActivity activity = this.activity;
        switch (mode) {
            case 0: {
                activity.pollGatewayStatus((String) target);
                break;
            }
            case 1: {
                activity.submitGatewayPayment((JSONObject) target, null);
                break;
            }
            default: {
                // The clicked list entry picks the request to check.
                JSONArray arrayOptions = (JSONArray) target;
                activity.pollGatewayStatus(arrayOptions.optJSONObject(index).optString("id"));
                break;
            }
        }
    }
}
