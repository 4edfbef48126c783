package statediagram.model;

import java.util.ArrayList;

/**
 * A list of edges.
 */
@SuppressWarnings("serial")
public class EdgeList extends ArrayList<Transition2> {

	/**
	 * Creates an empty edge list.
	 */
	public EdgeList() {
		super();
	}
}
