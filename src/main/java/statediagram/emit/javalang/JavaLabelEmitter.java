package statediagram.emit.javalang;

import statediagram.emit.LabelEmitter;
import statediagram.model.Transition2;

/**
 * Sets and tests the evConsumed flag of the generated event handler: 1 for a transition, 16 for
 * an inner one.
 */
public class JavaLabelEmitter implements LabelEmitter {

	@Override
	public String notConsumedStart() {
		// Zero means no transition has taken the event, matching initialValue().
		return "if (evConsumed == 0) {";
	}

	/** closes the block opened by notConsumedStart() */
	@Override
	public String notConsumedEnd() {
		return "}";
	}

	@Override
	public String setConsumed(Transition2 t) {
		// Regions OR their results in, so the handler can return 17 when both kinds fired.
		return t.isInner() ? "evConsumed = 16;" : "evConsumed = 1;";
	}

	@Override
	public String initialValue() {
		return "0";
	}
}
