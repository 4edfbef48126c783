package statediagram.analysis.depth;

import java.util.List;

import codegen.CodeGenException;
import statediagram.model.StateMachine;
import statediagram.model.Transition2;

/**
 * Depth-first coverage of the transitions of a machine. Shell until the analyzers are joined.
 */
public class ReachabilityAnalyzer {

	public ReachabilityAnalyzer(StateMachine sm, boolean quiet) {
	}

	public void analyze(String output) throws CodeGenException {
		throw new CodeGenException("ReachabilityAnalyzer is not joined yet");
	}

	public void printReport() throws CodeGenException {
		throw new CodeGenException("ReachabilityAnalyzer is not joined yet");
	}

	public List<Transition2> getUnreachableTransitions() throws CodeGenException {
		throw new CodeGenException("ReachabilityAnalyzer is not joined yet");
	}
}
