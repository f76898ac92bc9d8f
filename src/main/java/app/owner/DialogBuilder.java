/*
 * Consumer that fills an ActionDialog's content with the fields for one of three forms, chosen by
 * kind, and attaches a button whose action does the work. Kind 0 builds the reminder setting, kind
 * 1 the password change form and any other kind the rent month picker. It only builds views;
 * saving happens in UiAction or FormSubmitAction when the button is pressed.
 */
package app.owner;

import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evverio.owner.FManageActivity;

import java.util.function.Consumer;

public final class DialogBuilder implements Consumer {

    public final int kind;

    public final FManageActivity activity;

    public DialogBuilder(FManageActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(Object target) {
        FManageActivity activity = this.activity;
        switch (kind) {
            case 0: {
                ActionDialog dialog = (ActionDialog) target;
                CheckBox automatic = new CheckBox(activity);
                automatic.setText("Automatic SMS reminders");
                // The box starts from activity.autoRefresh so the dialog shows the current
                // setting, and the kind 1 UiAction receives the box so it can read its state on
                // Save.
                automatic.setChecked(activity.autoRefresh);
                dialog.content.addView(automatic);
                dialog.content.addView(activity.newTextView(
                        "Three days before rent is due, on the due date, and seven days afterward while money is owed. SMS uses your Mobitech credits. Reminders also appear in tenant invoices.",
                        15,
                        FManageActivity.mutedColor,
                        false));
                dialog.addButton("Save", new UiAction(activity, dialog, automatic, 1));
                return;
            }
            case 1: {
                ActionDialog dialog = (ActionDialog) target;
                // All three fields use the password input type, so the typed text is masked.
                EditText current = activity.addInputField(dialog.content, "Current password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                EditText replacement = activity.addInputField(dialog.content, "New password (minimum 8 characters)", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                EditText confirmation = activity.addInputField(dialog.content, "Type the new password again", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                dialog.content.addView(activity.newTextView(
                        "After saving, you will sign in again with your new password. Other sessions will also be signed out.",
                        15,
                        FManageActivity.mutedColor,
                        false));
                // FormSubmitAction receives the new, confirmation and dialog arguments before the
                // current field, which differs from the order the fields appear on screen.
                dialog.addButton("Save new password", new FormSubmitAction(activity, replacement, confirmation, dialog, current));
                return;
            }
            default: {
                ActionDialog dialog = (ActionDialog) target;
                // The picker starts at activity.month. The kind 2 UiAction receives the field
                // before the dialog, the reverse of kind 0's argument order.
                EditText monthInput = activity.addPickerField(dialog.content, "Rent month", activity.month);
                dialog.addButton("Apply", new UiAction(activity, monthInput, dialog, 2));
                return;
            }
        }
    }

}
