/*
 * Shows or hides an optional panel as a checkbox changes. When the box is unchecked, its field is
 * cleared so hidden input is not kept. Both kinds behave the same way.
 */
package app.owner;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class VisibilityToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final LinearLayout container;
    public final EditText field;

    public VisibilityToggleListener(LinearLayout container, EditText field, int kind) {
        this.kind = kind;
        this.container = container;
        this.field = field;
    }

    @Override
    public final void onCheckedChanged(CompoundButton checkBox, boolean checked) {
        switch (kind) {
            case 0: {
                container.setVisibility(checked ? View.VISIBLE : View.GONE);
                // Because the field is cleared on uncheck, checking the box again shows an empty
                // field rather than the old value.
                if (!checked) field.setText("");
                return;
            }
            default: {
                container.setVisibility(checked ? View.VISIBLE : View.GONE);
                // Same rule as kind 0: unchecking hides the panel and empties the field.
                if (!checked) field.setText("");
                return;
            }
        }
    }
}
