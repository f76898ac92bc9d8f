/*
 * Turns the new-lease form into a POST to /leases, which on success may show a welcome SMS detail.
 * All parsing happens before the request is built. A bad start date, rent amount or due day throws
 * out of run, and ActionDialog's wrapper shows its check-the-details message.
 */
package app.owner;

import android.widget.EditText;
import android.widget.Spinner;

import com.evverio.owner.FManageActivity;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;

import org.json.JSONObject;

public final class LeaseCreateTask implements Runnable {
    public final FManageActivity activity;
    public final EditText startDateField;
    public final ActionDialog dialogHolder;
    public final ArrayList units;
    public final Spinner unitSpinner;
    public final EditText tenantNameField;
    public final EditText phoneField;
    public final EditText rentField;
    public final EditText dueDayField;

    public LeaseCreateTask(FManageActivity activity, EditText startDateField, ActionDialog holder, ArrayList units, Spinner unitSpinner, EditText tenantNameField, EditText phoneField, EditText rentField, EditText dueDayField) {
        this.activity = activity; this.startDateField = startDateField; this.dialogHolder = holder; this.units = units; this.unitSpinner = unitSpinner; this.tenantNameField = tenantNameField; this.phoneField = phoneField; this.rentField = rentField; this.dueDayField = dueDayField;
    }

    @Override
    public final void run() {
        // Rejects a malformed start date before anything is sent.
        LocalDate.parse(startDateField.getText().toString().trim());
        final JSONObject finalPayload = FManageActivity.jsonOf(
                "unit_id", ((JSONObject) units.get(unitSpinner.getSelectedItemPosition())).optString("id"),
                "tenant_name", NullChecks.trimmedText(tenantNameField),
                "phone", NullChecks.trimmedText(phoneField),
                "rent_minor", new BigDecimal(FManageActivity.textOf(rentField)).movePointRight(2).longValueExact(),
                "due_day", Integer.parseInt(dueDayField.getText().toString().trim()),
                "start_date", NullChecks.trimmedText(startDateField));
        dialogHolder.submitRequest("POST", "/leases", finalPayload);
    }
}
