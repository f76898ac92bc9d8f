/*
 * Helpers for reading trimmed input and raising NullPointerException. Both throw helpers act only
 * when paramIndex is 0 and otherwise return quietly. The named variant scans the current stack
 * past the Checks frames so its message names the calling method. Both pass the exception to
 * Checks.sanitizeStackTrace with that class's name before throwing.
 */
package app.owner;

import android.widget.EditText;

import checks.Checks;

public abstract class NullChecks {
    public static String trimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }

    public static void throwNullParam(int paramIndex) {
        if (paramIndex == 0) {
            NullPointerException exception = new NullPointerException();
            Checks.sanitizeStackTrace(exception, Checks.class.getName());
            throw exception;
        }
    }

    public static void throwNullParamNamed(int paramIndex, String message) {
        if (paramIndex == 0) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String str = Checks.class.getName();
            int i = 0;
            // The first loop finds the first Checks frame and the second skips all consecutive
            // ones, leaving the first frame outside that class.
            while (!stackTrace[i].getClassName().equals(str)) {
                i++;
            }
            while (stackTrace[i].getClassName().equals(str)) {
                i++;
            }
            StackTraceElement element = stackTrace[i];
            String detailMessage = "Parameter specified as non-null is null: method " + element.getClassName() + "." + element.getMethodName() + ", parameter " + message;
            NullPointerException exception = new NullPointerException(detailMessage);
            Checks.sanitizeStackTrace(exception, Checks.class.getName());
            throw exception;
        }
    }
}
