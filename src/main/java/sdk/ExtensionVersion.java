package sdk;

import android.os.Build;
import android.os.ext.SdkExtensions;

/**
 * The device's SDK extension level for R.
 */
public final class ExtensionVersion {
    private ExtensionVersion() {
    }

    public static int current() {
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
    }
}
