/*
 * Receives error reports and exposes the configuration limits callers consult.
 */
package app.security;

public interface ResultSink {

    ConfigSource.Limits getConfig();

    void reportError(int code, String message);
}
