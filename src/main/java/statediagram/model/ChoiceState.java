/*
 * A junction pseudostate that records whether it restores history shallowly or deeply. The
 * constructor stores that kind, uses the given name as the id that getId returns, and sets the
 * inherited parent.
 */
package statediagram.model;

public class ChoiceState extends Junction {

	private static final long serialVersionUID = 1L;
	private HistoryKind kind;

	public enum HistoryKind {
		Shallow, Deep
	};
	public ChoiceState(HistoryKind kind, String name, State parent) {
		this.kind = kind;
		setId(name);
		this.parent = parent;
	}

	public boolean isDeepHistory() {
		return kind == HistoryKind.Deep;
	}

	public boolean isShallow() {
		return kind == HistoryKind.Shallow;
	}

	public HistoryKind getKind() {
		return kind;
	}

	/**
	 * Any kind can be passed here, not only Shallow; isShallow and isDeepHistory then read the new
	 * value.
	 */
	public void setKind(HistoryKind shallow) {
		kind = shallow;
	}
}
