package statediagram.simulator;

import statediagram.model.StateMachine;
import statediagram.model.Transition2;

/**
 * A transition shown in the event tree of the simulator.
 */
public class TransitionEvent {

	public final Transition2 transition;

	public TransitionEvent(Transition2 transition, StateMachine owner) {
		this.transition = transition;
	}

	public boolean isInnerTransition() {
		return transition.isInner();
	}

	@Override
	public String toString() {
		// The event tree shows the event and guard text.
		return transition.getEventAndGuard();
	}
}
