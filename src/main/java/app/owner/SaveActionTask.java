/*
 * Submits one of three two-field forms through the dialog holder, chosen by mode. Mode 0 creates
 * or edits a property, mode 1 sends login details for a lease, and mode 2 updates a lease's phone
 * and tenant name. The property field holds the property in mode 0 and the lease in the other
 * modes, and firstField and secondField change meaning the same way. The response returns through
 * ApiCallback with the request path, which decides the follow-up.
 */
package app.owner;

import android.widget.EditText;

import com.evverio.owner.FManageActivity;

import org.json.JSONObject;

public final class SaveActionTask implements Runnable {
    public final int mode;
    public final FManageActivity activity;
    public final ActionDialog dialogHolder;
    public final JSONObject property;
    public final EditText firstField;
    public final EditText secondField;

    public SaveActionTask(FManageActivity activity, ActionDialog holder, JSONObject property, EditText firstField, EditText secondField, int mode) {
        this.mode = mode; this.activity = activity; this.dialogHolder = holder; this.property = property; this.firstField = firstField; this.secondField = secondField;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: { final JSONObject target = this.property; final EditText firstInput = this.firstField; final EditText secondInput = this.secondField; final ActionDialog holder = this.dialogHolder;
                // A null target means a new property POSTed to /properties, which resets the list
                // filters on success. Otherwise the request is a PATCH to /properties/ followed by
                // the id.
                holder.submitRequest(target == null ? "POST" : "PATCH", target == null ? "/properties" : "/properties/" + target.optString("id"), FManageActivity.jsonOf(
                        "name", NullChecks.trimmedText(firstInput),
                        "address", NullChecks.trimmedText(secondInput)
                ));
                return;
            }
            case 1: { final ActionDialog holder = this.dialogHolder; final JSONObject lease = this.property; final EditText username = this.firstField; final EditText password = this.secondField;
                // The phone is trimmed but the password is sent exactly as typed, so spaces at
                // either end stay part of it.
                holder.submitRequest("POST", "/leases/" + lease.optString("id") + "/access", FManageActivity.jsonOf(
                        "phone", NullChecks.trimmedText(username),
                        "password", password.getText().toString()
                ));
                return;
            }
            default: { final ActionDialog holder = this.dialogHolder; final JSONObject lease = this.property; final EditText phone = this.firstField; final EditText name = this.secondField;
                // Reached for any mode other than 0 and 1. Both fields are trimmed before sending.
                holder.submitRequest("PATCH", "/leases/" + lease.optString("id") + "/contact", FManageActivity.jsonOf(
                        "phone", NullChecks.trimmedText(phone),
                        "tenant_name", NullChecks.trimmedText(name)
                ));
                return;
            }
        }
    }
}
