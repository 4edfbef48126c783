package statediagram.model;

import java.util.ArrayList;

/**
 * A list of edges.
 */
@SuppressWarnings("serial")
public class EdgeList extends ArrayList<Edge> {

	/**
	 * Creates an empty edge list.
	 */
	public EdgeList() {
		super();
	}
}
