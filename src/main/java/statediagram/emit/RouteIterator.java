package statediagram.emit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import statediagram.model.ChoiceState;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import statediagram.model.Transition2;

/**
 * RouteIterator class is the engine to calculate the route of a transition 
 *
 */
public class RouteIterator implements Iterator<State>, Iterable<State> {

	/**
	 * Starts at -1 so that the first call to next() returns path[0].
	 */
	private int index = -1;
	private List<State> path;
	private boolean targetReached = false;
	private State target;
	/**
	 * Position of target within path, set by findRoute; isAtTargetIndex compares against it.
	 */
	private int targetIndex;

	private boolean throughParent = false;

	
	/**
	 * 
	 * @return first state of the route path
	 */
	State first() {
		return path.get(0);
	}

	State last() {
		int sz = path.size();
		return path.get(sz - 1);
	}

	State stateAt(int i) throws IndexOutOfBoundsException {
		return path.get(i);
	}

	int size() {
		return path.size();
	}
	
	/**
	 * calculates the route between the source and target states of a transition
	 * @param t
	 * @param sm
	 */
	public RouteIterator(Transition2 t, StateMachine sm) {
		State srcState = sm.findState(t.getSourceId()); // source state
		State targetState = sm.findState(t.getTargetId()); // target state
		ChoiceState siblingState = sm.getHistoryStates().getState(t
				.getTargetId()); // choice state of the target, if any
		// a transition from a region into sm leaves the state that holds the region
		if (sm.getStateMachineOf(srcState) instanceof Transition region && region != sm) {
			srcState = region.getParent();
		}
		// and one from sm into a region enters the state that holds the region
		if (sm.getStateMachineOf(targetState) instanceof Transition region && region != sm) {
			targetState = region.getParent();
		}
	
	
		// When the target is a choice state that shares the source's parent, the route is computed
		// from the source to itself.
		if (siblingState != null){
			 throughParent = isSiblingOfKind(srcState, siblingState);
			 if (throughParent){
				 targetState = srcState;
				 path = findRoute(srcState, targetState); 
			 }
		}
		// This recomputation always runs, so the result from inside the branch above is
		// overwritten.
		path = findRoute(srcState, targetState); 
	}

	@Override
	public String toString() {
		return path.toString();
		
	}

	/**
	 * Walks up parents until a state named "root"; a chain that never reaches one ends in a null
	 * dereference.
	 */
	private void collectAncestors(State s, List<State> ancestors) {
		while (s.getName().compareTo("root") != 0) {
			ancestors.add(s);
			s = s.getParent();
		}
		ancestors.add(s); // add RootState
	}

	private boolean isAncestor(State a, State d) {
		List<State> ancestors = new ArrayList<State>();
		if (a.equals(d)) // same node
			return false;
		// Ancestors are collected from d's parent, so a is an ancestor only if it is strictly
		// above d.
		collectAncestors(d.getParent(), ancestors);
		if (ancestors.contains(a)) {
			return true;
		}
		return false;
	}

	private boolean isSiblingOfKind(State a, State s) {
		if (a.getParent().equals(s.getParent()) && (s instanceof ChoiceState)) // has the same
																// parent
			return true;

		return false;
	}

	public boolean isThroughParent() {
		return throughParent;
	}

	public void resetParentFlag() { 
		throughParent = false;
	}
	
	private boolean isDescendant(State a, State d) {
		List<State> ancestors = new ArrayList<State>();
		if (a.equals(d)) // same node
			return false;
		collectAncestors(a, ancestors);
		if (ancestors.contains(d)) // current and common ancestor
			return true;
		return false;
	}

	private boolean isSame(State a, State d) {
		if (a.equals(d))
			return true;
		return false;
	}

	/**
	 * Builds the path as the source's ancestors up to the first shared ancestor, then down through
	 * the target's ancestors. Example: src A/B, target A/C gives B, A, C. Returns null if no
	 * shared name is found or an index runs past the end.
	 */
	private List<State> findRoute(State srcState, State targetState) {

		List<State> srcAncestors = new ArrayList<>();
		List<State> targetAncestors = new ArrayList<>();
		List<State> route = new ArrayList<>();

		// Check if d is a child or ancestor of s

		try {

			boolean isAncestor = isAncestor(srcState, targetState);
			boolean isDescendant = isDescendant(srcState, targetState);
			boolean isSame = isSame(srcState, targetState);

			if (isDescendant || isAncestor || isSame) {
				collectAncestors(srcState, srcAncestors);// collect srcState ancestors
				collectAncestors(targetState, targetAncestors);// collect targetState
												// ancestors
				for (State u : srcAncestors) {

					route.add(u);

					for (int i = 0; i < targetAncestors.size(); i++) {
						// States are matched by name, not equals(), when looking for the shared
						// ancestor.
						if (targetAncestors.get(i).getName().compareTo(u.getName()) == 0) {
							// In the related case the state just above the match in the target
							// chain is used as the target; this throws if the match is the last
							// element, which is caught below.
							u = targetAncestors.get(++i);
							route.add(u);
							target = u;

							for (i = i - 1; i >= 0; i--) {
								route.add(targetAncestors.get(i));
							}

							targetIndex = 	route.indexOf(target);

							return route;
						}
					}
				}
			} else {
				collectAncestors(srcState, srcAncestors);// collect srcState ancestors
				collectAncestors(targetState, targetAncestors);// collect targetState
												// ancestors

				for (State u : srcAncestors) {
					route.add(u);
					for (int i = 0; i < targetAncestors.size(); i++) {
						if (targetAncestors.get(i).getName().compareTo(u.getName()) == 0) {
							target = targetAncestors.get(i);

							for (i = i - 1; i >= 0; i--) {
								route.add(targetAncestors.get(i));
							}
							targetIndex = route.indexOf(target);
							return route;
						}
					}
				}
				return null;
			}

		} catch (IndexOutOfBoundsException e) {
			System.out
					.println("Internal error during searching the route between source state and target state of transition. Please submit a bug report.");
		}
		return null;

	}

	public boolean isLast() {
		return (index) == path.size() - 1;
	}

	public boolean isFirst() {
		return (index) == 0;
	}

	/**
	 * Once the target has been reached this stays true even after the iterator moves past it.
	 */
	public boolean hasReachedTarget() {
		if (!targetReached)
			if (path.get(index).equals(target))
				targetReached = true; // will remain true after first check
		return targetReached;
	}
	
	public boolean isAtTargetIndex() {
		if (index == targetIndex)
			return true;
		return false;
	}
	
	public State getTarget() {
		return target;
	}

	/**
	 * Returns this iterator itself, so the route can be iterated only once per instance.
	 */
	@Override
	public Iterator<State> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		return (index + 1) < path.size(); // more elements left
	}

	@Override
	public State next() {
		if (!hasNext()) {
			throw new NoSuchElementException("No more elements");
		}
		return path.get(++index);
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Operation is not supported");
	}

}
