package statediagram.analysis.breadth;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import codegen.CodeGenException;
import statediagram.model.StateMachine;
import statediagram.model.Transition2;
import statediagram.report.RouteExcelWriter;
import statediagram.report.TestRoute;
import statediagram.report.TestStep;
import statediagram.runtime.StateMachineRunner;
import statediagram.runtime.StateSet;
import statediagram.traversal.PathFinder;
import statediagram.traversal.TransitionVisitor;

/**
 * Breadth-first coverage of the transitions of a machine. PathFinder simulates every run; a run
 * ends when it reaches active states found before (or, with a loop limit, states it has entered
 * as often as the limit allows). Each ended run is a test route, a test case.
 */
public class BreadthFirstAnalyzer implements TransitionVisitor {

	private StateMachine sm;
	private boolean depthFirst;
	/** how often a route may enter the same states, or -1 to end it at any states found before */
	private int loopLimit;
	private boolean searched = false;

	/** the route of each runner, by the runner's hash */
	private Map<Integer, TestRoute> open = new LinkedHashMap<Integer, TestRoute>();
	/** hashes of the runners whose route was continued */
	private Set<Integer> parents = new HashSet<Integer>();
	private Set<StateSet> seen = new HashSet<StateSet>();
	private List<TestRoute> routes = new ArrayList<TestRoute>();
	private Set<TestRoute> loops = new HashSet<TestRoute>();
	/** ids of the transitions fired in some route */
	private Set<String> covered = new HashSet<String>();

	public BreadthFirstAnalyzer(StateMachine sm) {
		this(sm, false, -1);
	}

	protected BreadthFirstAnalyzer(StateMachine sm, boolean depthFirst, int loopLimit) {
		this.sm = sm;
		this.depthFirst = depthFirst;
		this.loopLimit = loopLimit;
	}

	@Override
	public boolean visit(StateMachineRunner engine, StateSet innitialState, StateSet newState, String event,
			int parentHash, StateMachine sm) throws CodeGenException {
		// A null start marks a new run. It gets an empty route under its runner's hash.
		if (innitialState == null) {
			open.put(engine.hashCode(), new TestRoute());
			// The start states count as seen, so a route that comes back to them ends.
			seen.add(engine.copyActiveStates());
			return false;
		}
		// an event that fires nothing is no step
		if (engine.getPendingTransitions().isEmpty()) {
			// Returning true stops this event from being followed further.
			return true;
		}
		for (StateMachineRunner.ScheduledTransition fired : engine.getPendingTransitions()) {
			covered.add(fired.transition.getId());
		}
		// The parent's shorter route is continued here, so search does not report it.
		parents.add(parentHash);
		// A copy of the parent's route with this step added.
		TestRoute route = new TestRoute(open.get(parentHash));
		route.addStep(new TestStep(innitialState, newState, event));

		boolean end;
		if (loopLimit < 0) {
			// Without a limit, a route ends at the first states any route has reached before.
			end = !seen.add(newState);
		} else {
			// If the route began in these states, that counts as one entry.
			int entered = route.getSteps().get(0).getFromStates().equals(newState) ? 1 : 0;
			for (TestStep step : route.getSteps()) {
				if (step.getToStates().equals(newState)) {
					entered++;
				}
			}
			// A limit of 0 counts as 1. With limit 2, the third entry into the same states ends
			// the route.
			end = entered > Math.max(loopLimit, 1);
			if (end) {
				loops.add(route);
			}
		}
		if (end) {
			routes.add(route);
		} else {
			// Routes are keyed by the runner's hash, so a runner with an equal hash replaces the
			// route.
			open.put(engine.hashCode(), route);
		}
		return end;
	}

	/**
	 * Simulates the runs once; runs that were not continued and did not end before are routes
	 * too.
	 */
	protected void search() throws CodeGenException {
		// The search runs once; later calls use the same routes.
		if (searched) {
			return;
		}
		searched = true;
		new PathFinder(this, depthFirst).findPaths(sm.getHierarchy().getRootState(), sm);
		for (Map.Entry<Integer, TestRoute> e : open.entrySet()) {
			// A run that was never continued and took at least one step is a finished route.
			if (!parents.contains(e.getKey()) && !e.getValue().getSteps().isEmpty()) {
				routes.add(e.getValue());
			}
		}
	}

	/**
	 * Finds the test routes and writes them to output + "_tests.xls".
	 */
	public void analyze(String output) throws CodeGenException {
		search();
		System.out.println("Creating " + output + "_tests.xls");
		new RouteExcelWriter().writeWorkbook(output, routes);
	}

	/**
	 * The transitions that no route fires.
	 */
	public List<Transition2> getUnreachableTransitions() throws CodeGenException {
		search();
		List<Transition2> result = new ArrayList<Transition2>();
		for (Transition2 t : coverableTransitions()) {
			if (!covered.contains(t.getId())) {
				result.add(t);
			}
		}
		return result;
	}

	/**
	 * The transitions of the machine, whose table holds those of its regions too; those leaving
	 * initial states and choices count through the transitions that enter them.
	 */
	private List<Transition2> coverableTransitions() {
		List<Transition2> result = new ArrayList<Transition2>();
		for (Transition2 t : sm.getEventTable().getTransitions()) {
			// Transitions leaving pseudo states are left out, since they count through the
			// transitions that enter them.
			if (!sm.findState(t.getSourceId()).isPseudoState()) {
				result.add(t);
			}
		}
		return result;
	}

	/**
	 * Prints the test routes, then the transitions they cover and those they miss.
	 */
	public void printReport() throws CodeGenException {
		search();
		for (int i = 0; i < routes.size(); i++) {
			System.out.println("Test Route " + i + (loops.contains(routes.get(i)) ? " (loop)" : "") + ":");
			for (TestStep step : routes.get(i).getSteps()) {
				System.out.println("  " + step.getFromName() + " --" + step.getTrigger() + "--> " + step.getToName());
			}
		}
		List<Transition2> all = coverableTransitions();
		List<Transition2> missed = getUnreachableTransitions();
		System.out.println("Covered transitions (" + (all.size() - missed.size()) + " of " + all.size() + "):");
		for (Transition2 t : all) {
			// This match uses Transition2.equals.
			if (!missed.contains(t)) {
				System.out.println("  " + describe(t));
			}
		}
		for (Transition2 t : missed) {
			System.out.println("Not covered: " + describe(t));
		}
	}

	private String describe(Transition2 t) {
		return sm.findState(t.getSourceId()).getName() + " -> " + sm.findState(t.getTargetId()).getName() + " : " + t;
	}
}
