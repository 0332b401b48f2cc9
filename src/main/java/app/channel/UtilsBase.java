package app.channel;

/**
 * Declares no members; all behaviour comes from the superclass.
 */
public abstract class UtilsBase extends o2.d_2 {
}
