/*
 * A checked exception that carries an integer code alongside the message and an optional cause;
 * the code is read back through getCode.
 */
package app.security;

public class CodedException extends Exception {
    public final int code;

    public CodedException(int code, String reason) {
        super(reason);
        this.code = code;
    }

    public CodedException(int code, String reason, Throwable cause) {
        super(reason, cause);
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
