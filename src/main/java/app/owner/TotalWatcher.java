/*
 * Text watcher that recomputes a running total and an allocation summary whenever an amount field
 * changes. Each change parses all the fields twice, once for the total formatted by formatKes and
 * once for allocationSummary, and writes both results on two lines of totalView.
 */
package app.owner;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.evverio.owner.FManageActivity;

public final class TotalWatcher implements TextWatcher {

    public final FManageActivity activity;

    public final TextView totalView;

    public final EditText[] amountFields;

    public TotalWatcher(FManageActivity activity, TextView totalView, EditText[] amountFields) {
        this.activity = activity;
        this.totalView = totalView;
        this.amountFields = amountFields;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        EditText[] amountFields = this.amountFields;
        FManageActivity activity = this.activity;
        TextView totalView = this.totalView;
        // Any exception from parsing or formatting replaces the text with a prompt instead of
        // escaping the watcher, and the next edit that parses cleanly restores the total.
        try {
            totalView.setText("Total: " + FManageActivity.formatKes(
                    FManageActivity.totalAllocated(
                            FManageActivity.parseAmounts(amountFields)))
                    + "\n"
                    + FManageActivity.allocationSummary(
                    activity,
                    FManageActivity.parseAmounts(amountFields)));
        } catch (Exception ignored) {
            totalView.setText("Check the amounts entered.");
        }
    }

}
