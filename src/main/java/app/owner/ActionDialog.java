/*
 * Wraps an AlertDialog around a scrolling column of form content, with a Close button, a message
 * line and one submit button. Callers first add their fields to content, then call addButton and
 * show the dialog. The submit action calls submitRequest, and the reply goes to ApiCallback
 * together with this dialog and the path.
 */
package app.owner;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evverio.owner.FManageActivity;

import org.json.JSONObject;

public final class ActionDialog {
    public final FManageActivity activity;
    public final AlertDialog dialog;
    public final LinearLayout content;
    public final TextView messageView;
    public Button submitButton;

    public ActionDialog(FManageActivity activity, String title) {
        this.activity = activity;
        LinearLayout newColumn = activity.newColumn();
        this.content = newColumn;
        newColumn.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12));
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(newColumn);
        this.dialog = new AlertDialog.Builder(activity).setTitle(activity.localizeLabel(title)).setView(scrollView).setNegativeButton("Close", null).create();
        // The message line starts empty and joins content only through addButton, directly above
        // the submit button.
        this.messageView = activity.newTextView("", 14, Color.rgb(166, 64, 39), false);
    }

    public final void addButton(String label, Runnable runnable) {
        this.content.addView(this.messageView);
        // Before becoming the button's action, the caller's runnable is wrapped in ErrorRunnable
        // kind 1 together with this dialog.
        ErrorRunnable onSubmit = new ErrorRunnable(this, runnable, 1);
        Button addButton = this.activity.addButton(label, onSubmit);
        this.submitButton = addButton;
        this.content.addView(addButton);
    }

    public final void submitRequest(String method, String path, JSONObject body) {
        // Needs addButton to have run first, so that submitButton is set. The dialog must also be
        // shown, since getButton returns null before show.
        FManageActivity activity = this.activity;
        activity.busy = true;
        this.submitButton.setEnabled(false);
        AlertDialog alertDialog = this.dialog;
        // The submit button, back-cancel and the Close button are all disabled while the request
        // runs, so the dialog can't be closed or resubmitted mid-request.
        alertDialog.setCancelable(false);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        activity.api.enqueue(method, path, body, null, new ApiCallback(this, path));
    }
}
