/*
 * Writes the picker's choice back into a field. Kind 0 writes a year-month and any other kind
 * writes an ISO date, which is the form PickerClickListener parses.
 */
package app.owner;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.EditText;

import java.time.LocalDate;
import java.time.YearMonth;

public final class DateSetListener implements DatePickerDialog.OnDateSetListener {
    public final int kind;
    public final EditText field;

    public DateSetListener(EditText field, int kind) { this.kind = kind; this.field = field; }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        switch (kind) {
            case 0: { final EditText field = this.field;
                // The picker's month is zero-based, so month 0 is written as month 01 of the
                // chosen year.
                field.setText(YearMonth.of(year, month + 1).toString());
                return;
            }
            default: { final EditText field = this.field;
                // The day is kept here, so month 0 with day 5 becomes the fifth of January.
                field.setText(LocalDate.of(year, month + 1, day).toString());
                return;
            }
        }
    }
}
