/*
 * One parsed font element: file path, style, variation settings, collection index and resource id.
 */
package fontres;

/**
 * One font element of a family.
 */
public final class FontFileEntry {
    public final String file;
    public final int weight;
    public final boolean italic;
    public final String variationSettings;
    /**
     * Which face to use when the file is a font collection.
     */
    public final int ttcIndex;
    /**
     * Resource id of the same file that file names by path.
     */
    public final int resourceId;

    public FontFileEntry(String file, int weight, boolean italic, String variationSettings,
                         int ttcIndex, int resourceId) {
        this.file = file;
        this.weight = weight;
        this.italic = italic;
        this.variationSettings = variationSettings;
        this.ttcIndex = ttcIndex;
        this.resourceId = resourceId;
    }
}
