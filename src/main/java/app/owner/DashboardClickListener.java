/*
 * Handles taps on dashboard controls. Each tap is ignored while the activity's busy flag is set,
 * so no new action starts during a pending one. The source object changes type with mode: a
 * ViewClickListener to forward to, a JSON record whose id is opened, the button that anchors the
 * overflow menu, or a tab name for the dashboard.
 */
package app.owner;

import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.evverio.owner.FManageActivity;

import org.json.JSONObject;

public final class DashboardClickListener implements View.OnClickListener {
    public final int mode;
    public final FManageActivity activity;
    public final Object source;

    public DashboardClickListener(FManageActivity activity, Object source, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.source = source;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                if (!this.activity.busy) {
                    ((ViewClickListener) source).onClick(v);
                }
                break;
            case 1:
                if (!this.activity.busy) {
                    this.activity.recordPayment(((JSONObject) source).optString("id"));
                }
                break;
            case 2:
                if (!this.activity.busy) {
                    PopupMenu menu = new PopupMenu(this.activity, (ImageButton) source, 8388613);
                    menu.getMenu().add(0, 4, 0, "M-Pesa requests");
                    menu.getMenu().add(0, 2, 1, "Change password");
                    // Tenant sessions get only requests, password and sign-out; the category and
                    // reminder entries are shown to owners only.
                    if (!this.activity.tenantMode) {
                        menu.getMenu().add(0, 8, 8, "Property category");
                        menu.getMenu().add(0, 9, 9, "Rent reminders");
                    }
                    // The order values 0, 1, 2, 8 and 9 place Sign out third, ahead of the owner
                    // entries, even though it is added last.
                    menu.getMenu().add(0, 3, 2, "Sign out");
                    menu.setOnMenuItemClickListener(new OverflowMenuListener(this.activity));
                    menu.show();
                }
                break;
            default: {
                FManageActivity activity = this.activity;
                if (!activity.busy) {
                    // The tab is set before showDashboard so the redraw uses it.
                    activity.tab = (String) source;
                    activity.showDashboard();
                }
                break;
            }
        }
    }
}
