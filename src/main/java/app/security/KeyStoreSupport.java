/*
 * Answers whether key attestation is supported by running a validator chosen by API level, and
 * separately checks a decoded system feature through the package manager.
 */
package app.security;

import android.content.Context;
import android.os.Build;

public class KeyStoreSupport {

    public final Context context;

    public KeyStoreSupport(Context context) {
        this.context = context;
    }

    public Boolean isKeyAttestationSupported() {
        try {
            // API 23 and up wrap the factory's key operation in ValidatorAdapter, older versions
            // use LegacyValidator; a SecurityCheckException yields null, meaning unknown rather
            // than false.
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new ValidatorAdapter(getKeyStoreFactory(this.context)) : new LegacyValidator()).verify();
        } catch (SecurityCheckException e) {
            return null;
        }
    }

    public final KeyOperation.AuthenticatedKeyOperation getKeyStoreFactory(Context context) throws SecurityCheckException {
        return KeyStoreFactory.createKeyStoreConfig(context);
    }

    public boolean hasFeature() {
        return this.context.getPackageManager().hasSystemFeature(StringDecoder.decodeText("EDF793F30DA2EE524175B2EA512CEAAE603A3127D0D318E77385C5EE62643C94E3EB92"));
    }
}
