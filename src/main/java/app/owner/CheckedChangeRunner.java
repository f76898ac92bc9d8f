/*
 * Check-box listener that reruns the wrapped TaskRunner on every change and ignores the new
 * checked state.
 */
package app.owner;

import android.widget.CompoundButton;

public final class CheckedChangeRunner implements CompoundButton.OnCheckedChangeListener {

    public final TaskRunner task;

    public CheckedChangeRunner(TaskRunner task) {
        this.task = task;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        task.run();
    }

}
