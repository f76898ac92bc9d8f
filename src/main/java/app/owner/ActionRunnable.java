/*
 * Runs one of three lease or invoice actions from an ActionDialog, selected by mode. Mode 0 posts
 * an invoice reminder, mode 1 posts a welcome SMS for a lease, and any other mode asks for
 * confirmation before ending a tenancy.
 */
package app.owner;

import android.app.AlertDialog;

import com.evverio.owner.FManageActivity;

import org.json.JSONObject;

public final class ActionRunnable implements Runnable {
	public final FManageActivity activity;
	public final ActionDialog dialog;
	public final JSONObject data;
	public final int mode;

	public ActionRunnable(FManageActivity activity, ActionDialog dialog, JSONObject data, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.dialog = dialog;
		this.data = data;
	}

	@Override
	public final void run() {
		switch (this.mode) {
			case 0: {
				// optString returns an empty string when the record has no id, which gives the
				// path /invoices//remind.
				dialog.submitRequest("POST", "/invoices/" + data.optString("id") + "/remind", FManageActivity.jsonOf());
				return;
			}
			case 1: {
				dialog.submitRequest("POST", "/leases/" + data.optString("id") + "/welcome-sms", FManageActivity.jsonOf());
				return;
			}
			default: {
				// Nothing is sent here; only the End now button calls EndTenancyClickListener, and
				// Cancel just closes the alert.
				new AlertDialog.Builder(activity).setTitle("End tenancy now?").setMessage("The house "
						+ "becomes vacant immediately. Rent records, receipts and any remaining balance are kept.")
						.setNegativeButton("Cancel", null)
						.setPositiveButton("End now", new EndTenancyClickListener(activity, dialog, data)).show();
				return;
			}
		}
	}
}
