/*
 * Records a manually received payment. It checks the month and date, totals the allocations, and
 * wraps the request body in an envelope with a random key. It then stores that envelope as the
 * pending payment and hands it to the activity. Because the envelope is stored first, a resend
 * uses the same key.
 */
package app.owner;

import android.widget.EditText;
import android.widget.Spinner;

import com.evverio.owner.FManageActivity;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public final class PaymentRecordTask implements Runnable {
    public final FManageActivity activity;
    public final EditText monthField;
    public final EditText receivedDateField;
    public final EditText[] allocationFields;
    public final ActionDialog dialogHolder;
    public final ArrayList leases;
    public final Spinner leaseSpinner;
    public final int defaultIndex;
    public final Spinner methodSpinner;
    public final EditText referenceField;

    public PaymentRecordTask(FManageActivity activity, EditText monthField, EditText receivedDateField, EditText[] allocationFields, ActionDialog holder, ArrayList leases, Spinner leaseSpinner, int defaultIndex, Spinner methodSpinner, EditText referenceField) {
        this.activity = activity; this.monthField = monthField; this.receivedDateField = receivedDateField; this.allocationFields = allocationFields; this.dialogHolder = holder; this.leases = leases; this.leaseSpinner = leaseSpinner; this.defaultIndex = defaultIndex; this.methodSpinner = methodSpinner; this.referenceField = referenceField;
    }

    @Override
    public final void run() {
        // The two parse calls only validate, and their results are discarded. A malformed or blank
        // month or date throws out of run.
        YearMonth.parse(monthField.getText().toString().trim()); LocalDate.parse(receivedDateField.getText().toString().trim()); JSONObject allocations = FManageActivity.parseAmounts(allocationFields); long total = FManageActivity.totalAllocated(allocations);
        // A zero or negative total gets a message in the dialog instead of an exception.
        if (total <= 0) {
            dialogHolder.messageView.setText("Enter the amount received.");
            return;
        }
        // With no lease spinner, defaultIndex picks the lease.
        int leasePosition = leaseSpinner == null ? defaultIndex : leaseSpinner.getSelectedItemPosition(); JSONObject body = FManageActivity.jsonOf(
                "lease_id", ((JSONObject) leases.get(leasePosition)).optString("id"),
                "amount_minor", total,
                "rent_month", NullChecks.trimmedText(monthField),
                "received_date", NullChecks.trimmedText(receivedDateField),
                "method", methodSpinner.getSelectedItem().toString(),
                "reference", NullChecks.trimmedText(referenceField),
                "allocations", allocations
        ); final String envelope = FManageActivity.jsonOf("key", UUID.randomUUID().toString(), "body", body).toString();
        try {
            // If the envelope cannot be stored, nothing is sent and the dialog stays open with the
            // error.
            activity.prefs.putSecret("pending", envelope);
        } catch (Exception error) {
            dialogHolder.messageView.setText("Could not securely save the payment for retry.");
            return;
        }
        try {
            activity.prefs.putSecret("last_method", methodSpinner.getSelectedItem().toString());
        } catch (Exception methodSaveError) {
            /* Remembering the last method is optional. */
        }
        // The envelope is set on the activity, the dialog closed and the Payments tab shown before
        // resumePendingPayment is called.
        activity.pendingPayment = envelope; dialogHolder.dialog.dismiss(); activity.switchTab("Payments"); activity.retryPendingPayment();
    }
}
