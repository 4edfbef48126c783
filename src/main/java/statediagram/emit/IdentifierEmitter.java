package statediagram.emit;

public interface IdentifierEmitter {

	public abstract String formatIdentifier(String event, final String varPrefix,
			int minWidth, int maxWidth);

	public abstract String joinPair(String l, final String r);

	public abstract String combineNames(String l, final String r);

	public abstract String getSeparator();

}
