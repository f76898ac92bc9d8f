/*
 * Fills an ActionDialog with one of two forms, chosen by which constructor built the consumer.
 * Mode 0 asks the user to confirm hiding or restoring a record and passes the request to
 * ArchiveRunnable. Mode 1 builds the SMS password-reset form and connects a resend timer and
 * SmsResetConfirm to it. The fields label, flag and extra hold different values in each mode, so
 * accept reads them only the way its own branch expects.
 */
package app.owner;

import android.app.Dialog;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evverio.owner.FManageActivity;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class DialogConsumer implements Consumer {
	public final FManageActivity activity;
	public final String label;
	public final boolean flag;
	/**
	 * In mode 0 this holds the record JSONObject; in mode 1 it holds a String passed on to
	 * SmsResetConfirm, and accept casts it to match.
	 */
	public final Object extra;
	public final int mode;

	/**
	 * In mode 0, originalTitle becomes label, which ArchiveRunnable uses as the first path
	 * segment, and flag true means restore rather than remove.
	 */
	public DialogConsumer(FManageActivity activity, boolean flag, String originalTitle, JSONObject data) {
		this.mode = 0;
		this.activity = activity;
		this.flag = flag;
		this.label = originalTitle;
		this.extra = data;
	}

	public DialogConsumer(FManageActivity activity, String phone, boolean isTenant, String originalTitle) {
		this.mode = 1;
		this.activity = activity;
		this.label = phone;
		this.flag = isTenant;
		this.extra = originalTitle;
	}

	@Override
	public final void accept(Object item) {
		Object extra = this.extra;
		switch (this.mode) {
			case 0: {
				ActionDialog dialog = (ActionDialog) item;
				FManageActivity activity = this.activity;
				ViewGroup group = dialog.content;
				boolean restore = this.flag;
				group.addView(activity.newTextView(restore
						? "Show this record again?"
						: "This hides the record. Receipts and balances are kept. Use Show removed houses or Show removed tenancies to restore it.",
						15, FManageActivity.mutedColor, false));
				// With label "leases" and a record whose id is "7", Remove posts to
				// /leases/7/archive and Restore posts to /leases/7/restore.
				dialog.addButton(restore ? "Restore" : "Remove",
						new ArchiveRunnable(activity, dialog, this.label, (JSONObject) extra, restore));
				// Only the remove action gets a recoloured submit button; restore keeps the
				// default look.
				if (!restore) {
					dialog.submitButton.setBackground(activity.roundedBackground(Color.rgb(183, 28, 33)));
					dialog.submitButton.setTextColor(Color.WHITE);
				}
				return;
			}
			default: {
				ActionDialog dialog = (ActionDialog) item;
				FManageActivity activity = this.activity;
				String phone = this.label;
				dialog.content.addView(activity.newTextView("If " + phone + " matches your selected account type, a code "
						+ "has been sent. Enter it below within 5 minutes.", 15, FManageActivity.mutedColor, false));
				LinearLayout content = dialog.content;
				EditText codeField = activity.addInputField(content, "6-digit SMS code", "", InputType.TYPE_CLASS_NUMBER);
				// The length filter stops typing at six characters; it does not check that they
				// are digits.
				codeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
				EditText passwordField = activity.addInputField(content, "New password (minimum 8 characters)", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				EditText confirmField = activity.addInputField(content, "Type new password again", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				boolean isTenant = this.flag;
				Button resendBtn = activity.addButton("Send another code in 60s",
						new ResetSmsRunnable(activity, dialog, phone, isTenant));
				// The resend button starts disabled, and the timer created next receives it along
				// with the dialog.
				resendBtn.setEnabled(false);
				content.addView(resendBtn);
				ResendCodeTimer timer = new ResendCodeTimer(activity, dialog, resendBtn);
				DialogShowListener showListener = new DialogShowListener(timer);
				Dialog window = dialog.dialog;
				window.setOnShowListener(showListener);
				window.setOnDismissListener(new DismissListener(1, timer));
				dialog.addButton("Reset password", new SmsResetConfirm(activity, passwordField, codeField,
						dialog, confirmField, isTenant, phone, (String) extra));
				// FLAG_SECURE: keep the reset screen out of screenshots
				window.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
				return;
			}
		}
	}
}
