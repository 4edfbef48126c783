package statediagram.emit.swift;

import java.io.FileWriter;

import codegen.CodeGenException;
import statediagram.model.StateMachine;

/**
 * Writes the state machine code of its language. Shell until the back end is joined.
 */
public class SwiftGenerator {

	public SwiftGenerator(StateMachine machine, String name) {
	}

	public void write(String name, FileWriter writer, String modelName, StateMachine machine) throws CodeGenException {
		throw new CodeGenException("SwiftGenerator is not joined yet");
	}
}
