/*
 * Builds the record-payment form in an action dialog and hands its fields to PaymentRecordTask.
 * With an empty tenant id, the owner picks a tenant from a spinner. Otherwise the entry at index
 * is shown as a heading and the spinner is null, so the task must rely on index. The optional
 * month, date and receipt fields sit in a column that starts hidden and is given to a text
 * button's runner.
 */
package app.owner;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.evverio.owner.FManageActivity;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

public final class PaymentFormConsumer implements Consumer {
    public final FManageActivity activity;
    public final String tenantId;
    public final ArrayList items;
    public final int index;
    public final ArrayList entries;

    public PaymentFormConsumer(FManageActivity activity, String tenantId, ArrayList items, int index, ArrayList entries) {
        this.activity = activity;
        this.tenantId = tenantId;
        this.items = items;
        this.index = index;
        this.entries = entries;
    }

    @Override
    public final void accept(Object dialogParam) {
        ActionDialog dialog = (ActionDialog) dialogParam;
        final FManageActivity activity = this.activity;
        boolean empty = tenantId.isEmpty();
        ArrayList items = this.items;
        int index = this.index;
        Spinner tenantSpinner;
        if (empty) {
            tenantSpinner = activity.addSpinner(dialog.content, "Tenant", items);
        } else {
            // The tenant is already chosen, so show it as a heading instead of a picker.
            dialog.content.addView(activity.newTextView((String) items.get(index), 18, activity.accentColor, true));
            tenantSpinner = null;
        }
        // The rent input is added here and passed straight to buildAllocationFields; only the
        // returned array reaches the task.
        EditText[] allocationFields = activity.addAllocationFields(dialog, activity.addInputField(dialog.content, "Rent received (KES)", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL));
        LinearLayout content = dialog.content;
        Spinner methodSpinner = activity.addSpinner(content, "Payment method", Arrays.asList("M-Pesa", "Bank transfer", "Cash"));
        // A saved method of Cash or Bank transfer preselects it. Any other value, or any exception
        // while reading or comparing, leaves M-Pesa at position 0.
        try {
            String lastMethod = activity.prefs.getSecret("last_method");
            if (lastMethod.equals("Cash")) {
                methodSpinner.setSelection(2);
            } else if (lastMethod.equals("Bank transfer")) {
                methodSpinner.setSelection(1);
            }
        } catch (Exception exception) {
            // Keep the default method.
        }
        LinearLayout detailsColumn = activity.newColumn();
        detailsColumn.setVisibility(View.GONE);
        content.addView(activity.addTextButton("Date, month & receipt (optional)", false, new ActionRunner(detailsColumn, 25)));
        content.addView(detailsColumn);
        // These fields keep their defaults while hidden, so saving without opening the column uses
        // the current month and today in Nairobi.
        EditText monthField = activity.addPickerField(detailsColumn, "Rent month", activity.month);
        EditText dateField = activity.addDatePickerField(detailsColumn, "Date received", LocalDate.now(ZoneId.of("Africa/Nairobi")).toString());
        EditText receiptField = activity.addInputField(detailsColumn, "Receipt reference (optional)", "", InputType.TYPE_CLASS_TEXT);
        content.addView(activity.newTextView("Defaults: rent month " + activity.month + ", received today. Record money already received. Unpaid rent carries forward.", 14, FManageActivity.mutedColor, false));
        // Both the possibly null spinner and index go to the task, covering both ways the tenant
        // can be chosen.
        dialog.addButton("Save payment", new PaymentRecordTask(activity, monthField, dateField, allocationFields, dialog, entries, tenantSpinner, index, methodSpinner, receiptField));
    }
}
