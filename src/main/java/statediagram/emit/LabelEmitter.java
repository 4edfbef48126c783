package statediagram.emit;

import statediagram.model.Transition2;

/**
 * The code of a target language that sets and tests the evConsumed flag of an event handler.
 *
 */
public interface LabelEmitter {

	int ONE_VALUE = 1;

	String ZERO_TEXT = "0";

	final int DEFAULT_WIDTH = 16;

	String setConsumed(Transition2 transition);

	String notConsumedStart();

	String initialValue();

	String notConsumedEnd();

}
