package statediagram.traversal;

import codegen.CodeGenException;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.StateWrapper;
import statediagram.model.Transition;

/**
 * Traverser uses a {@link MachineStateVisitor} to traverse a state machine
 * state-by-state. For each state:
 * 
 * 1. On a hyper-state, for each transition
 *  	a. {@link MachineStateVisitor#visit(State, StateMachine)} with the state and the region
 * 		b. Recursively traverse the transition to next state
 * 2. For each sub-state
 *  	a. {@link MachineStateVisitor#visit(State, StateMachine)}
 * 		b. Recursively traverse the sub-state
 * 3. {@link MachineStateVisitor#visit(State, StateMachine)}
 */
public class Traverser {

	private MachineStateVisitor listener = null;

	public Traverser(final MachineStateVisitor r) {
		super();
		listener = r;
	}

	/**
	 * Depth-first recursion; the listener sees the current state again after all of its children.
	 */
	public void traverse(final State current, final StateMachine sm)
			throws CodeGenException {

		/*
		 * when the current is a hyper-state, go over its transitions
		 */
		if (current.hasRegions()) {
			for (final Transition trans : current.getRegions()) {
				// A false return from visitTransition stops the rest of this hyper-state's
				// transitions, but the children are still traversed.
				if (!listener.visit(current, trans)) {
					break;
				}

				/*
				 * Traverse the next state
				 */
				traverse(new StateWrapper(trans, trans.getHierarchy().getRootState()),
						trans);
			}
		}

		for (final State child : current.getChildren()) {
			// Pseudo-states are neither visited nor descended into.
			if (child.isPseudoState()) {
				continue;
			}

			// A false return skips descent into only this child.
			if (!listener.visit(child, sm)) {
				continue;
			}

			traverse(child, sm);
		}

		listener.visit(current, sm);
	}

}
