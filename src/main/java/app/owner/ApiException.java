/*
 * Request failure carrying a status code. RequestTask uses 0 when the server was never reached.
 */
package app.owner;

public final class ApiException extends Exception {

    public final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }
}
