package statediagram.analysis.breadth;

import codegen.CodeGenException;
import statediagram.model.StateMachine;

/**
 * Breadth-first coverage of the transitions of a machine. Shell until the analyzers are joined.
 */
public class BreadthFirstAnalyzer {

	public BreadthFirstAnalyzer(StateMachine sm) {
	}

	public void analyze(String output) throws CodeGenException {
		throw new CodeGenException("BreadthFirstAnalyzer is not joined yet");
	}

	public void printReport() throws CodeGenException {
		throw new CodeGenException("BreadthFirstAnalyzer is not joined yet");
	}
}
