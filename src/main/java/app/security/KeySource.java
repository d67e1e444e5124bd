/*
 * Names a keystore entry through an alias, a name and a label.
 */
package app.security;

public interface KeySource {

    String getAlias();

    String getName();

    String getLabel();
}
