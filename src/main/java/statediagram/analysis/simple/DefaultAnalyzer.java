package statediagram.analysis.simple;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.analysis.breadth.BreadthFirstAnalyzer;
import statediagram.model.StateMachine;

/**
 * Loop detection in a machine: follows every run breadth first, ending a run as a loop when it
 * enters the same states as often as the loop detection depth (-cL&lt;n&gt;) allows, and prints
 * the routes found.
 */
public class DefaultAnalyzer {

	public void analyze(StateMachine sm) throws CodeGenException {
		// A new analyzer is built on every call, so nothing from an earlier machine carries over.
		new LoopAnalyzer(sm).printReport();
	}

	private static class LoopAnalyzer extends BreadthFirstAnalyzer {

		LoopAnalyzer(StateMachine sm) {
			// The depth is read from the configuration when the analyzer is built.
			super(sm, false, CodegenConfig.getInstance().getLoopDetectionDepth());
		}
	}
}
