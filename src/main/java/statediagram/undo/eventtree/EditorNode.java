package statediagram.undo.eventtree;

import statediagram.model.OrderedTransitions;
import statediagram.model.State;

/**
 * The user object of a node of the editor tree: a state or a choice of the model, shown by its
 * name.
 */
public class EditorNode {

	public enum Kind {
		STATE, CHOICE
	}

	private final Kind kind;
	private final State state;

	public EditorNode(Kind kind, State state) {
		this.kind = kind;
		this.state = state;
	}

	public Kind getKind() {
		return kind;
	}

	public State getState() {
		return state;
	}

	/**
	 * Meant for CHOICE nodes; on a state that is not an OrderedTransitions the cast throws
	 * ClassCastException.
	 */
	public OrderedTransitions getChoice() {
		return (OrderedTransitions) state;
	}

	@Override
	public String toString() {
		// The tree shows this text, and the cell editor starts from it.
		return state.getName();
	}
}
