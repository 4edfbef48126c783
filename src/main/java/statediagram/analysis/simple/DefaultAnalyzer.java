package statediagram.analysis.simple;

import codegen.CodeGenException;
import statediagram.model.StateMachine;

/**
 * Loop detection in a machine. Shell until the analyzers are joined.
 */
public class DefaultAnalyzer {

	public void analyze(StateMachine sm) throws CodeGenException {
		throw new CodeGenException("DefaultAnalyzer is not joined yet");
	}
}
