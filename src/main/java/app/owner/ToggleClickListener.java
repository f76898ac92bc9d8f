/*
 * Click handler that, unless the activity is busy, calls showAuthScreen with the opposite of the
 * expanded flag captured at construction; a listener built with true passes false.
 */
package app.owner;

import android.view.View;

import com.evverio.owner.FManageActivity;

public final class ToggleClickListener implements View.OnClickListener {

    public final FManageActivity activity;

    public final boolean expanded;

    public ToggleClickListener(FManageActivity activity, boolean expanded) {
        this.activity = activity;
        this.expanded = expanded;
    }

    @Override
    public final void onClick(View view) {
        FManageActivity activity = this.activity;
        if (!activity.busy) {
            activity.showAuthScreen(!expanded);
        }
    }

}
