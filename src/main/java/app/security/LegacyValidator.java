package app.security;

/**
 * Before API 23 the keystore holds no AES key, so key attestation is never supported.
 */
public class LegacyValidator implements ThrowingCheck {
    @Override
    public boolean verify() {
        // A constant result; no keystore access is made.
        return false;
    }
}
