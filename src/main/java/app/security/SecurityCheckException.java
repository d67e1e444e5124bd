/*
 * Carries a numeric code with its message, and optionally a cause, through CodedException.
 */
package app.security;

public class SecurityCheckException extends CodedException {
    public SecurityCheckException(int code, String message) {
        super(code, message);
    }

    public SecurityCheckException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
