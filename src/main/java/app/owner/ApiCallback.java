/*
 * Routes the result of a server call back into the owner screen and picks one of four handlers by
 * kind. Kind 0 finishes a gateway payment request. Kind 1 stores a returned property_kind. Kind 2
 * fills an invoice list. Kind 3 finishes a dialog form, and its request path decides what follows.
 * Every handler clears the activity's busy flag. Kinds 0, 2 and 3 first check that the activity is
 * not destroyed, so a late response does not touch a closed screen. Dialog controls locked during
 * submission are unlocked before the outcome is shown.
 */
package app.owner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evverio.owner.FManageActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiCallback implements ResultCallback {
    /**
     * Selects the handler in onResult: 0, 1, 2, or any other value for the path-based dialog
     * handler. The second constructor always sets 3.
     */
    public final int kind;
    /**
     * A ActionDialog for kind 0 (may be null) and kind 3, a TextView for kind 1, and a
     * LinearLayout for kind 2.
     */
    public final Object target;
    /** The activity for kinds 0 to 2, the request path for kind 3. */
    public final Object data;

    /**
     * For kinds 0 to 2. The target must have the type the kind expects, because onResult casts it
     * without checking.
     */
    public ApiCallback(FManageActivity activity, Object target, int kind) {
        this.kind = kind; this.data = activity; this.target = target;
    }

    /**
     * For kind 3. The activity is reached later through holder.activity, and path chooses the
     * follow-up after success.
     */
    public ApiCallback(ActionDialog holder, String path) {
        this.kind = 3; this.target = holder; this.data = path;
    }

    /** Handles the server response according to kind. */
    @Override
    public final void onResult(JSONObject response, ApiException error) {
        final Object target = this.target;
        switch (kind) {
            // Payment submission. The submit button, cancel button and cancelability are restored
            // first, so the user can retry or leave whatever the outcome.
            case 0: { final FManageActivity activity = (FManageActivity) data;
                if (!activity.isDestroyed()) {
                    activity.busy = false;
                    ActionDialog holder = (ActionDialog) target;
                    if (holder != null) {
                        holder.submitButton.setEnabled(true);
                        holder.dialog.setCancelable(true);
                        holder.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                    }
                    if (error != null) {
                        // A rejected request is not kept for retry.
                        int status = error.code;
                        // Only 400 and 422 drop the stored request. Any other error code leaves it
                        // under pendingRequestKey().
                        if (status == 400 || status == 422) { activity.prefs.removeSecret(activity.pendingRequestKey()); }

                        // With no dialog, errors go to activity.handleError, and success only
                        // shows the payment status.
                        if (holder != null) {
                            holder.messageView.setText(error.getMessage());
                        } else {
                            activity.handleError(error);
                        }
                    } else {
                        if (holder != null) {
                            holder.dialog.dismiss();
                        }
                        activity.showPaymentStatus(response);
                    }
                }
                return;
            }
            case 1: { final FManageActivity activity = (FManageActivity) data;
                // On failure the message goes into the target TextView. On success propertyKind is
                // replaced, with an empty string if the key is missing, and the screen is rebuilt.
                activity.busy = false;
                if (error != null) {
                    ((TextView) target).setText(error.getMessage());
                } else {
                    activity.propertyCategory = response.optString("property_kind");
                    activity.loadAccount();
                }
                return;
            }
            case 2: { final FManageActivity activity = (FManageActivity) data;
                if (!activity.isDestroyed()) {
                    activity.busy = false;
                    LinearLayout list = (LinearLayout) target;
                    // The list is cleared for both outcomes, so a refresh replaces old rows
                    // instead of appending to them.
                    list.removeAllViews();
                    int color = FManageActivity.mutedColor;
                    if (error != null) {
                        list.addView(activity.newTextView("Could not load invoices. Tap Refresh to try again.", 15, color, false));
                        activity.handleError(error);
                    } else {
                        JSONArray invoices = response.optJSONArray("invoices");
                        // A missing invoices array and an empty one both show the "No invoices
                        // yet" label.
                        if (invoices != null && invoices.length() != 0) {
                            // Rows are added to the current content container, so point it at the list for a while.
                            LinearLayout previous = activity.contentLayout;
                            activity.contentLayout = list;
                            try {
                                for (int i = 0; i < invoices.length(); i++) {
                                    activity.addInvoiceCard(invoices.optJSONObject(i));
                                }
                            } finally {
                                // The finally block restores the container even if addInvoice
                                // throws, so later rendering does not land in the invoice list.
                                activity.contentLayout = previous;
                            }
                        } else {
                            list.addView(activity.newTextView("No invoices yet", 16, color, false));
                        }
                    }
                }
                return;
            }
            // Dialog form submission. The activity comes from the holder, because data holds the
            // request path here.
            default: { final ActionDialog holder = (ActionDialog) target; final FManageActivity activity = holder.activity;
                if (!activity.isDestroyed()) {
                    activity.busy = false;
                    holder.submitButton.setEnabled(true);
                    AlertDialog dialog = holder.dialog;
                    dialog.setCancelable(true);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                    if (error != null) {
                        holder.messageView.setText(error.getMessage());
                        // Only 401 closes the dialog and passes the error to handleError. Other
                        // errors stay in the dialog so the form can be corrected and resent.
                        if (error.code == 401) {
                            dialog.dismiss();
                            activity.handleError(error);
                        }
                    } else {
                        dialog.dismiss();
                        String path = (String) data;
                        // These path checks are separate ifs, so one response can trigger more
                        // than one message. For example, /leases with a welcome_sms object shows
                        // that object's detail.
                        if (path.equals("/invoices")) {
                            activity.showMessage("Invoice is available in the tenant account.");
                        }
                        if (path.endsWith("/remind")) {
                            activity.showMessage(response.optString("detail", "Reminder processed."));
                        }
                        if (path.equals("/leases") && response.optJSONObject("welcome_sms") != null) {
                            activity.showMessage(response.optJSONObject("welcome_sms").optString("detail"));
                        }
                        if (path.endsWith("/welcome-sms")) {
                            activity.showMessage(response.optString("detail"));
                        }
                        // A confirmed SMS reset signs out. tenantMode becomes true only when the
                        // path contains /tenant/, so the sign-in screen matches the account that
                        // was reset.
                        if (path.endsWith("/sms-reset/confirm")) {
                            // Signed out: drop the stored session and return to sign-in.
                            activity.prefs.removeSecret("token");
                            activity.prefs.removeSecret("owner");
                            activity.api.tags = "";
                            // owner_id and ownerId are cleared only when pendingPayment is empty.
                            if (activity.pendingPayment.isEmpty()) {
                                activity.prefs.removeSecret("owner_id");
                                activity.ownerId = "";
                            }
                            activity.tenantMode = path.contains("/tenant/");
                            activity.prefs.removeSecret("role");
                            activity.data = new JSONObject();
                            activity.summary = new JSONObject();
                            activity.showAuthScreen(false);
                            activity.showMessage("Password reset. Sign in with your phone number and new password.");
                        } else if (!path.equals("/auth/tenant/password") && !path.equals("/auth/password")
                                && !path.equals("/auth/owner/link-phone") && !path.endsWith("/recover")) {
                            // After a property is created, the status filter and search are reset
                            // and the category is set to HOSTELS before the reload.
                            if (path.equals("/properties")) {
                                activity.houseFilter = "All";
                                activity.houseQuery = "";
                                activity.propertyCategory = "HOSTELS";
                            }
                            activity.loadAccount();
                        } else {
                            // Signed out: drop the stored session and return to sign-in.
                            activity.prefs.removeSecret("token");
                            activity.prefs.removeSecret("owner");
                            activity.api.tags = "";
                            if (activity.pendingPayment.isEmpty()) {
                                activity.prefs.removeSecret("owner_id");
                                activity.ownerId = "";
                            }
                            // For /auth/owner/link-phone and a recovery path, the stored role is
                            // dropped and tenantMode is true only after /auth/tenant/recover. A
                            // plain password change keeps both.
                            if (path.equals("/auth/owner/link-phone") || path.endsWith("/recover")) {
                                activity.tenantMode = path.equals("/auth/tenant/recover");
                                activity.prefs.removeSecret("role");
                            }
                            activity.data = new JSONObject();
                            activity.summary = new JSONObject();
                            activity.showAuthScreen(false);
                            // The message follows the path: the reset text for recovery, the
                            // link-phone text for phone linking, and the password-changed text for
                            // both password endpoints.
                            activity.showMessage(path.endsWith("/recover")
                                    ? "Password reset. Sign in with your phone number and new password, use your new password."
                                    : path.equals("/auth/owner/link-phone")
                                    ? "Phone linked. Sign in as House owner with your phone number and existing password."
                                    : "Password changed. Sign in with your new password.");
                        }
                    }
                }
                return;
            }
        }
    }
}
