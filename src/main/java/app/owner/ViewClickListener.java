/*
 * Single-method click callback that ActionMenuListener implements to open its popup menus.
 */
package app.owner;

import android.view.View;

public interface ViewClickListener {
    void onClick(View view);
}
