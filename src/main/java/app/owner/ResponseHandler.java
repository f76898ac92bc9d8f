/*
 * Handles the server's reply to one request, with step choosing which reply it is. Every step
 * first returns silently if the activity is destroyed; most then clear activity.busy and pass any
 * ApiException to handleError. The default step, on success, requests /records with step 6; step 6
 * stores data and requests /dashboard with step 7, which stores summary and re-renders the tab.
 * Busy stays true across that chain until step 7 or an error clears it. Other steps list M-Pesa
 * requests, settle a pending payment, show a tenant statement, show payment status or start PDF
 * threads.
 */
package app.owner;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.pribeto.RentDocuments;

import com.evverio.owner.FManageActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResponseHandler implements ResultCallback {
    public final int step;
    public final FManageActivity activity;

    public ResponseHandler(FManageActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public final void onResult(JSONObject response, ApiException apiException) {
        int i = 0;
        final FManageActivity activity = this.activity;
        switch (step) {
            case 0: {
                if (activity.isDestroyed()) {
                    return;
                }
                activity.busy = false;
                if (apiException != null) {
                    activity.handleError(apiException);
                    return;
                }
                // An absent or empty requests array falls through to the no-requests message
                // instead of opening an empty list dialog.
                final JSONArray requests = response.optJSONArray("requests");
                if (requests != null && requests.length() != 0) {
                    String[] labels = new String[requests.length()];
                    while (i < requests.length()) {
                        JSONObject request = requests.optJSONObject(i);
                        // Each label joins tenant name, formatted amount and status with ' · '. In
                        // tenant mode the name part and its lookup of lease_id in the leases list
                        // are both skipped.
                        labels[i] = (activity.tenantMode ? "" : activity.findById("leases", request.optString("lease_id")).optString("tenant_name") + " · ") + FManageActivity.formatKes(request.optLong("amount_minor")) + " · " + request.optString("status");
                        i++;
                    }
                    // The whole requests array goes to ActionClickListener kind 2. Close uses a
                    // null listener, so it only dismisses.
                    new AlertDialog.Builder(activity).setTitle("M-Pesa payments").setItems(labels, new ActionClickListener(activity, requests, 2)).setNegativeButton("Close", null).show();
                    return;
                }
                activity.showMessage("No M-Pesa requests yet.");
                return;
            }
            case 1: {
                if (activity.isDestroyed()) {
                    return;
                }
                activity.busy = false;
                if (apiException != null) {
                    int code = apiException.code;
                    // Client errors clear the stored pending payment, except 401 and 429. For
                    // example, a 404 drops it, while a 401, a 429 or any 5xx keeps it.
                    if (code >= 400 && code < 500 && code != 401 && code != 429) {
                        activity.pendingPayment = "";
                        activity.prefs.removeSecret("pending");
                    }
                    activity.renderTab();
                    activity.handleError(apiException);
                    return;
                }
                // On success the pending payment is cleared from both the field and the vault
                // before the account is reloaded.
                activity.pendingPayment = "";
                activity.prefs.removeSecret("pending");
                activity.loadAccount();
                return;
            }
            case 2: {
                if (activity.isDestroyed()) {
                    return;
                }
                activity.busy = false;
                if (apiException != null) {
                    activity.handleError(apiException);
                    return;
                }
                final ScrollView scrollView = new ScrollView(activity);
                final LinearLayout column = activity.newColumn();
                column.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12));
                scrollView.addView(column);
                // Requires a lease object in the response. The other fields go through opt calls
                // and fall back to empty text or zero.
                column.addView(activity.newTextView(response.optJSONObject("lease").optString("tenant_name"), 23, activity.accentColor, true));
                column.addView(activity.newTextView(response.optString("hostel") + " · HOUSE " + response.optString("house") + " · through " + response.optString("through_month"), 14, FManageActivity.mutedColor, false));
                column.addView(activity.newTextView("Rent charged: " + FManageActivity.formatKes(response.optLong("total_charges_minor")) + "\nPayments: " + FManageActivity.formatKes(response.optLong("total_paid_minor")) + "\nBalance: " + FManageActivity.formatKes(response.optLong("balance_minor")) + "\nCredit: " + FManageActivity.formatKes(response.optLong("credit_minor")), 18, activity.accentColor, true));
                // Adds one muted line per entry that RentDocuments.buildLedgerLines builds from
                // the same response.
                for (String line : RentDocuments.buildLedgerLines(response)) {
                    column.addView(activity.newTextView(line, 14, FManageActivity.mutedColor, false));
                }
                final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Tenant statement").setView(scrollView).setNegativeButton("Close", null).setPositiveButton("Share PDF", null).create();
                dialog.show();
                // The positive button is wired after show() because AlertDialog creates its
                // buttons only then. Setting the listener on the button itself, instead of through
                // the builder, keeps the dialog open when Share PDF is tapped.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new StatementPdfClickListener(activity, dialog, response));
                return;
            }
            case 3: {
                if (activity.isDestroyed()) {
                    return;
                }
                activity.busy = false;
                if (apiException != null) {
                    activity.handleError(apiException);
                    return;
                } else {
                    activity.showPaymentStatus(response);
                    return;
                }
            }
            case 4: {
                if (activity.isDestroyed()) {
                    return;
                }
                if (apiException != null) {
                    activity.handleError(apiException);
                    return;
                } else {
                    // Receipt data from ActivityTask task 17 arrives here. The PDF is built on a
                    // separate receipt-pdf thread by task 29, which falls into ActivityTask's
                    // default case. This step leaves busy unchanged.
                    new Thread(new ActivityTask(activity, response, 29), "receipt-pdf").start();
                    return;
                }
            }
            case 5: {
                if (activity.isDestroyed()) {
                    return;
                }
                if (apiException != null) {
                    activity.handleError(apiException);
                    return;
                } else {
                    // Invoice data from task 19 becomes a PDF on an invoice-pdf thread running
                    // task 28.
                    new Thread(new ActivityTask(activity, response, 28), "invoice-pdf").start();
                    return;
                }
            }
            case 6: {
                if (activity.isDestroyed()) {
                    return;
                }
                if (apiException != null) {
                    // When loading records fails, the chain stops here: busy is cleared and the
                    // tab re-renders with the data it already held.
                    activity.busy = false;
                    activity.renderTab();
                    activity.handleError(apiException);
                    return;
                }
                // Records are stored before the dashboard request, so step 7's renderTab sees both
                // data and summary. The query uses activity.month as it stands when this reply
                // arrives.
                activity.data = response;
                activity.api.enqueue("GET", "/dashboard?month=" + activity.month, null, null, new ResponseHandler(activity, 7));
                return;
            }
            case 7: {
                if (activity.isDestroyed()) {
                    return;
                }
                activity.busy = false;
                if (apiException != null) {
                    // Both outcomes re-render the tab, so a failed dashboard load still shows the
                    // records stored in step 6.
                    activity.renderTab();
                    activity.handleError(apiException);
                    return;
                } else {
                    activity.summary = response;
                    activity.renderTab();
                    return;
                }
            }
            default: {
                if (activity.isDestroyed()) {
                    return;
                }
                activity.busy = false;
                if (apiException != null) {
                    activity.handleError(apiException);
                    return;
                } else if (activity.tenantMode && response.optBoolean("must_change_password")) {
                    // A tenant who must change the temporary password gets a welcome screen in
                    // place of the dashboard. The screen offers only the password change
                    // (ActionRunner 6) and sign-out (ActionRunner 5).
                    activity.setupRoot();
                    final LinearLayout column = activity.newColumn();
                    column.setPadding(activity.dp(24), activity.dp(32), activity.dp(24), activity.dp(24));
                    activity.rootLayout.addView(column);
                    column.addView(activity.newTextView("Welcome to Homebase Rentals", 26, activity.accentColor, true));
                    column.addView(activity.newTextView("Choose your own password before viewing your account. Your phone number is only a temporary password.", 16, FManageActivity.mutedColor, false));
                    column.addView(activity.addButton("Change temporary password", new ActionRunner(activity, 6)));
                    column.addView(activity.addTextButton("Sign out", false, new ActionRunner(activity, 5)));
                    return;
                } else {
                    // reminders_enabled defaults to true when the field is absent.
                    activity.autoRefresh = response.optBoolean("reminders_enabled", true);
                    if (!activity.tenantMode) {
                        activity.propertyCategory = response.optString("property_kind", "");
                        // The value hotels is folded into hostels, so later code treats both
                        // alike.
                        if (activity.propertyCategory.equals("hotels")) {
                            activity.propertyCategory = "hostels";
                        }
                        // An empty value or the literal text null sends an owner to property setup
                        // instead of loading records.
                        if (activity.propertyCategory.isEmpty() || activity.propertyCategory.equals("null")) {
                            activity.showCategoryPicker();
                            return;
                        }
                    }
                    // busy was cleared above, so in practice the load is skipped only when no token
                    // is held, for example after a sign-out while /auth/me was out.
                    if (activity.busy || ((String) activity.api.tags).isEmpty()) {
                        return;
                    }
                    activity.busy = true;
                    activity.showDashboard();
                    activity.api.enqueue("GET", "/records", null, null, new ResponseHandler(activity, 6));
                    return;
                }
            }
        }
    }
}
