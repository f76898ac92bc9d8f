/*
 * Builds one of two tenancy forms in an action dialog, depending on mode. Mode 0 adds a new tenant
 * to a house picked from a spinner. Any other mode creates an invoice for an existing lease. The
 * list passed to the constructor holds spinner items in mode 0 and lease records otherwise. The
 * Serializable argument carries a list of records in mode 0 and the id of the lease to preselect
 * in the invoice form. Field references go to the submit task, which reads them when pressed.
 */
package app.owner;

import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.evverio.owner.FManageActivity;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class TenantFormConsumer implements Consumer {
    public final int mode;
    public final FManageActivity activity;
    public final ArrayList tenants;
    /**
     * It is cast to a list of JSON records in mode 0 and to a String id in every other mode.
     */
    public final Serializable selectedId;

    public TenantFormConsumer(FManageActivity activity, ArrayList list, Serializable selectedId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.tenants = list;
        this.selectedId = selectedId;
    }

    @Override
    public final void accept(Object dialogParam) {
        FManageActivity activity = this.activity;
        Serializable selectedId = this.selectedId;
        switch (mode) {
            case 0: {
                ActionDialog dialog = (ActionDialog) dialogParam;
                Spinner houseSpinner = activity.addSpinner(dialog.content, "HOUSE", this.tenants);
                LinearLayout content = dialog.content;
                EditText nameField = activity.addInputField(content, "Tenant name", "", InputType.TYPE_CLASS_TEXT);
                EditText phoneField = activity.addInputField(content, "Phone number", "", InputType.TYPE_CLASS_PHONE);
                EditText rentField = activity.addInputField(content, "Monthly rent (KES)", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                EditText dueDayField = activity.addInputField(content, "Due day (1–28)", "5", InputType.TYPE_CLASS_NUMBER);
                // The default start date is today in the Africa/Nairobi zone, as yyyy-MM-dd.
                EditText startDateField = activity.addDatePickerField(content, "Start date", LocalDate.now(ZoneId.of("Africa/Nairobi")).toString());
                content.addView(activity.newTextView("Full monthly rent applies from the first rent month. Rent is fixed for this tenancy.", 14, FManageActivity.mutedColor, false));
                dialog.addButton("Save tenant", new LeaseCreateTask(activity, startDateField, dialog, (ArrayList<JSONObject>) selectedId, houseSpinner, nameField, phoneField, rentField, dueDayField));
                return;
            }
            default: {
                ActionDialog dialog = (ActionDialog) dialogParam;
                ArrayList labels = new ArrayList();
                int selected = 0;
                for (int i = 0; i < this.tenants.size(); i++) {
                    JSONObject lease = (JSONObject) this.tenants.get(i);
                    // Each label joins the tenant name and the label of the house found by looking
                    // up the lease's unit_id in units.
                    labels.add(lease.optString("tenant_name") + " · " + activity.findById("units", lease.optString("unit_id")).optString("label"));
                    // If no lease matches the id, selected stays 0 and the first lease is
                    // preselected.
                    if (lease.optString("id").equals((String) selectedId)) {
                        selected = i;
                    }
                }
                Spinner tenantSpinner = activity.addSpinner(dialog.content, "Tenant", labels);
                tenantSpinner.setSelection(selected);
                LinearLayout content = dialog.content;
                EditText monthField = activity.addPickerField(content, "Invoice month", activity.month);
                // The due-date default comes from the lease selected when the form opens. The
                // tenants list must not be empty, because index 0 is read even when nothing
                // matched.
                JSONObject selectedLease = (JSONObject) this.tenants.get(selected);
                // A due_day of 7 is padded to 07 and appended to the month after a dash. A missing
                // due_day falls back to 5, giving 05.
                String defaultDueDate = activity.month + "-" + String.format(Locale.US, "%02d", selectedLease.optInt("due_day", 5));
                // A tenancy starting after the usual due date is due on its start date.
                EditText dueDateField = activity.addDatePickerField(content, "Due date", (selectedLease.isNull("start_date") || selectedLease.optString("start_date").compareTo(defaultDueDate) <= 0) ? defaultDueDate : selectedLease.optString("start_date"));
                EditText noteField = activity.addInputField(content, "Note (optional)", "", InputType.TYPE_CLASS_TEXT);
                content.addView(activity.newTextView("Includes outstanding rent and any deposit or bills already added. The invoice appears in the tenant account.", 14, FManageActivity.mutedColor, false));
                dialog.addButton("Send to tenant account", new InvoiceCreateTask(activity, dialog, (ArrayList<JSONObject>) this.tenants, tenantSpinner, monthField, dueDateField, noteField));
                return;
            }
        }
    }
}
