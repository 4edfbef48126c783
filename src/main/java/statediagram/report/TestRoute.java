package statediagram.report;

import java.util.ArrayList;
import java.util.List;

/**
 * A test case: the steps of one simulated run from the initial state.
 */
public class TestRoute {

	private List<TestStep> steps = new ArrayList<TestStep>();

	public TestRoute() {
	}

	/**
	 * A route that continues the steps of parent.
	 */
	public TestRoute(TestRoute parent) {
		// The parent's steps are copied into a new list, so steps added later to either route do
		// not show in the other.
		steps.addAll(parent.steps);
	}

	public void addStep(TestStep step) {
		steps.add(step);
	}

	public List<TestStep> getSteps() {
		return steps;
	}
}
