package statediagram.parser;

import codegen.CodeGenException;

/**
 * Reads a state machine through the API of the modelling tool. Shell until the reader is joined.
 */
public class AstahModelReader extends ModelReader {

	@Override
	public void parseFile(String filename) throws CodeGenException {
		throw new CodeGenException("AstahModelReader is not joined yet");
	}
}
