package statediagram.parser;

import java.util.List;

import org.jdom2.Element;

import codegen.CodeGenException;

/**
 * Reads a state machine from the model file of its tool. Shell until the reader is joined.
 */
public class StarUmlModelReader extends ModelReader {

	public void setKeywords(List<String> keywords) throws CodeGenException {
		throw new CodeGenException("StarUmlModelReader is not joined yet");
	}

	@Override
	public void parseElement(Element root) throws CodeGenException {
		throw new CodeGenException("StarUmlModelReader is not joined yet");
	}
}
