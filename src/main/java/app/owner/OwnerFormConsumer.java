/*
 * Fills an action dialog with the form for one owner task, picked by the mode set at construction.
 * It then attaches the submit button, whose task object reads the fields later. Each case casts
 * the argument to ActionDialog and adds labelled fields and explanatory text to its content column
 * through activity helpers. Where a JSON record is given, fields are seeded from it. Only the form
 * is built here; the task objects passed to addButton receive the same dialog and field references
 * and act when pressed.
 */
package app.owner;

import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.evverio.owner.FManageActivity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class OwnerFormConsumer implements Consumer {
    /**
     * Values 0 to 10 each have their own form, and any other value builds the void-payment form.
     */
    public final int mode;
    public final FManageActivity activity;
    /**
     * May be null only for modes 0 and 1, which fall back to empty or default values. Modes 2, 6,
     * 8 and 10 read it directly.
     */
    public final JSONObject data;

    public OwnerFormConsumer(FManageActivity activity, JSONObject data, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final void accept(Object dialogParam) {
        FManageActivity activity = this.activity;
        JSONObject data = this.data;
        switch (mode) {
            case 0: {
                ActionDialog dialog = (ActionDialog) dialogParam;
                dialog.content.addView(activity.newTextView("Paybill 123456. This sends a real payment request. Confirm the number and amount before continuing.", 14, FManageActivity.mutedColor, false));
                LinearLayout content = dialog.content;
                // The phone defaults to the first lease's phone when the leases list is non-empty,
                // and to empty text otherwise.
                EditText phoneField = activity.addInputField(content, "M-Pesa phone", activity.listOf("leases").isEmpty() ? "" : activity.listOf("leases").get(0).optString("phone"), InputType.TYPE_CLASS_PHONE);
                EditText rentField = activity.addInputField(content, "Rent (whole KES)", "", InputType.TYPE_CLASS_NUMBER);
                // The loop below pairs keys[i] with allocationFields[i], so the returned array
                // must hold at least five fields in the keys order.
                EditText[] allocationFields = activity.addAllocationFields(dialog, rentField);
                if (data != null) {
                    JSONObject allocationsDue = data.optJSONObject("allocations_due");
                    String[] keys = {"rent", "deposit", "electricity", "water", "garbage"};
                    if (allocationsDue != null) {
                        for (int i = 0; i < 5; i++) {
                            // Only positive amounts are copied in; a missing or zero key leaves
                            // the field and its checkbox as built.
                            if (allocationsDue.optLong(keys[i]) > 0L) {
                                // A field's tag holds its checkbox when it has one, so a due
                                // amount also ticks the matching box.
                                Object tag = allocationFields[i].getTag();
                                if (tag instanceof CheckBox) {
                                    ((CheckBox) tag).setChecked(true);
                                }
                                EditText field = allocationFields[i];
                                // Amounts are stored in cents.
                                BigDecimal amount = BigDecimal.valueOf(allocationsDue.optLong(keys[i]), 2);
                                // For 250000 cents, valueOf gives 2500.00, stripTrailingZeros
                                // gives 2.5E+3, and toPlainString prints 2500. For 150050 it
                                // prints 1500.5.
                                field.setText((amount.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : amount.stripTrailingZeros()).toPlainString());
                            }
                        }
                    }
                }
                // With no record the picker starts at the activity's current month; otherwise it
                // starts at the record's rent_month.
                EditText monthField = activity.addPickerField(content, "Rent month", data == null ? activity.month : data.optString("rent_month"));
                // The submit task keeps these same field references and reads their values only
                // when the button is pressed.
                dialog.addButton("Pay with M-Pesa", new FormSubmitAction(activity, allocationFields, dialog, phoneField, monthField));
                return;
            }
            case 1: {
                ActionDialog dialog = (ActionDialog) dialogParam;
                // Serves both adding and editing: a null record leaves name and address empty, and
                // the record goes to the save task unchanged.
                EditText nameField = activity.addInputField(dialog.content, "HOSTEL name", data == null ? "" : data.optString("name"), InputType.TYPE_CLASS_TEXT);
                EditText addressField = activity.addInputField(dialog.content, "Location / address", data == null ? "" : data.optString("address"), InputType.TYPE_CLASS_TEXT);
                dialog.addButton("Save HOSTEL", new SaveActionTask(activity, dialog, data, nameField, addressField, 0));
                return;
            }
            case 2: {
                ActionDialog dialog = (ActionDialog) dialogParam;
                LinearLayout content = dialog.content;
                EditText phoneField = activity.addInputField(content, "Tenant phone number", data.optString("phone"), InputType.TYPE_CLASS_PHONE);
                // 129: text input with password variation
                EditText passwordField = activity.addInputField(content, "New password (minimum 8 characters)", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                content.addView(activity.newTextView("This creates or resets access to this tenancy only. Previous tenant sessions will be signed out. Share the phone number and password privately with this tenant.", 15, FManageActivity.mutedColor, false));
                // Here the second field is the password, while mode 6 puts the name in that slot;
                // the final 1 or 2 tells SaveActionTask which it has.
                dialog.addButton("Save tenant login", new SaveActionTask(activity, dialog, data, phoneField, passwordField, 1));
                return;
            }
            case 3: {
                ActionDialog dialog = (ActionDialog) dialogParam;
                Spinner typeSpinner = activity.addSpinner(dialog.content, "Charge type", Arrays.asList("Deposit", "Electricity", "Water", "Garbage"));
                LinearLayout content = dialog.content;
                EditText amountField = activity.addInputField(content, "Amount owed (KES)", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                EditText monthField = activity.addPickerField(content, "Charge month", activity.month);
                EditText noteField = activity.addInputField(content, "Note (optional)", "", InputType.TYPE_CLASS_TEXT);
                // The id is created once, when the form opens, so every press of Save charge hands
                // RequestTask the same id.
                String requestId = UUID.randomUUID().toString();
                dialog.addButton("Save charge", new RequestTask(activity, dialog, requestId, this.data, typeSpinner, amountField, monthField, noteField));
                return;
            }
            case 4: {
                ActionDialog dialog = (ActionDialog) dialogParam;
                EditText reasonField = activity.addInputField(dialog.content, "Reason (5+ characters)", "", InputType.TYPE_CLASS_TEXT);
                dialog.content.addView(activity.newTextView("Payments are kept. Removing a paid charge can leave a credit.", 14, FManageActivity.mutedColor, false));
                // Shares ConfirmActionTask with the void-payment form below; the final 0 or 1
                // tells them apart.
                dialog.addButton("Remove charge", new ConfirmActionTask(activity, dialog, this.data, reasonField, 0));
                return;
            }
            case 5: {
                ActionDialog dialog = (ActionDialog) dialogParam;
                dialog.content.addView(activity.newTextView("Check their phone first. The same temporary login details will be sent; no password is changed.", 15, FManageActivity.mutedColor, false));
                // The final 1 selects the login resend. Mode 8 uses 0 for the reminder SMS, and
                // mode 7 uses 2 to end the tenancy at once.
                dialog.addButton("Send login SMS", new ActionRunnable(activity, dialog, data, 1));
                return;
            }
            case 6: {
                ActionDialog dialog = (ActionDialog) dialogParam;
                LinearLayout content = dialog.content;
                EditText nameField = activity.addInputField(content, "Tenant name", data.optString("tenant_name"), InputType.TYPE_CLASS_TEXT);
                EditText phoneField = activity.addInputField(content, "Phone number", data.optString("phone"), InputType.TYPE_CLASS_PHONE);
                content.addView(activity.newTextView("Changing the phone number also changes their sign-in number and signs out their previous sessions.", 14, FManageActivity.mutedColor, false));
                dialog.addButton("Save tenant information", new SaveActionTask(activity, dialog, data, phoneField, nameField, 2));
                return;
            }
            case 7: {
                ActionDialog dialog = (ActionDialog) dialogParam;
                // Added before the date field, so this button appears above it, and its task is
                // not given the date field.
                dialog.content.addView(activity.addTextButton("End tenancy now", true, new ActionRunnable(activity, dialog, data, 2)));
                LinearLayout content = dialog.content;
                // The default end date is today in the Africa/Nairobi zone, not the device zone,
                // written as yyyy-MM-dd.
                EditText endDateField = activity.addDatePickerField(content, "End date", LocalDate.now(ZoneId.of("Africa/Nairobi")).toString());
                content.addView(activity.newTextView("The house stays occupied through this date and becomes vacant the next day. Full rent applies for the final month. Receipts and balances are kept.", 14, FManageActivity.mutedColor, false));
                // This overload takes the date field first and has no mode argument.
                dialog.addButton("Confirm end date", new ConfirmActionTask(activity, endDateField, dialog, data));
                return;
            }
            case 8: {
                ActionDialog dialog = (ActionDialog) dialogParam;
                dialog.content.addView(activity.newTextView("Send an SMS to " + data.optString("tenant_name") + " using your Mobitech credits?", 15, FManageActivity.mutedColor, false));
                dialog.addButton("Send SMS reminder", new ActionRunnable(activity, dialog, data, 0));
                return;
            }
            case 9: {
                ActionDialog dialog = (ActionDialog) dialogParam;
                EditText labelField = activity.addInputField(dialog.content, "HOUSE number / name", "", InputType.TYPE_CLASS_TEXT);
                Spinner typeSpinner = activity.addSpinner(dialog.content, "House type", Arrays.asList("Single house", "One bedroom", "Two bedroom", "Three bedroom", "Bedsitter"));
                // Unlike mode 10, no list of type codes goes along with the spinner.
                dialog.addButton("Save HOUSE", new FormSubmitAction(activity, dialog, this.data, labelField, typeSpinner));
                return;
            }
            case 10: {
                ActionDialog dialog = (ActionDialog) dialogParam;
                ArrayList properties = new ArrayList();
                // Archived hostels are left out, so spinner positions index this filtered list;
                // the same list is therefore passed to RequestTask.
                for (JSONObject property : activity.listOf("properties")) {
                    if (!FManageActivity.isArchived(property)) {
                        properties.add(property);
                    }
                }
                ArrayList propertyNames = new ArrayList();
                int selected = 0;
                for (int i = 0; i < properties.size(); i++) {
                    propertyNames.add(((JSONObject) properties.get(i)).optString("name"));
                    // Preselects the house's current hostel. If that hostel is archived or not
                    // found, selected stays 0 and the first active hostel shows.
                    if (((JSONObject) properties.get(i)).optString("id").equals(this.data.optString("property_id"))) {
                        selected = i;
                    }
                }
                Spinner propertySpinner = activity.addSpinner(dialog.content, "HOSTEL", propertyNames);
                propertySpinner.setSelection(selected);
                LinearLayout content = dialog.content;
                EditText labelField = activity.addInputField(content, "HOUSE name / number", this.data.optString("label"), InputType.TYPE_CLASS_TEXT);
                // Codes are in the same order as the display labels below, so a spinner position
                // maps directly to a code.
                List houseTypes = Arrays.asList("single_house", "one_bedroom", "two_bedroom", "three_bedroom", "bedsitter");
                Spinner typeSpinner = activity.addSpinner(content, "House type", Arrays.asList("Single house", "One bedroom", "Two bedroom", "Three bedroom", "Bedsitter"));
                // indexOf returns -1 for an empty or unknown house_type, and max turns that into
                // 0, the first type.
                typeSpinner.setSelection(Math.max(0, houseTypes.indexOf(this.data.optString("house_type"))));
                dialog.addButton("Save HOUSE", new RequestTask(activity, dialog, this.data, properties, propertySpinner, labelField, houseTypes, typeSpinner));
                return;
            }
            default: {
                ActionDialog dialog = (ActionDialog) dialogParam;
                dialog.content.addView(activity.newTextView("Voiding retains the original payment and removes it from rent totals. Record a replacement afterward if needed.", 16, FManageActivity.mutedColor, false));
                EditText reasonField = activity.addInputField(dialog.content, "Correction reason (5+ characters)", "", InputType.TYPE_CLASS_TEXT);
                dialog.addButton("Void payment", new ConfirmActionTask(activity, dialog, this.data, reasonField, 1));
                return;
            }
        }
    }
}
