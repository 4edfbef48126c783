package statediagram.ui;

import codegen.CodeGenException;
import statediagram.model.StateMachine;

/**
 * The editor and simulator window. Shell until the window is joined to the program.
 */
public class Simulator {

	public enum WindowMode {
		SIMULATION, EDITOR
	}

	public Simulator(WindowMode mode, String outputFile, String inputFile, String configPath) throws CodeGenException {
		throw new CodeGenException("Simulator is not joined yet");
	}

	public void setDiagram(StateMachine diagram) throws CodeGenException {
		throw new CodeGenException("Simulator is not joined yet");
	}

	public void setVisible(boolean visible) throws CodeGenException {
		throw new CodeGenException("Simulator is not joined yet");
	}
}
