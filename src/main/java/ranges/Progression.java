/*
 * An arithmetic progression of ints from first to last in steps of step.
 */
package ranges;

public class Progression {
    public final int first;

    public final int last;

    public final int step;

    public Progression(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public String toString() {
        return step > 0 ? first + ".." + last + " step " + step : first + " downTo " + last + " step " + -step;
    }
}
