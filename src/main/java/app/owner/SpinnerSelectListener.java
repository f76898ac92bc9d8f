/*
 * Spinner listener that reruns a callback whenever an item is selected; kind 0 runs it as a
 * PropertyListLoader and any other kind as a UiAction. Clearing the selection does nothing.
 */
package app.owner;

import android.view.View;
import android.widget.AdapterView;

public final class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {

    public final int kind;

    public final Runnable callback;

    public SpinnerSelectListener(Runnable callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    // Neither kind reacts when the selection is cleared.
    private final void nothingSelectedForLoader(AdapterView parent) {
    }

    private final void nothingSelectedForAction(AdapterView parent) {
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The position and id are not passed on, so the callback has to get the selection from the
        // spinner itself.
        switch (kind) {
            case 0:
                ((PropertyListLoader) callback).run();
                return;
            default:
                ((UiAction) callback).run();
                return;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
        int i = kind;
    }

}
