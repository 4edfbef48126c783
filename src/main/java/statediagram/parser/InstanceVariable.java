package statediagram.parser;

/**
 * An attribute of the state machine's instance data, read from the configuration or a model.
 */
public class InstanceVariable {

	/** UML aggregation of the attribute */
	public enum AttributeKind {
		NONE, SHARED, COMPOSITE
	}

	/**
	 * Readers set these fields directly. addAttribute puts "0" in initValue when there is no
	 * default value.
	 */
	public String name;
	public String type;
	public String initValue;
	/** group the attribute is declared in, or null */
	public String group = null;

	/**
	 * These four fields are private and set nowhere in this class. Every instance therefore keeps
	 * COMPOSITE, size 0, not structured and not user defined.
	 */
	private AttributeKind kind = AttributeKind.COMPOSITE;
	private int arraySize = 0;
	private boolean structured = false;
	private boolean userDefined = false;

	public AttributeKind getKind() {
		return kind;
	}

	public int getArraySize() {
		return arraySize;
	}

	public boolean isStructured() {
		return structured;
	}

	public boolean isUserDefined() {
		return userDefined;
	}
}
