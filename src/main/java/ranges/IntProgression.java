/*
 * The progression from start toward end; its last value is the last one the steps reach.
 */
package ranges;

import app.pribeto.RentDocuments;

public final class IntProgression extends Progression {
    public IntProgression(int start, int end, int step) {
        super(start, RentDocuments.lastInProgression(start, end, step), step);
    }
}
