/*
 * A list of junction pseudostates (Transitions objects) with a validation pass that runs before
 * the junctions are resolved. validate runs three checks in a fixed order, and each check walks
 * every junction. The first rule that is broken ends validation with a CodeGenException that
 * carries a numeric error code. Transition ids are looked up in the machine's event table, and
 * states by source or target id through findState.
 */
package statediagram.model;

import codegen.CodeGenException;
import java.util.ArrayList;
import java.util.List;

/* 
 * Holds the junctions of a state machine and validates their transitions.
 */
public class StateList extends ArrayList<Transitions> {

	private static final long serialVersionUID = 323776666L;

	/**
	 * checkOutgoing must run first: checkExitTarget reads outgoing id 0 and relies on there being
	 * exactly one outgoing transition.
	 */
	public void validate(StateMachine sh2) throws CodeGenException {
		checkOutgoing(sh2);
		checkEntryTargets(sh2);
		checkExitTarget(sh2);
	}

	private void checkEntryTargets(StateMachine sh2) throws CodeGenException {
        for (Transitions x: this) {
            List<String> incomingIds = x.getIncomingIds();
            for (String id : incomingIds) {
                Transition2 incoming = sh2.getEventTable().findTransitionById(id);
                // A source id that matches no state gives null, which passes the instanceof tests
                // below.
                State source = sh2.findState(incoming.getSourceId());
                // Any incoming transition that starts at a choice (OrderedTransitions) or at
                // another junction (Transitions) fails with code 1046.
                if (source instanceof OrderedTransitions || source instanceof Transitions) {
                    CodeGenException exp = new CodeGenException(
                            "M1046: The transitions entering a junction must not start at another pseudostate (e.g. a choice).");
                    exp.setErrorCode(1046);
                    throw exp;                        
                }
            }
        }
    }

    private void checkExitTarget(StateMachine sh2) throws CodeGenException {
        for (Transitions x: this) {
            // we can only have one outgoing transition here as all other cases are checked earlier
            String id = x.getOutgoingIds().get(0);
            Transition2 t = sh2.getEventTable().findTransitionById(id);
            State target = sh2.findState(t.getTargetId());
            // Only a target of type Transitions is rejected here, with code 1045.
            if (target instanceof Transitions) {
                CodeGenException exp = new CodeGenException(
                        "M1045: The transition leaving a junction pseudostate must not end in another pseudostate (e.g. a junction). But it can enter a choice state.");
                exp.setErrorCode(1045);
                throw exp;
            }
        }
    }

	private void checkOutgoing(StateMachine sh2) throws CodeGenException {
		for (Transitions x: this) {
            // Both zero and more than one outgoing transitions fail with code 1042.
            if (x.getOutgoingIds().size() != 1) {
                CodeGenException exp = new CodeGenException(
                        "M1042: A junction must not have more than one outgoing transition but found " + x.getOutgoingIds().size());
                exp.setErrorCode(1042);
                throw exp;
            }
            // Fewer than two incoming transitions only prints a warning, and the check goes on.
            if (x.getIncomingIds().size() < 2) {
                System.out.println("M1044: A junction should have more than one incoming transitions. Otherwise the junction does not really makes sense.");
            }
            
            // check outgoing transition does not have event or guard defined
            String id = x.getOutgoingIds().get(0);
            Transition2 t = sh2.getEventTable().findTransitionById(id);
            // A non-empty event or guard on the single outgoing transition fails with code 1043.
            if (t.hasEvent() || t.hasGuard()) {
                CodeGenException exp = new CodeGenException(
                        "M1043: The outgoing transition of a junction must not have an event or guard defined.");
                exp.setErrorCode(1043);
                throw exp;
            }
		}
    }

}
