/*
 * Runs one UI action against a JSON item, chosen by taskKind, mostly by forwarding to an
 * FManageActivity method: opening form dialogs through OwnerFormConsumer, confirming removals,
 * recording payments or loading statements. ActionMenuListener's menus create most of these tasks.
 * Tasks 17 and 19 fetch a receipt or an invoice and pass the reply to ResponseHandler steps 4 and
 * 5, which start threads running tasks 29 and 28. Those two build the PDF off the UI thread and
 * post either the share or an error action back through runOnUiThread.
 */
package app.owner;

import app.pribeto.RentDocuments;

import com.evverio.owner.FManageActivity;

import java.io.File;

import org.json.JSONObject;

public final class ActivityTask implements Runnable {
    public final int taskKind;
    public final FManageActivity activity;
    public final JSONObject item;

    public ActivityTask(FManageActivity activity, JSONObject item, int taskKind) {
        this.taskKind = taskKind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        final FManageActivity activity = this.activity;
        final JSONObject item = this.item;
        switch (taskKind) {
            case 0: {
                // Task 0 passes the whole item to startPayment rather than only its id.
                activity.startPayment(item);
                return;
            }
            case 1: {
                // Tasks 1, 2, 10 and 26 all record a payment against the item's own id. Task 20
                // instead uses lease_id, because its item comes from the invoice menu.
                activity.recordPayment(item.optString("id"));
                return;
            }
            case 2: {
                activity.recordPayment(item.optString("id"));
                return;
            }
            case 3: {
                // The OwnerFormConsumer number is separate from the task number; here task 3
                // passes 4.
                activity.showFormDialog("Remove charge", new OwnerFormConsumer(activity, item, 4));
                return;
            }
            case 4: {
                // For properties, tasks 4 and 22 pass true to confirmRemove and task 7 passes
                // false. In ActionMenuListener, task 4 is the restore entry and task 7 the delete
                // entry.
                activity.confirmRemove("properties", item, true);
                return;
            }
            case 5: {
                activity.showFormDialog("Add HOUSE", new OwnerFormConsumer(activity, item, 9));
                return;
            }
            case 6: {
                activity.showFormDialog("Edit HOSTEL", new OwnerFormConsumer(activity, item, 1));
                return;
            }
            case 7: {
                activity.confirmRemove("properties", item, false);
                return;
            }
            case 8: {
                activity.loadStatement(item);
                return;
            }
            case 9: {
                activity.showDepositDialog(item);
                return;
            }
            case 10: {
                activity.recordPayment(item.optString("id"));
                return;
            }
            case 11: {
                activity.sendInvoice(item.optString("id"));
                return;
            }
            case 12: {
                activity.showFormDialog("Edit tenant information", new OwnerFormConsumer(activity, item, 6));
                return;
            }
            case 13: {
                activity.showFormDialog("Tenant sign-in · " + item.optString("tenant_name"), new OwnerFormConsumer(activity, item, 2));
                return;
            }
            case 14: {
                activity.showFormDialog("Resend tenant login SMS", new OwnerFormConsumer(activity, item, 5));
                return;
            }
            case 15: {
                activity.showFormDialog("End tenancy", new OwnerFormConsumer(activity, item, 7));
                return;
            }
            case 16: {
                // For leases the flag comes from the item's archived state rather than being
                // fixed.
                activity.confirmRemove("leases", item, FManageActivity.isArchived(item));
                return;
            }
            case 17:
                // The receipt reply goes to ResponseHandler step 4, which starts the receipt-pdf
                // thread running task 29.
                activity.api.enqueue("GET", "/payments/" + item.optString("id") + "/receipt", null, null, new ResponseHandler(activity, 4));
                return;
            case 18: {
                activity.showFormDialog("Correct payment", new OwnerFormConsumer(activity, item, 11));
                return;
            }
            case 19:
                // The invoice reply goes to step 5, which starts task 28 on the invoice-pdf
                // thread.
                activity.api.enqueue("GET", "/invoices/" + item.optString("id"), null, null, new ResponseHandler(activity, 5));
                return;
            case 20: {
                activity.recordPayment(item.optString("lease_id"));
                return;
            }
            case 21: {
                activity.showFormDialog("Send rent reminder", new OwnerFormConsumer(activity, item, 8));
                return;
            }
            case 22: {
                activity.confirmRemove("properties", item, true);
                return;
            }
            case 23: {
                // Tasks 23 and 25 do the same for units as tasks 22 and 7 do for properties,
                // passing true and false.
                activity.confirmRemove("units", item, true);
                return;
            }
            case 24: {
                activity.showFormDialog("Edit HOUSE", new OwnerFormConsumer(activity, item, 10));
                return;
            }
            case 25: {
                activity.confirmRemove("units", item, false);
                return;
            }
            case 26: {
                activity.recordPayment(item.optString("id"));
                return;
            }
            case 27: {
                activity.loadStatement(item);
                return;
            }
            case 28: {
                try {
                    // This runs on a background thread, so only the posted runnables touch the UI:
                    // ShareRunnable 0 on success, or ActionRunner 3 if any exception is thrown
                    // while building.
                    final File buildInvoicePdf = RentDocuments.buildInvoicePdf(activity, item);
                    activity.runOnUiThread(new ShareRunnable(activity, buildInvoicePdf, 0));
                    return;
                } catch (Exception e) {
                    activity.runOnUiThread(new ActionRunner(activity, 3));
                    return;
                }
            }
            // Covers task 29 and any number not listed above by building a receipt PDF. A failure
            // posts ActionRunner 4.
            default: {
                try {
                    final File buildReceiptPdf = RentDocuments.buildReceiptPdf(activity, item);
                    activity.runOnUiThread(new ShareRunnable(activity, buildReceiptPdf, 1));
                    return;
                } catch (Exception e) {
                    activity.runOnUiThread(new ActionRunner(activity, 4));
                    return;
                }
            }
        }
    }
}
