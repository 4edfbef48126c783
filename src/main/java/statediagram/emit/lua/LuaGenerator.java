package statediagram.emit.lua;

import java.io.FileWriter;

import codegen.CodeGenException;
import statediagram.model.StateMachine;

/**
 * Writes the state machine code of its language. Shell until the back end is joined.
 */
public class LuaGenerator {

	public LuaGenerator(StateMachine machine, String name) {
	}

	public void write(String name, FileWriter writer, String modelName, StateMachine machine) throws CodeGenException {
		throw new CodeGenException("LuaGenerator is not joined yet");
	}
}
