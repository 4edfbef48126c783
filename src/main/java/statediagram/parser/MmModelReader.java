package statediagram.parser;

import org.jdom2.Element;

import codegen.CodeGenException;

/**
 * Reads a state machine from the model file of its tool. Shell until the reader is joined.
 */
public class MmModelReader extends ModelReader {

	@Override
	public void parseElement(Element root) throws CodeGenException {
		throw new CodeGenException("MmModelReader is not joined yet");
	}
}
