package activity.reader;

import java.util.List;

import activity.model.Activity;
import codegen.CodeGenException;

/**
 * Base of the readers of activity diagrams. Shell until the activity diagrams are joined.
 */
public class ActivityReader {

	public void load(String filename) throws CodeGenException {
		throw new CodeGenException("ActivityReader is not joined yet");
	}

	public List<Activity> getActivities() throws CodeGenException {
		throw new CodeGenException("ActivityReader is not joined yet");
	}
}
