/*
 * Validates and submits one of three dialog forms when run. The mode is fixed by which constructor
 * built the object: 0 is a gateway payment split across allocations, 1 is a new unit for a
 * property, and 2 is a password change. The shared fields source, input and view hold different
 * widgets per mode, and run casts them back. Modes 1 and 2 go straight to
 * ActionDialog.submitRequest. Mode 0 first stores the request under the activity's pending key and
 * then calls submitGatewayPayment.
 */
package app.owner;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.evverio.owner.FManageActivity;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

public final class FormSubmitAction implements Runnable {
    public final int mode;
    public final FManageActivity activity;
    public final ActionDialog dialogHolder;
    /**
     * An EditText[] of allocation fields in mode 0, the property JSONObject in mode 1, and the
     * current-password EditText in mode 2.
     */
    public final Object source;
    public final EditText input;
    /**
     * The rent-month field in mode 0, the unit-type Spinner in mode 1, and the confirm-password
     * field in mode 2.
     */
    public final View view;

    public FormSubmitAction(FManageActivity activity, EditText[] source, ActionDialog dialogHolder, EditText input, EditText view) {
        this.mode = 0;
        this.activity = activity; this.source = source; this.dialogHolder = dialogHolder; this.input = input; this.view = view;
    }


    public FormSubmitAction(FManageActivity activity, ActionDialog holder, JSONObject source, EditText input, Spinner unitType) { this.mode = 1; this.activity = activity;this.dialogHolder = holder; this.source = source; this.input = input; this.view = unitType; }

    /**
     * Arguments are stored crosswise. source becomes input, input becomes view, and oldPassword
     * becomes source, which run reads as the current password.
     */
    public FormSubmitAction(FManageActivity activity, EditText source, EditText input, ActionDialog dialogHolder, EditText oldPassword) { this.mode = 2; this.activity = activity; this.input = source; this.view = input; this.dialogHolder = dialogHolder; this.source = oldPassword; }

    @Override
    public final void run() {
        switch (mode) {
            case 0: { final EditText[] amounts = (EditText[]) source; final ActionDialog holder = dialogHolder; final FManageActivity activity = this.activity;
                JSONObject allocations;
                long total;
                try {
                    allocations = FManageActivity.parseAmounts(amounts);
                    total = FManageActivity.totalAllocated(allocations);
                    // Amounts are in hundredths of a shilling, as amount_kes = total / 100 shows,
                    // so 100 is 1 KES and 15,000,000 is 150,000 KES. A parse failure and an
                    // out-of-range total both end in the catch below with the same message.
                    if (total < 100 || total > 15_000_000) {
                        throw new Exception();
                    }
                    String[] keys = new String[]{"rent", "deposit", "electricity", "water", "garbage"};
                    for (int i = 0; i < keys.length; i++) {
                        // Each listed allocation must be whole shillings. For example, 250050
                        // (2,500.50 KES) leaves remainder 50 and is rejected. Keys absent from
                        // allocations read as 0 and pass.
                        if (allocations.optLong(keys[i]) % 100 != 0) {
                            throw new Exception();
                        }
                    }
                } catch (Exception error) {
                    holder.messageView.setText("Enter whole KES amounts totalling 1–150,000.");
                    return;
                }
                // Each run makes a new random request_id. The same object is stored and sent, so a
                // retry from storage carries that id.
                final JSONObject request = FManageActivity.jsonOf(
                        "request_id", UUID.randomUUID().toString(),
                        "phone", NullChecks.trimmedText(input),
                        "amount_kes", (int) (total / 100),
                        "rent_month", NullChecks.trimmedText((EditText) view),
                        "allocations", allocations
                );
                try {
                    // The request is stored before it is sent. If storing fails, nothing is sent.
                    activity.prefs.putSecret(activity.pendingRequestKey(), request.toString());
                } catch (Exception secureStorageError) {
                    holder.messageView.setText("Could not save the request for retry.");
                    return;
                }
                activity.submitGatewayPayment(request, holder);
                return;
            }
            case 1: { final JSONObject property = (JSONObject) source; final EditText nameInput = input; final Spinner typeSpinner = (Spinner) view; final ActionDialog holder = dialogHolder;
                // The spinner position indexes this fixed list, so the spinner's items must be in
                // the same order. A position outside the list throws.
                holder.submitRequest("POST", "/units", FManageActivity.jsonOf(
                        "property_id", property.optString("id"),
                        "label", NullChecks.trimmedText(nameInput),
                        "house_type", Arrays.asList(new String[]{"single_house", "one_bedroom", "two_bedroom", "three_bedroom",
                                "bedsitter"}).get(typeSpinner.getSelectedItemPosition())
                ));
                return;
            }
            default: { final EditText oldPassword = (EditText) source; final EditText newPassword = input; final FManageActivity activity = this.activity;
                final String replacement = newPassword.getText().toString();
                // Checks run in order: the two new passwords must match, then the length must be 8
                // to 128. Neither password is trimmed.
                if (!replacement.equals(((EditText) view).getText().toString())) {
                    dialogHolder.messageView.setText("The new passwords do not match.");
                } else if (replacement.length() < 8 || replacement.length() > 128) {
                    dialogHolder.messageView.setText("Use 8–128 characters for the new password.");
                } else dialogHolder.submitRequest(
                        "POST",
                        activity.tenantMode ? "/auth/tenant/password" : "/auth/password",
                        FManageActivity.jsonOf("current_password", oldPassword.getText().toString(), "new_password", replacement)
                );
                return;
            }
        }
    }
}
