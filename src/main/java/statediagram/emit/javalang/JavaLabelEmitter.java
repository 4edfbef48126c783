package statediagram.emit.javalang;

import statediagram.emit.LabelEmitter;
import statediagram.model.Transition2;

/**
 * Sets and tests the evConsumed flag of the generated event handler: 1 for a transition, 16 for
 * an inner one.
 */
public class JavaLabelEmitter implements LabelEmitter {

	@Override
	public String zeroText() {
		return "if (evConsumed == 0) {";
	}

	/** closes the block opened by zeroText() */
	@Override
	public String defaultValue() {
		return "}";
	}

	@Override
	public String renderNumber(Transition2 t) {
		return t.isInner() ? "evConsumed = 16;" : "evConsumed = 1;";
	}

	@Override
	public String oneValue() {
		return "0";
	}
}
