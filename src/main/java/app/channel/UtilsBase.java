/*
 * Declares an abstract, empty subtype of TypefaceCompatBase with no members.
 */
package app.channel;

public abstract class UtilsBase extends app.support.TypefaceCompatBase {
}
