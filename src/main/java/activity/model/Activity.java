package activity.model;

import codegen.CodeGenException;

/**
 * An activity diagram. Shell until the activity diagrams are joined.
 */
public class Activity {

	public void initialize() throws CodeGenException {
		throw new CodeGenException("Activity is not joined yet");
	}

	public void finish() throws CodeGenException {
		throw new CodeGenException("Activity is not joined yet");
	}

	public Activity getMachine() throws CodeGenException {
		throw new CodeGenException("Activity is not joined yet");
	}

	public String getName() throws CodeGenException {
		throw new CodeGenException("Activity is not joined yet");
	}
}
