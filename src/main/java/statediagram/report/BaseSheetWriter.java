package statediagram.report;

import java.util.ArrayList;
import java.util.List;

import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition2;

/**
 * The columns of a state table: the states of the first four levels, pseudo-states left out, each
 * followed by the states below it, as the header rows show them.
 */
public abstract class BaseSheetWriter {

	protected List<State> columns = new ArrayList<State>();

	protected void collectColumns(StateMachine sm) {
		columns.clear();
		addColumns(sm.getHierarchy().getTopStates(), 1);
	}

	private void addColumns(List<State> states, int level) {
		for (State s : states) {
			if (!s.isPseudoState()) {
				columns.add(s);
				// Top states are level 1. The children of a level-4 state are not added, and a
				// pseudo-state is left out with everything below it.
				if (level < 4) {
					addColumns(s.getChildren(), level + 1);
				}
			}
		}
	}

	/**
	 * The number of columns below the state: the blank cells that follow its name in a header row.
	 */
	protected int getColumnSpan(State state) {
		int span = 0;
		for (State c : columns) {
			// This counts every column that has the state as an ancestor at any depth, not just
			// its children. Example: A over B and C, with B over D, spans 3; a leaf spans 0.
			for (State p = c.getParent(); p != null; p = p.getParent()) {
				if (p == state) {
					span++;
					break;
				}
			}
		}
		return span;
	}

	/**
	 * The transitions of the list that end in the state.
	 */
	protected List<Transition2> selectTransitions(State target, List<Transition2> transitions) {
		List<Transition2> result = new ArrayList<Transition2>();
		for (Transition2 t : transitions) {
			// A transition without a target id never matches.
			if (target.getId().equals(t.getTargetId())) {
				result.add(t);
			}
		}
		return result;
	}
}
