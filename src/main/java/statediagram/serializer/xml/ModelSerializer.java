package statediagram.serializer.xml;

import org.jdom2.Document;

import codegen.CodeGenException;
import statediagram.model.NameValuePair;
import statediagram.model.StateMachine;

/**
 * Writes a state machine as the program's own XML. Shell until the serializer is joined.
 */
public class ModelSerializer {

	public void initialize() throws CodeGenException {
		throw new CodeGenException("ModelSerializer is not joined yet");
	}

	public Document serialize(StateMachine diagram, String title, NameValuePair actions, String comments) throws CodeGenException {
		throw new CodeGenException("ModelSerializer is not joined yet");
	}
}
