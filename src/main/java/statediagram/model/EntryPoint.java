/*
 * A junction pseudostate with its own point name, which getName returns; the name is empty until
 * setPointName is called.
 */
package statediagram.model;

public class EntryPoint extends Junction {

	private static final long serialVersionUID = 1L;
	String name = "";

	public EntryPoint() {
		super();
	}

	public void setPointName(String name2) {
		name = name2;
	}

	public String getName() {
		return name;
	}
}
