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
     * Extended interface for key operations that tell where the key is kept.
     */
    interface AuthenticatedKeyOperation extends KeyOperation {
        /**
         * Checks whether the key is kept inside secure hardware.
         *
         * @return true if the key is inside secure hardware, false otherwise
         * @throws SecurityCheckException if the key or its information cannot be read
         */
        boolean isInsideSecureHardware() throws SecurityCheckException;
    }
}
