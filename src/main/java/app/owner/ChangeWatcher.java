/*
 * Text watcher that reruns a callback on every text change; kind 0 casts it to PropertyListLoader
 * and any other kind to TaskRunner. The before and after hooks only read kind, so each edit
 * triggers exactly one rerun, from onTextChanged.
 */
package app.owner;

import android.text.Editable;
import android.text.TextWatcher;

public final class ChangeWatcher implements TextWatcher {

    public final int kind;

    public final Runnable callback;

    public ChangeWatcher(Runnable callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    // Neither kind does anything before or after a change.
    private final void afterChangeForLoader(Editable editable) {
    }

    private final void afterChangeForTask(Editable editable) {
    }

    private final void beforeChangeForLoader(CharSequence s, int start, int count, int after) {
    }

    private final void beforeChangeForTask(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        int i = kind;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        int i = kind;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // The cast happens on each change, so a callback of the wrong type for its kind fails with
        // ClassCastException at the first keystroke, not at construction.
        switch (kind) {
            case 0:
                ((PropertyListLoader) callback).run();
                return;
            default:
                ((TaskRunner) callback).run();
                return;
        }
    }

}
