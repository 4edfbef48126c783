/*
 * A junction pseudostate with its own point name, which getName returns; the name starts empty.
 */
package statediagram.model;

public class ExitPoint extends Junction {

	private static final long serialVersionUID = 1L;

	String name = "";

	public void setPointName(String name2) {
		name = name2;
	}

	public String getName() {
		return name;
	}

}
