/*
 * Opens a month or date picker seeded from a field, or starts a reset-code request for the phone
 * in that field. Field text that does not parse falls back to the current month or day in Nairobi
 * time. The picker writes its choice back through DateSetListener.
 */
package app.owner;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.EditText;

import com.evverio.owner.FManageActivity;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;

public final class PickerClickListener implements View.OnClickListener {
    /** kind 0 = show month picker, kind 1 = show date picker,
        kind 2 = ask for a reset code for the phone in the field. */
    public final int kind;
    public final FManageActivity activity;
    public final EditText field;

    public PickerClickListener(FManageActivity activity, EditText field, int kind) {
        this.kind = kind; this.activity = activity; this.field = field;
    }

    @Override
    public final void onClick(View button) {
        switch (kind) {
            case 0: { final EditText field = this.field;
                YearMonth current;
                try {
                    current = YearMonth.parse(field.getText().toString().trim());
                } catch (Exception ex) {
                    current = YearMonth.now(ZoneId.of("Africa/Nairobi"));
                }
                // DatePickerDialog months are zero-based, hence getMonthValue() - 1. The day is
                // fixed at 1 because only the year and month are kept.
                new DatePickerDialog(this.activity, new DateSetListener(field, 0), current.getYear(), current.getMonthValue() - 1, 1).show();
                return;
            }
            case 1: { final EditText field = this.field;
                LocalDate current;
                try {
                    current = LocalDate.parse(field.getText().toString().trim());
                } catch (Exception ex) {
                    current = LocalDate.now(ZoneId.of("Africa/Nairobi"));
                }
                // The same zero-based month conversion applies, and the field's day is restored as
                // well.
                new DatePickerDialog(this.activity, new DateSetListener(field, 1), current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth()).show();
                return;
            }
            default: { final EditText field = this.field;
                FManageActivity activity = this.activity;
                // Ignored while a request is in progress. The phone and tenantMode are read at
                // click time, so later edits do not change this request.
                if (!activity.busy) {
                    String phone = NullChecks.trimmedText(field);
                    boolean tenant = activity.tenantMode;
                    String title = tenant ? "Tenant: send reset code" : "House owner: send reset code";
                    activity.showFormDialog(title, new ResetCodeConsumer(activity, phone, tenant));
                }
                return;
            }
        }
    }
}
