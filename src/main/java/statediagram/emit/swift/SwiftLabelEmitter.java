package statediagram.emit.swift;

import statediagram.emit.LabelEmitter;
import statediagram.model.Transition2;

/**
 * Sets and tests the evConsumed result of a Swift event handler: 1 for a consumed event, 16 for
 * one consumed by an internal transition.
 */
public class SwiftLabelEmitter implements LabelEmitter {

	@Override
	public String notConsumedStart() {
		// Later handling runs only while no transition has taken the event.
		return "if evConsumed == 0 {";
	}

	@Override
	public String initialValue() {
		return "0";
	}

	@Override
	public String setConsumed(Transition2 t) {
		// 1 and 16 are separate bits, so the region results that invocation() ORs together keep
		// both kinds, e.g. 1 | 16 = 17.
		return t.isInner() ? "evConsumed = 16" : "evConsumed = 1";
	}

	/**
	 * Closes the block opened by notConsumedStart().
	 */
	@Override
	public String notConsumedEnd() {
		return "}";
	}
}
