/*
 * Checked exception whose only payload is an integer status code, with no message.
 */
package app.dialog;

public final class StatusException extends Exception {
    public final int statusCode;

    public StatusException(int statusCode) {
        this.statusCode = statusCode;
    }
}
