package app.security;

/**
 * Adds no behaviour; it only gives coded failures a distinct type that callers can catch.
 */
public class SecurityCheckException extends CodedException {
    public SecurityCheckException(int i, String str) {
        super(i, str);
    }

    public SecurityCheckException(int i, String str, Throwable th) {
        super(i, str, th);
    }
}
