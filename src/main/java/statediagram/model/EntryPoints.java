/*
 * Checks every entry point of a sub machine before the points are merged into the main machine.
 * Each point needs at least one incoming and exactly one outgoing transition. That outgoing
 * transition is looked up in the main machine's event table, and its target must be an ordinary
 * state of the sub machine. The first point that breaks a rule ends the check with a
 * CodeGenException; an empty list passes.
 */
package statediagram.model;

import codegen.CodeGenException;
import java.util.ArrayList;

public class EntryPoints extends ArrayList<EntryPoint> {

	/**
	 * The transition is looked up in mainStateMachine, while its target state is looked up in sh2.
	 */
	public void validate(StateMachine mainStateMachine, StateMachine sh2)
			throws CodeGenException {
		for (EntryPoint entryPoint : this) {
			int numIncomingTransitions = entryPoint.getIncomingIds().size();
			int numOutgoingTransitions = entryPoint.getOutgoingIds().size();
			if (numIncomingTransitions == 0)
				throw new CodeGenException("M1048: An entry point must have at least one incoming transition, name of entry point =  "+entryPoint.getName());
			if (numOutgoingTransitions != 1)
				throw new CodeGenException("M1049: An entry point must have exactly one outgoing transition, name of entry point =  "+entryPoint.getName());

			// Index 0 is always present here, because the check above has just required exactly
			// one outgoing id.
			String id = entryPoint.getOutgoingIds().get(0);
			Transition2 transToChoice = mainStateMachine.getEventTable().findTransitionById(id);
			State target = sh2.findState(transToChoice.getTargetId(), true);
			// The check fails if the target id names no state in sh2, or if the target is any
			// Junction, such as a choice or another entry or exit point.
			if (target == null || target instanceof Junction)
				throw new CodeGenException("M1052: The target state of a transition leaving an exit or entry state must be a normal state (i.e. no junction or choice state), name of entry point =  "+entryPoint.getName());

		}
	}

}
