/*
 * Maps a scheme numbered from 1 to its KeyScheme ordinal: 1 gives 0, and numbers outside the enum
 * throw ArrayIndexOutOfBoundsException.
 */
package crypto;

import androidx.security.crypto.MasterKey;

/**
 * The position of a master key scheme, numbered from 1, among security-crypto's schemes.
 */
public final class SchemeCheck {
    private SchemeCheck() {
    }

    public static int ordinal(int scheme) {
        return MasterKey.KeyScheme.values()[scheme - 1].ordinal();
    }
}
