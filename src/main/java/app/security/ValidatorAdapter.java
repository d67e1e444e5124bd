package app.security;

public class ValidatorAdapter implements ThrowingCheck {
    public final KeyOperation.AuthenticatedKeyOperation callbacks;

    public ValidatorAdapter(KeyOperation.AuthenticatedKeyOperation callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Creates the key on first use so the secure-hardware query always has a key to test.
     */
    @Override
    public boolean verify() throws SecurityCheckException {
        if (!callbacks.exists()) {
            callbacks.create();
        }
        return callbacks.isInsideSecureHardware();
    }
}
