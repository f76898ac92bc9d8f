/*
 * Builds the first step of an SMS password reset: a phone field filled in with the given number, a
 * short note and a Send SMS code button. The button runs ResetSmsRunnable in the mode that reads
 * this field, checks the number and sends the request. isTenant is passed through unchanged and
 * picks the tenant or owner endpoint there.
 */
package app.owner;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evverio.owner.FManageActivity;

import java.util.function.Consumer;

public final class ResetCodeConsumer implements Consumer {
	public final FManageActivity activity;
	public final String phone;
	public final boolean isTenant;

	public ResetCodeConsumer(FManageActivity activity, String phone, boolean isTenant) {
		super();
		this.activity = activity;
		this.phone = phone;
		this.isTenant = isTenant;
	}

	@Override
	public final void accept(Object item) {
		ActionDialog dialog = (ActionDialog) item;
		FManageActivity activity = this.activity;
		LinearLayout content = dialog.content;
		EditText phoneField = activity.addInputField(content, "Registered phone number", this.phone,
				EditorInfo.TYPE_CLASS_PHONE);
		content.addView(activity.newTextView("We will send a six-digit code to the "
				+ "phone number on your account. It expires in 5 minutes.", 15, FManageActivity.mutedColor, false));
		dialog.addButton("Send SMS code", new ResetSmsRunnable(activity, phoneField, dialog, this.isTenant));
	}
}
