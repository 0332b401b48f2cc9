/*
 * Holds one request to a font provider: which provider, the query, the certificate sets to verify
 * it with, and optional font settings.
 */
package fontprovider;

import java.util.List;

/**
 * One font provider request.
 */
public final class ProviderFont {
    public final String authority;
    public final String providerPackage;
    public final String query;
    /**
     * Each inner list is one set of certificate bytes; parsing gives an empty list when none are
     * given.
     */
    public final List<List<byte[]>> certificates;
    /**
     * Null when the request names no system font.
     */
    public final String systemFont;
    public final String variationSettings;

    public ProviderFont(String authority, String providerPackage, String query,
                        List<List<byte[]>> certificates, String systemFont, String variationSettings) {
        this.authority = authority;
        this.providerPackage = providerPackage;
        this.query = query;
        this.certificates = certificates;
        this.systemFont = systemFont;
        this.variationSettings = variationSettings;
    }
}
