package statediagram.traversal;

import java.util.ArrayList;
import java.util.List;

import codegen.CodeGenException;
import statediagram.runtime.StateMachineRunner;
import statediagram.runtime.StateSet;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition2;

/**
 * PathFinder is part of the Visitor Pattern, this iterates in the events paths discovered. For each transition, the TransitionVisitor visits callback will be invoked to perform needed action. 
 * It takes one constructor input: {@link TransitionVisitor}, 
 * and it has one public method the {@link #findPaths(State, StateMachine)} to perform the path finding.
 */
public class PathFinder {

	private TransitionVisitor visitor = null;

	/** the last runner found is taken first instead of the first one */
	private boolean depthFirst = false;

	public PathFinder(TransitionVisitor v) {
		super();
		visitor = v;
	}

	public PathFinder(TransitionVisitor v, boolean depthFirst) {
		this(v);
		this.depthFirst = depthFirst;
	}

	/**
	 * Breadth-first (or depth-first) search over simulated runs: each runner is copied once per
	 * resolved action and replays that action's event. Does nothing if any argument or the visitor
	 * is null.
	 */
	public void findPaths(State rootState, StateMachine sm)
			throws CodeGenException {

		if (rootState != null && sm != null && visitor != null) {

			List<StateMachineRunner> q = new ArrayList<StateMachineRunner>();

			// Generate the very first root state simulator that all other
			// engines will spawn from
			StateMachineRunner root = new StateMachineRunner();
			root.start(sm.getHierarchy().getRootState(), sm);

			q.add(root); //add root to queue

			// The start state is reported with null before and after sets and an empty event; the
			// root's own hash stands in as the parent hash.
			visitor.visit(root,null,null,""/* assume there is no transition to start state*/,root.hashCode(),sm);

			while (!q.isEmpty()) {

				// take the first element in the queue, or the last one depth first
				StateMachineRunner cur = q.remove(depthFirst ? q.size() - 1 : 0);

				for (Transition2 action : cur
						.collectActions(StateMachine.TransitionFilter.RESOLVE_TRANS2_CHOICES)) {

					// Create a new simulation engine
					StateMachineRunner child = new StateMachineRunner(cur);

					// The active states are copied before and after the event, so the visitor sees
					// both snapshots unaffected by later changes to the runner.
					StateSet innitialState = child.copyActiveStates();
					// the event with its guard, so each branch of a choice is taken once
					child.processEvent(action.getEventAndGuard());
					StateSet newState = child.copyActiveStates();
					// enqueue the new engine unless the visitor stops this path
					if (!visitor.visit(child,innitialState,newState,action.getEventAndGuard(),cur.hashCode(),sm))
						q.add(child);
				}
			}
		}
	}
}
