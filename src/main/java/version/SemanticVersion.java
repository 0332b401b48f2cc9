/*
 * Holds a parsed version as three numbers plus suffix text; an empty suffix means there was none.
 */
package version;

/**
 * major.minor.patch with an optional suffix ("" when none).
 */
public final class SemanticVersion {
    public final int major;
    public final int minor;
    public final int patch;
    public final String suffix;

    public SemanticVersion(int major, int minor, int patch, String suffix) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.suffix = suffix;
    }
}
