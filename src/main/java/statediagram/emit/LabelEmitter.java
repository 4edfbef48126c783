package statediagram.emit;

import statediagram.model.Transition2;

/**
 * provides the zero, one, and default numbers for language.
 *
 */
public interface LabelEmitter {

	int ONE_VALUE = 1;

	String ZERO_TEXT = "0";

	final int DEFAULT_WIDTH = 16;

	String renderNumber(Transition2 action);

	String zeroText();

	String oneValue();

	String defaultValue();

}
