package statediagram.analysis.depth;

import statediagram.analysis.breadth.BreadthFirstAnalyzer;
import statediagram.model.StateMachine;

/**
 * Depth-first coverage of the transitions of a machine; also tells the robustness checks which
 * transitions no run reaches.
 */
public class ReachabilityAnalyzer extends BreadthFirstAnalyzer {

	/**
	 * @param quiet true when only the unreachable transitions are asked for (the robustness checks)
	 */
	public ReachabilityAnalyzer(StateMachine sm, boolean quiet) {
		// The depth is always -1 here, whereas DefaultAnalyzer passes the loop detection depth
		// setting.
		super(sm, true, -1);
	}
}
