/*
 * PathFinder calls visit once per simulated step. A true return keeps that runner out of the queue
 * and ends its path. On the root call the state sets are null and the event is empty.
 */
package statediagram.traversal;

import codegen.CodeGenException;
import statediagram.runtime.StateMachineRunner;
import statediagram.runtime.StateSet;
import statediagram.model.StateMachine;

public interface TransitionVisitor {
	
	boolean visit(StateMachineRunner engine, StateSet innitialState, StateSet newState, String event, int parentHash, StateMachine sm) throws CodeGenException;
}
