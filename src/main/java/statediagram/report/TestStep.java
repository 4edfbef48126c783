package statediagram.report;

import statediagram.runtime.StateSet;

/**
 * One step of a test route: the active states before and after the trigger.
 */
public class TestStep {

	private StateSet fromStates;
	private StateSet toStates;
	private String trigger;

	public TestStep(StateSet fromStates, StateSet toStates, String trigger) {
		this.fromStates = fromStates;
		this.toStates = toStates;
		this.trigger = trigger;
	}

	/**
	 * The names are the state sets' text forms; the getters below hand out the sets themselves.
	 */
	public String getFromName() {
		return fromStates.toString();
	}

	public String getToName() {
		return toStates.toString();
	}

	public String getTrigger() {
		return trigger;
	}

	public StateSet getFromStates() {
		return fromStates;
	}

	public StateSet getToStates() {
		return toStates;
	}
}
