/*
 * Opens the tenant menu for the stored record, anchored on the tapped view. Both mode values reach
 * the same showTenantMenu call. Because it implements the app's ViewClickListener,
 * DashboardClickListener can forward taps to it behind its busy check.
 */
package app.owner;

import android.view.View;

import com.evverio.owner.FManageActivity;

import org.json.JSONObject;

public final class MenuAnchorListener implements ViewClickListener {
    public final int mode;
    public final FManageActivity activity;
    public final JSONObject data;

    public MenuAnchorListener(FManageActivity activity, JSONObject data, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final void onClick(View v) {
        JSONObject data = this.data;
        FManageActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.showTenantMenu(v, data);
                break;
            default:
                activity.showTenantMenu(v, data);
                break;
        }
    }
}
