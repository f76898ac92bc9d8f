/*
 * Pads the activity's root by the system-bar insets, so its content stays clear of the status and
 * navigation bars.
 */
package app.owner;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import com.evverio.owner.FManageActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final FManageActivity activity;

    public InsetsListener(FManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View root, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
