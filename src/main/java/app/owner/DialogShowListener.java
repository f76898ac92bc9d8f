/*
 * Calls start on the ResendCodeTimer whenever the dialog is shown, so the timer begins only once
 * the dialog is visible.
 */
package app.owner;

import android.content.DialogInterface;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final ResendCodeTimer starter;

    public DialogShowListener(ResendCodeTimer starter) {
        this.starter = starter;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        starter.start();
    }
}
