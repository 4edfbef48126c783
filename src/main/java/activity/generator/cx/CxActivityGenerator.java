package activity.generator.cx;

import java.io.FileWriter;

import activity.model.Activity;
import codegen.CodeGenException;

/**
 * Writes the C code of an activity. Shell until the activity diagrams are joined.
 */
public class CxActivityGenerator {

	public void generateSource(String dirName, FileWriter writer, String modelName, Activity activity) throws CodeGenException {
		throw new CodeGenException("CxActivityGenerator is not joined yet");
	}

	public void generateHeader(String headerName, FileWriter writer, String modelName, Activity activity) throws CodeGenException {
		throw new CodeGenException("CxActivityGenerator is not joined yet");
	}
}
