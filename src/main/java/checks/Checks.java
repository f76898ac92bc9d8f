/*
 * Null and ordering checks. Each failure is raised with the stack trace trimmed to start at the
 * caller, so the frames of this class do not show.
 */
package checks;

import app.owner.NullChecks;

import java.util.Arrays;

public final class Checks {
    private Checks() {
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            NullChecks.throwNullParam(0);
        }
    }

    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) {
            NullChecks.throwNullParamNamed(0, name);
        }
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) {
            throw sanitizeStackTrace(new NullPointerException(expression + " must not be null"),
                    Checks.class.getName());
        }
    }

    public static int compare(int first, int second) {
        return Integer.compare(first, second);
    }

    /** Drops every frame up to and including the last one of className. */
    public static <T extends Throwable> T sanitizeStackTrace(T throwable, String className) {
        StackTraceElement[] stack = throwable.getStackTrace();
        int last = -1;
        for (int i = 0; i < stack.length; i++) {
            if (stack[i].getClassName().equals(className)) {
                last = i;
            }
        }
        throwable.setStackTrace(Arrays.copyOfRange(stack, last + 1, stack.length));
        return throwable;
    }
}
