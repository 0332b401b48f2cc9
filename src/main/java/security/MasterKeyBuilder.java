/*
 * Builds the master key from keyGenParameterSpec when it is set, otherwise from a default spec for
 * keyAlias, and has MasterKeys create the key only if the alias has none yet.
 */
package security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The master key of the encrypted preferences, kept in the Android keystore: an alias with either
 * a key scheme (1, AES256_GCM) or a key spec.
 */
public final class MasterKeyBuilder {
    public String keyAlias;
    public KeyGenParameterSpec keyGenParameterSpec;
    public int keyScheme;

    /** Creates the key if missing and returns its alias. */
    public String build() throws GeneralSecurityException, IOException {
        KeyGenParameterSpec spec = keyGenParameterSpec;
        if (spec == null) {
            // The default is a 256-bit AES key for encrypting and decrypting with GCM and no
            // padding.
            spec = new KeyGenParameterSpec.Builder(keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build();
        }
        // An existing key under the same alias is reused, so building again keeps earlier
        // encrypted data readable.
        return MasterKeys.getOrCreate(spec);
    }
}
