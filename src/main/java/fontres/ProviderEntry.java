/*
 * Parsed provider family: the requests in order, with fetch strategy, fetch timeout and an
 * optional system font family.
 */
package fontres;

import fontprovider.ProviderFont;

import java.util.List;

/**
 * A family fetched from a font provider, with its requests in order.
 */
public final class ProviderEntry extends FamilyEntry {
    public final List<ProviderFont> requests;
    public final int fetchStrategy;
    public final int fetchTimeout;
    /**
     * Null when the family names none.
     */
    public final String systemFontFamily;

    public ProviderEntry(List<ProviderFont> requests, int fetchStrategy, int fetchTimeout,
                         String systemFontFamily) {
        this.requests = requests;
        this.fetchStrategy = fetchStrategy;
        this.fetchTimeout = fetchTimeout;
        this.systemFontFamily = systemFontFamily;
    }
}
