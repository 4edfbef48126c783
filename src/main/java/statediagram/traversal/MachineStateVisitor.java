package statediagram.traversal;

import codegen.CodeGenException;
import statediagram.model.State;
import statediagram.model.StateMachine;

/**
 * Callback for Traverser; the state is visited together with the machine it belongs to.
 */
public interface MachineStateVisitor {

	/**
	 * Returning false keeps the traversal from descending into the state.
	 */
	boolean visit(State state, StateMachine sm) throws CodeGenException;
}
