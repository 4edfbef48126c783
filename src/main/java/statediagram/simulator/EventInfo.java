package statediagram.simulator;

import java.util.ArrayList;
import java.util.List;

import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition2;

/**
 * The trace table of a generated machine: one text per transition and the state it is handled
 * in. The index of a text is the number the generated code passes to its trace function.
 */
public class EventInfo {

	private final List<String> traces = new ArrayList<String>();

	/**
	 * Fills the table with the transitions of the machine, each in its source state, with
	 * transitions into choices resolved into their branches.
	 */
	public EventInfo(StateMachine machine) {
		for (State source : machine.getStates(true)) {
			for (Transition2 t : machine.getStateMachineOf(source).getTransitionsFrom(source, null)) {
				// Transitions without an event get no number.
				if (t.hasEvent()) {
					getEventNumber(t, source.getName());
				}
			}
		}
	}

	public int getCount() {
		return traces.size();
	}

	public List<String> getTraces() {
		return traces;
	}

	/**
	 * The number of the transition handled in the given state, added to the table if new.
	 */
	public int getEventNumber(Transition2 t, String state) {
		// The key is the state name plus event and guard. The same text from two states with equal
		// names shares one number.
		String trace = state + ": " + t.getEventAndGuard();
		if (!traces.contains(trace)) {
			traces.add(trace);
		}
		// Numbers stay stable because the list only grows. Example: "A: ev" gets 0, "B: ev" gets
		// 1, and "A: ev" again gets 0.
		return traces.indexOf(trace);
	}
}
