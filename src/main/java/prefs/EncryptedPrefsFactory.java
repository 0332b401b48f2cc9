/*
 * Opens the encrypted preferences file under the given master key alias; the same alias must be
 * passed each time for earlier data to decrypt.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Opens the encrypted preferences under a master key.
 */
public final class EncryptedPrefsFactory {
    private EncryptedPrefsFactory() {
    }

    public static SharedPreferences create(Context context, String masterKeyAlias)
            throws GeneralSecurityException, IOException {
        // Keys use deterministic AES-256-SIV so the same key name always encrypts alike and
        // lookups work; values use AES-256-GCM.
        return EncryptedSharedPreferences.create("zora_bedtime_secure", masterKeyAlias, context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }
}
