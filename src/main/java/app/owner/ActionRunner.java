/*
 * Runnable that maps a numeric kind to one action, so many buttons can share a single class. Kinds
 * 0 to 24 cast target to FManageActivity and open dialogs, switch tabs, set list filters, refresh,
 * sign out or show fixed errors. Any other kind treats target as a LinearLayout and toggles
 * whether it is shown. Several kinds repeat the same action under different numbers, so callers
 * choose by number and the two must stay in step.
 */
package app.owner;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evverio.owner.FManageActivity;

public final class ActionRunner implements Runnable {

    public final int kind;

    public final KeyEvent.Callback target;

    public ActionRunner(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ((FManageActivity) target).recordPayment("");
                return;
            }
            // Sets busy before enqueueing and does nothing if busy is already set, so quick
            // repeated taps send only one request; while busy stays set, further taps here do
            // nothing.
            case 1: {
                FManageActivity activity = (FManageActivity) target;
                if (!activity.busy) {
                    activity.busy = true;
                    activity.api.enqueue(
                            "GET", "/gateway/requests", null, null, new ResponseHandler(activity, 0));
                }
                return;
            }
            case 2: {
                ((FManageActivity) target).retryPendingPayment();
                return;
            }
            case 3: {
                ((FManageActivity) target).showMessage("Could not create invoice PDF.");
                return;
            }
            case 4: {
                ((FManageActivity) target).showMessage("Could not create receipt PDF. Try again.");
                return;
            }
            case 5: {
                ((FManageActivity) target).signOut();
                return;
            }
            case 6: {
                FManageActivity activity = (FManageActivity) target;
                // Kinds 6 and 7 open form dialogs whose content is filled by DialogBuilder kind 1
                // (password) and kind 2 (rent month).
                activity.showFormDialog("Change my password", new DialogBuilder(activity, 1));
                return;
            }
            case 7: {
                FManageActivity activity = (FManageActivity) target;
                activity.showFormDialog("Rent month", new DialogBuilder(activity, 2));
                return;
            }
            case 8: {
                ((FManageActivity) target).loadAccount();
                return;
            }
            case 9: {
                ((FManageActivity) target).startAddTenant();
                return;
            }
            case 10: {
                ((FManageActivity) target).sendInvoice("");
                return;
            }
            case 11: {
                FManageActivity activity = (FManageActivity) target;
                // Kind 11 always opens the hostel form, while kind 19 opens it only when there are
                // no properties yet and otherwise goes straight to adding a house.
                activity.showFormDialog("Add HOSTEL", new OwnerFormConsumer(activity, null, 1));
                return;
            }
            case 12: {
                ((FManageActivity) target).switchTab("Payments");
                return;
            }
            case 13: {
                ((FManageActivity) target).switchTab("Unpaid");
                return;
            }
            // Kinds 14 to 17 set the filter fields before calling switchTab; kinds 16 and 17 also
            // clear houseQuery so an earlier search is not kept.
            case 14: {
                FManageActivity activity = (FManageActivity) target;
                activity.tenantFilter = "all";
                activity.switchTab("Tenants");
                return;
            }
            case 15: {
                FManageActivity activity = (FManageActivity) target;
                activity.tenantFilter = "arrears";
                activity.switchTab("Tenants");
                return;
            }
            case 16: {
                FManageActivity activity = (FManageActivity) target;
                activity.houseFilter = "Vacant";
                activity.houseQuery = "";
                activity.switchTab("HOSTELS");
                return;
            }
            case 17: {
                FManageActivity activity = (FManageActivity) target;
                activity.houseFilter = "Occupied";
                activity.houseQuery = "";
                activity.switchTab("HOSTELS");
                return;
            }
            case 18: {
                ((FManageActivity) target).recordPayment("");
                return;
            }
            case 19: {
                FManageActivity activity = (FManageActivity) target;
                if (activity.listOf("properties").isEmpty()) {
                    activity.showFormDialog("Add HOSTEL", new OwnerFormConsumer(activity, null, 1));
                } else {
                    activity.startAddTenant();
                }
                return;
            }
            case 20: {
                FManageActivity activity = (FManageActivity) target;
                // Kinds 20 and 24 take the first lease, so they need a non-empty leases list;
                // get(0) on an empty list throws IndexOutOfBoundsException.
                activity.showDepositDialog(activity.listOf("leases").get(0));
                return;
            }
            case 21: {
                ((FManageActivity) target).startPayment(null);
                return;
            }
            case 22: {
                ((FManageActivity) target).switchTab("Invoices");
                return;
            }
            case 23: {
                ((FManageActivity) target).switchTab("Payments");
                return;
            }
            case 24: {
                FManageActivity activity = (FManageActivity) target;
                activity.loadStatement(activity.listOf("leases").get(0));
                return;
            }
            default: {
                View view = (LinearLayout) target;
                // Each run flips the layout between shown and gone. INVISIBLE counts as hidden
                // here and becomes visible.
                view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return;
            }
        }
    }

}
