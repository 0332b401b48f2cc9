/*
 * Holds the parsed font elements of one font-family resource.
 */
package fontres;

/**
 * A family of font files.
 */
public final class FileEntries extends FamilyEntry {
    public final FontFileEntry[] entries;

    public FileEntries(FontFileEntry[] entries) {
        this.entries = entries;
    }
}
