/*
 * Weight and italic flag that a best-match search such as findBestFont scores against the
 * requested style.
 */
package fontprovider;

/**
 * A font to choose from by weight and slant.
 */
public class FontCandidate {
    public final int weight;
    public final boolean italic;

    public FontCandidate(int weight, boolean italic) {
        this.weight = weight;
        this.italic = italic;
    }
}
