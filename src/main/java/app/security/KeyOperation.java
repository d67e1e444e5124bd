package app.security;

import java.security.Key;

/**
 * Defines a minimal contract for managing a security Key.
 */
public interface KeyOperation {

    /**
     * Removes the key from the keystore.
     *
     * @throws SecurityCheckException if key removal fails
     */
    void delete() throws SecurityCheckException;

    /**
     * Creates a new key and stores it in the keystore.
     *
     * @throws SecurityCheckException if key creation fails
     */
    void create() throws SecurityCheckException;

    /**
     * Checks if a key exists in the keystore.
     *
     * @return true if the key exists, false otherwise
     * @throws SecurityCheckException if an error occurs while checking for the key
     */
    boolean exists() throws SecurityCheckException;

    /**
     * Retrieves the key from the keystore.
     *
     * @return the key from the keystore
     * @throws SecurityCheckException if an error occurs while retrieving the key
     */
    Key getKey() throws SecurityCheckException;

    /**
     * Extended interface for key operations with an authentication state check.
     */
    interface AuthenticatedKeyOperation extends KeyOperation {
        /**
         * Checks the authentication state of the key.
         *
         * @return true if the key is authenticated, false otherwise
         * @throws SecurityCheckException if authentication check fails
         */
        boolean isUserAuthenticated() throws SecurityCheckException;
    }
}
