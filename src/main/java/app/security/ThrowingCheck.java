package app.security;

/**
 * Check whose failure is signalled by a SecurityCheckException.
 */
public interface ThrowingCheck {
    boolean verify() throws SecurityCheckException;
}
