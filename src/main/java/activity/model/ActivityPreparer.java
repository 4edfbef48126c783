package activity.model;

import codegen.CodeGenException;

/**
 * Prepares an activity for code generation. Shell until the activity diagrams are joined.
 */
public class ActivityPreparer {

	public void prepare(Activity activity) throws CodeGenException {
		throw new CodeGenException("ActivityPreparer is not joined yet");
	}
}
