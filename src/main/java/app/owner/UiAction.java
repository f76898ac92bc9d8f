/*
 * Carries out one of several small UI steps, chosen by kind and normally posted to the main
 * thread. Its steps deliver a request result to a callback, save the reminder toggle, change the
 * viewed month, share a generated PDF statement, or re-render the tenant list with a new filter.
 * target, value and extra are untyped, and each branch casts them in its own way.
 */
package app.owner;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.evverio.owner.FManageActivity;

import java.io.File;
import java.time.YearMonth;

import org.json.JSONObject;

public final class UiAction implements Runnable {

    public final int kind;

    public final Object target;
    public final Object value;
    public final Object extra;

    public UiAction(Object target, Object value, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((ResultCallback) target).onResult((JSONObject) value, (ApiException) extra);
                break;
            case 1: {
                JSONObject body = FManageActivity.jsonOf("enabled", ((CheckBox) extra).isChecked());
                ((ActionDialog) value).submitRequest("PATCH", "/owner/reminders", body);
                return;
            }
            case 2: {
                EditText monthInput = (EditText) value;
                FManageActivity activity = (FManageActivity) target;
                // Rejects text that is not a valid year-month before storing it.
                YearMonth.parse(monthInput.getText().toString().trim());
                activity.month = monthInput.getText().toString().trim();
                ((ActionDialog) extra).dialog.dismiss();
                // The reload comes after month is set, so it uses the new month.
                activity.loadAccount();
                break;
            }
            case 3: {
                FManageActivity activity = (FManageActivity) target;
                // Skips the share if the activity was destroyed while the PDF was being built.
                if (!activity.isDestroyed()) {
                    ((AlertDialog) value).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    Uri uri = Uri.parse("content://" + activity.getPackageName() + ".statements/"
                            + ((File) extra).getName());
                    Intent intent = new Intent(Intent.ACTION_SEND)
                            .setType("application/pdf")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setClipData(ClipData.newRawUri("Tenant statement", uri));
                    try {
                        activity.startActivity(Intent.createChooser(intent, "Share tenant statement"));
                    } catch (Exception e) {
                        activity.showMessage("No app is available to share PDFs.");
                    }
                }
                return;
            }
            default: {
                Spinner filterSpinner = (Spinner) value;
                FManageActivity activity = (FManageActivity) target;
                // Position 1 maps to "all", 2 to "arrears", and anything else, including 0 or no
                // selection, to "current".
                activity.tenantFilter = filterSpinner.getSelectedItemPosition() == 1
                        ? "all"
                        : filterSpinner.getSelectedItemPosition() == 2
                                ? "arrears"
                                : "current";
                LinearLayout layout = (LinearLayout) extra;
                layout.removeAllViews();
                // Temporarily redirect the activity's content layout so the list renders into this one.
                LinearLayout previous = activity.contentLayout;
                activity.contentLayout = layout;
                try {
                    activity.showTenantList(activity.tenantFilter);
                } finally {
                    activity.contentLayout = previous;
                }
                break;
            }
        }
    }
}
