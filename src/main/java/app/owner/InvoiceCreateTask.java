/*
 * Builds an invoice request from the selected lease and three trimmed text fields and posts it to
 * /invoices through the dialog holder. On success ApiCallback reports that the invoice is
 * available and reloads. The lease spinner position indexes leases directly, so both must list
 * leases in the same order.
 */
package app.owner;

import android.widget.EditText;
import android.widget.Spinner;

import com.evverio.owner.FManageActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public final class InvoiceCreateTask implements Runnable {
    public final FManageActivity activity;
    public final ActionDialog dialogHolder;
    public final ArrayList leases;
    public final Spinner leaseSpinner;
    public final EditText rentMonthField;
    public final EditText dueDateField;
    public final EditText noteField;

    public InvoiceCreateTask(FManageActivity activity, ActionDialog holder, ArrayList leases, Spinner leaseSpinner, EditText rentMonthField, EditText dueDateField, EditText noteField) {
        this.activity = activity; this.dialogHolder = holder; this.leases = leases; this.leaseSpinner = leaseSpinner; this.rentMonthField = rentMonthField; this.dueDateField = dueDateField; this.noteField = noteField;
    }

    @Override
    public final void run() {
        // Unlike the lease and payment forms, no date text is parsed here before sending.
        final JSONObject finalPayload = FManageActivity.jsonOf(
                "lease_id", ((JSONObject) leases.get(leaseSpinner.getSelectedItemPosition())).optString("id"),
                "rent_month", NullChecks.trimmedText(this.rentMonthField),
                "due_date", NullChecks.trimmedText(this.dueDateField),
                "note", NullChecks.trimmedText(this.noteField));
        dialogHolder.submitRequest("POST", "/invoices", finalPayload);
    }
}
