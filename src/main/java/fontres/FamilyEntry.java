package fontres;

/**
 * What a font-family XML resource parses to: font files or a font provider request.
 */
public abstract class FamilyEntry {
}
