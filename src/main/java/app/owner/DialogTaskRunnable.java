/*
 * Runs one of two dialog follow-ups, chosen by the constructor used; both take the same three
 * types in a different order. The (data, dialog) form builds a statement PDF from the record and
 * hands the file or an error back to the UI thread. The (dialog, data) form closes the dialog and
 * opens the optional-charge form for the same record.
 */
package app.owner;

import android.app.AlertDialog;
import android.app.Dialog;

import com.evverio.owner.FManageActivity;

import java.io.File;

import org.json.JSONObject;

import app.pribeto.RentDocuments;

public final class DialogTaskRunnable implements Runnable {
    public final int mode;
    public final FManageActivity activity;
    public final AlertDialog dialog;
    public final JSONObject data;

    public DialogTaskRunnable(FManageActivity activity, AlertDialog dialog, JSONObject data) {
        this.mode = 1;
        this.activity = activity;
        this.dialog = dialog;
        this.data = data;
    }

    public DialogTaskRunnable(FManageActivity activity, JSONObject data, AlertDialog dialog) {
        this.mode = 0;
        this.activity = activity;
        this.data = data;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        JSONObject data = this.data;
        Dialog dialog = this.dialog;
        FManageActivity activity = this.activity;
        switch (mode) {
            case 0: {
                try {
                    // Only the results touch views, through runOnUiThread, so the PDF build itself
                    // can run on a worker thread. Any exception becomes an error shown for the
                    // dialog.
                    File file = RentDocuments.buildStatementPdf(activity, data);
                    activity.runOnUiThread(new UiAction(activity, dialog, file, 3));
                    return;
                } catch (Exception exception) {
                    activity.runOnUiThread(new ErrorRunnable(activity, dialog, 0));
                    return;
                }
            }
            default: {
                // Dismissing first leaves only the new form on screen.
                dialog.dismiss();
                activity.showFormDialog("Add optional charge", new OwnerFormConsumer(activity, data, 3));
                return;
            }
        }
    }
}
