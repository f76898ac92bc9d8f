/*
 * Forwards a view click to the first Runnable of an array.
 */
package app.owner;

import android.view.View;

public final class DelegatingClickListener implements View.OnClickListener {
    public final Runnable[] listeners;

    public DelegatingClickListener(Runnable[] listeners) { this.listeners = listeners; }

    @Override
    public final void onClick(View clicked) {
        // The array is kept by reference, so a runnable stored into slot 0 after construction is
        // the one that runs.
        listeners[0].run();
    }
}
