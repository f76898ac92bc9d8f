/*
 * When the dialog's button is pressed, starts building a statement PDF on a background thread
 * named statement-pdf.
 */
package app.owner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.evverio.owner.FManageActivity;

import org.json.JSONObject;

public final class StatementPdfClickListener implements View.OnClickListener {
    public final FManageActivity activity;
    public final AlertDialog dialog;
    public final JSONObject statement;

    public StatementPdfClickListener(FManageActivity activity, AlertDialog dialog, JSONObject statement) {
        this.activity = activity; this.dialog = dialog; this.statement = statement;
    }

    @Override
    public final void onClick(View view) {
        // The positive button is disabled before the thread starts, so another tap cannot start a
        // second thread. Nothing here enables it again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        new Thread(new DialogTaskRunnable(activity, statement, dialog), "statement-pdf").start();
    }
}
