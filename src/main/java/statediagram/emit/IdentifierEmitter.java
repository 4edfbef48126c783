/*
 * Declares how a target language formats identifiers and joins or combines pairs of names, and
 * which separator it uses.
 */
package statediagram.emit;

public interface IdentifierEmitter {

	public abstract String formatIdentifier(String suffix, final String state,
			int index, int last);

	public abstract String joinPair(String l, final String r);

	public abstract String combineNames(String l, final String r);

	public abstract String getSeparator();

}
