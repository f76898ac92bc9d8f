/*
 * Sends a confirmed action from an ActionDialog. actionKind 0 voids a charge, 1 voids a payment,
 * and any other kind ends a lease. Each posts the trimmed text of one input to a path built from
 * the item's id, through ActionDialog.submitRequest. That dialog's submit button must already
 * exist.
 */
package app.owner;

import android.widget.EditText;

import com.evverio.owner.FManageActivity;

import java.time.LocalDate;

import org.json.JSONObject;

public final class ConfirmActionTask implements Runnable {
    public final int actionKind;
    public final FManageActivity activity;
    public final ActionDialog holder;
    public final JSONObject item;
    public final EditText reasonInput;

    public ConfirmActionTask(FManageActivity activity, ActionDialog actionDialog, JSONObject item, EditText reasonInput, int actionKind) {
        this.actionKind = actionKind;
        this.activity = activity;
        this.holder = actionDialog;
        this.item = item;
        this.reasonInput = reasonInput;
    }

    public ConfirmActionTask(FManageActivity activity, EditText reasonInput, ActionDialog actionDialog, JSONObject item) {
        // This constructor fixes actionKind at 2, so it always builds the end-tenancy request.
        this.actionKind = 2;
        this.activity = activity;
        this.reasonInput = reasonInput;
        this.holder = actionDialog;
        this.item = item;
    }

    @Override
    public final void run() {
        final ActionDialog actionDialog = this.holder;
        final JSONObject item = this.item;
        final FManageActivity activity = this.activity;
        final EditText input = this.reasonInput;
        int i = this.actionKind;
        switch (i) {
            case 0: {
                // The item's id goes into the path, and the trimmed input is sent under the key
                // reason.
                actionDialog.submitRequest("POST", "/charges/" + item.optString("id") + "/void", FManageActivity.jsonOf("reason", NullChecks.trimmedText(input)));
                return;
            }
            case 1: {
                actionDialog.submitRequest("POST", "/payments/" + item.optString("id") + "/void", FManageActivity.jsonOf("reason", NullChecks.trimmedText(input)));
                return;
            }
            default: {
                String endDate = input.getText().toString().trim();
                // Throws on an invalid date before anything is sent
                LocalDate.parse(endDate);
                // The text is read twice, once for parsing and once through NullChecks.trimmedText
                // for the body. Because parsing comes first, a value that is not an ISO
                // year-month-day date throws from run before busy is set or any button is
                // disabled.
                actionDialog.submitRequest("POST", "/leases/" + item.optString("id") + "/end", FManageActivity.jsonOf("end_date", NullChecks.trimmedText(input)));
                return;
            }
        }
    }
}
