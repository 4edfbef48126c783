package statediagram.runtime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import codegen.CodeGenException;
import statediagram.emit.RouteIterator;
import statediagram.model.EventTable;
import statediagram.model.OrderedTransitions;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.StateWrapper;
import statediagram.model.Transition;
import statediagram.model.Transition2;
import statediagram.traversal.MachineStateVisitor;
import statediagram.traversal.Traverser;

/**
 * Simulates a state machine by walking it and collecting the action, entry and exit text of each
 * step into output.
 */
public class StateMachineRunner {

	/* for each parent state its active sub state */
	private StateMap stateMap = null;

	/* the currently active states */
	private StateSet activeStates = null;

	/* The statemachine in effect */
	private StateMachine model = null;

	/* Output for current step */
	private String output = "";

	/* simulation depth, used for printing trace messages */
	private int depth = 0;

	/*
	 * Used to indicate transition recently fired.
	 */
	Set<ScheduledTransition> pendingTransitions = new HashSet<>();

	public Set<ScheduledTransition> getPendingTransitions() {
		return pendingTransitions;
	}

	/**
	 * Returns a copy, so callers cannot change the active set.
	 */
	public StateSet copyActiveStates() {
		return new StateSet(this.activeStates);
	}

	/* Initialize the state machine runner */
	public StateMachineRunner() {
		stateMap = new StateMap();
		activeStates = new StateSet();
	}

	/**
	 * Copies the maps and the sets, but shares the model.
	 */
	public StateMachineRunner(StateMachineRunner m) {
		this.activeStates = new StateSet(m.activeStates);
		this.stateMap = new StateMap(m.stateMap);
		this.model = m.model;
		this.output = m.output;
		this.depth = m.depth;
	}

	/**
	 * The active leaf states, separated by spaces.
	 */
	public String getInnermostActiveState() {
		return activeStates.toString();
	}

	public List<String> getStateNames() {
		final List<String> result = new ArrayList<>();
		final StateSet set = this.copyActiveStates();
		for (final State j : set.getStates()) {
			result.add(j.getName());
		}
		return result;
	}

	/**
	 * Collects the transitions of every state in scope, skipping duplicates through a linear
	 * contains, so the cost grows with the square of the list.
	 */
	public List<Transition2> collectActions(StateMachine.TransitionFilter filter) throws CodeGenException {
		final List<String> EventList = model.formatEvents(model.getEventTable().getTransitions(),
		        StateMachine.QuoteMode.NOT_ESCAPE_QUOTATION_MARKS, filter, true);
		List<Transition2> result = new ArrayList<>();
		for (final State j : getAllStatesInScope()) {
			final StateMachine sub = model.getStateMachineOf(j);
			for (final Transition2 i : sub.getTransitionsFrom(j, EventList)) {
				if (result.contains(i))
					continue;
				result.add(i);
			}
		}
		return result;
	}

	/* the active states together with all their ancestors */
	public Set<State> getAllStatesInScope() throws CodeGenException {
		final Set<State> result = new HashSet<>();
		for (final State j : activeStates.getStates()) {
			result.add(j);
			result.addAll(ancestorsOf(j));
		}
		return result;
	}

	/**
	 * A state directly under a "root" belongs to a region, so its ancestors are found through the
	 * owner of the region listing it.
	 */
	private Set<State> ancestorsOf(State j) {
		Set<State> result = new HashSet<>();
		final State parent = j.getParent();
		if (parent.getName().equals("root")) {
			for (final Transition e : model.getRegions()) {
				if (e.getStates(false).contains(j)) {
					result.add(e.getParent());
					result.addAll(ancestorsOf(e.getParent()));
				}
			}

		} else {
			result.add(parent);
			result.addAll(ancestorsOf(parent));
		}
		return result;
	}

	/**
	 * The recorder must run before the collector, because dispatch later reads the initial sub
	 * states from stateMap.
	 */
	public String start(State r, StateMachine sub) throws CodeGenException {
		model = sub;
		output = "";

		/*
		 * first traverse state machine and record the initial sub state of each
		 * super state
		 */
		final MachineStateVisitor recorder = new StateRecorder();
		final Traverser initTraverser = new Traverser(recorder);
		initTraverser.traverse(r, sub);

		/*
		 * Now build the list of active Leaf state (the actual visible states)
		 */
		final ActiveStateCollector collector = new ActiveStateCollector();
		final Traverser initTraverser2 = new Traverser(collector);
		initTraverser2.traverse(r, sub);

		log(stateMap.toString());
		return initialEntryCode(sub.getHierarchy().getRootState(), sub);

	}

	/**
	 * The code run when r is entered by default: for its initial sub state the action of the
	 * initial transition and the entry action, then the same for the sub state's own sub states
	 * and regions.
	 */
	public static String initialEntryCode(State r, StateMachine sm) {
		String result = "";
		State sub = sm.getInitialSubstate(r);
		if (sub == null) {
			return result;
		}
		Transition2 initial = sm.getInitialTransition(sub);
		if (initial.hasAction()) {
			result += initial.getAction() + "\n";
		}
		if (sub.hasEntryAction()) {
			result += sub.getEntryAction() + "\n";
		}
		result += initialEntryCode(sub, sm);
		for (final Transition e : sub.getRegions()) {
			result += initialEntryCode(e.getHierarchy().getRootState(), e);
		}
		return result;
	}

	/**
	 * Returns only the text produced by this event; output and pendingTransitions are reset first.
	 */
	public String processEvent(String event) throws CodeGenException {
		output = "";
		pendingTransitions.clear();
		dispatchToState(event, model.getHierarchy().getRootState());

		return output;
	}

	/* Dispatches the event to the regions and the active sub state of the given state */
	private boolean dispatchToState(String event, State j) throws CodeGenException {
		boolean result = false;

		depth++;

		if (j.hasRegions()) {
			for (final Transition e : j.getRegions()) {
				StateWrapper wrapper = new StateWrapper(e, e.getHierarchy().getRootState());
				result |= dispatchToState(event, wrapper);
			}
		}

		if (result == true) {
			depth--;
			return result;
		}

		for (final State j1 : j.getChildren()) {
			if (j1.isPseudoState()) {
				continue;
			}
			String parentState = j.getName();
			// Only the sub state recorded as active for this parent is considered.
			if (stateMap.getState(parentState).equals(j1)) {
				if (j1.hasDoAction()) {
					output += j1.getDoAction() + "\n";
				}

				// Composite states pass the event to their innermost states first, so inner
				// transitions take priority over outer ones.
				if (j1.hasRegions() || j1.isComposite()) {
					result |= dispatchToState(event, j1);
					if (result) {
						depth--;
						return true;
					}
				}

				log("At State " + j1.getName());
				ScheduledTransition s = matchTransition(event, j1, model.getStateMachineOf(j1));

				if (s != null) {
					log("Processing possbile at state " + j1 + " :" + ((s != null) ? "yes" : "no"));

					pendingTransitions.add(s);

					performTransition(s);

					depth--;
					return true;
				}
			}
		}

		depth--;
		return result;
	}

	/** perform the code generation and make the transition active */
	private void performTransition(ScheduledTransition entry) throws CodeGenException {
		log("Performing state transition from source=" + entry.source.getName() + " to target="
		        + entry.target.getName());

		/* perform in any case the transition actions */
		if (!entry.transition.isInner()) {
			// normal transition or local transition, different code to run whether source
			// equals target

			for (final State j : entry.route) {
				boolean targetReached = entry.route.hasReachedTarget();

				/* execute action when target state has bin reached */
				if (entry.route.isAtTargetIndex() && entry.transition.hasAction()) {
					output += entry.transition.getAction() + "\n";
				}

				// Initial pseudo states on the route produce no code.
				if (j.isInitialState()) {
					// skip the initial state
					continue;
				} else if (entry.route.isFirst() && j.isComposite()) {
					// do the exit
					log("- Performing deep exit of state with substate (state = " + j.getName());
					output += deepExitCode(j, entry);
				} else if (entry.route.isFirst() && j.hasRegions()) {
					log("- Performing exit of a region (state containing regions = " + j.getName() + ")");
					output += deepExitCode(j, entry);
				} else if (entry.route.isLast() && j.hasRegions()) {
					// update view of parent state to the current one
					stateMap.updateState(j.getParent().getName(), j, entry.model, depth);
					log("- Performing entry into a state with regions (" + j + ")");
					output += performEntry(j, entry);
				} else if (entry.route.isLast() && j.isComposite()) {
					log("- Performing deep entry into a state with sub-states (state = " + j.getName() + ")");
					stateMap.updateState(j.getParent().getName(), j, entry.model, depth);
					output += performEntry(j, entry);
				} else {
					if (targetReached && entry.route.isAtTargetIndex()) {
						// do nothing in this case
					} else if (targetReached) {
						log("- Performing entry into a normal state (state = " + j.getName() + ")");
						output += entryCode(j, entry);
					} else {
						log("- Performing exit of a normal state (state = " + j.getName() + ")");
						output += exitCode(j, entry);
					}
				}
			}
		} else {
			// no transition required
			if (entry.transition.hasAction()) {
				output += entry.transition.getAction() + "\n";
			}
			// simply execute the effect
		}
		log("Executed code is: \n" + output);
	}

	/**
	 * Enters r recursively: a history state re-enters the remembered sub state, otherwise the
	 * initial sub state is taken. Entry actions of a parent come before those of its child.
	 */
	private String performEntry(State r, ScheduledTransition entry) throws CodeGenException {
		String result = "";

		depth++;

		if (r.isComposite()) {
			if (r.isHistoryState() || r.isDeepHistory()) {
				log("State has substate");
				if (r.hasEntryAction()) {
					result = r.getEntryAction() + "\n";
				}
				result += performEntry(stateMap.getState(r.getName()), entry);
			} else {
				// not a history state: the target of the transition if it is a sub state (one
				// of a region entered from outside), else the default target
				State sub = r.getChildren().contains(entry.target) ? entry.target : entry.model.getInitialSubstate(r);

				// traverse outgoing transition of sub and check if their are choice pseudostates
				String PE = "";
				// An ordered initial transition means a choice follows, so its primary and else
				// actions are used instead of the plain initial action.
				if (sub == entry.target) {
					// entered directly: no initial transition
				} else if (entry.model.getInitialSubstate(r) instanceof OrderedTransitions) {
					PE = choiceEntryCode(r, entry);
				} else {
					Transition2 subTrans = entry.model.getInitialTransition(sub);
					if (subTrans.hasAction()) {
						PE = subTrans.getAction() + "\n";
					}

				}
				if (r.hasEntryAction()) {
					result += r.getEntryAction() + "\n";
				}
				result += PE;

				stateMap.updateState(r.getName(), sub, entry.model, depth);
				result += performEntry(sub, entry);
			}
		} else {
			if (r.hasRegions()) {

				if (r.hasEntryAction()) {
					result += r.getEntryAction() + "\n";
				}

				for (final Transition e : r.getRegions()) {
					log("Performing entry into a region " + e.getName());
					ScheduledTransition i = new ScheduledTransition(entry);
					i.setModel(e);
					StateWrapper ww = new StateWrapper(e, e.getHierarchy().getRootState());
					result += performEntry(ww, i);
				}

			} else {
				// it's a simple state, so only perform the entry action
				result = result + entryCode(r, entry);
			}
		}
		depth--;
		return result;

	}

	/**
	 * Emits the action of the first primary transition, then the action of every branch guarded by
	 * "else".
	 */
	private String choiceEntryCode(State r, ScheduledTransition entry) {
		String result = "";
		OrderedTransitions orderedTransitions = (OrderedTransitions) entry.model.getInitialSubstate(r);
		if (orderedTransitions == null) {
			return result;
		}

		if (!orderedTransitions.getTransitionIds().isEmpty()) {
			String incomingId = orderedTransitions.getTransitionIds().get(0);
			List<String> list = orderedTransitions.getOutgoingIds();

			EventTable globalEventTable = entry.model.getEventTable();
			Transition2 transition = globalEventTable.findTransitionById(incomingId);
			if (transition.hasAction()) {
				result += transition.getAction() + "\n";
			}

			for (final String j : list) {
				transition = globalEventTable.findTransitionById(j);
				if (transition.hasGuard() && transition.getGuard().equals("else")) {
					if (transition.hasAction()) {
						result += transition.getAction() + "\n";
					}
				}
			}

		}
		return result;
	}

	private String entryCode(State j, ScheduledTransition entry) {
		String result = "";

		log("performEntry");
		stateMap.updateState(j.getParent().getName(), j, entry.model, depth);
		log("New innermost state is " + j.getName());
		// Only the last state of the route joins the active set.
		if (entry.route.isLast()) {
			activeStates.addState(j);
		}

		if (j.hasEntryAction()) {
			result = j.getEntryAction() + "\n";
		}

		return result;
	}

	/**
	 * A history state keeps its remembered sub state; other states reset the parent's entry to its
	 * re-entry state.
	 */
	private String exitCode(State j, ScheduledTransition entry) {
		String result = "";

		activeStates.removeState(j);
		if (j.isHistoryState() || j.isDeepHistory()) {
			log("::performExit from " + j.getName() + " which is a Histroy State");
		} else {
			// simple state, update target of parent to remember this state
			State parentsTarget = entry.model.getInitialSubstate(j.getParent());
			stateMap.updateState(j.getParent().getName(), parentsTarget, entry.model, depth);
		}
		if (j.getExitAction() != null) {
			result = j.getExitAction() + "\n";
		}
		return result;
	}

	/**
	 * Exits the innermost states first, so exit actions run from the inside outwards.
	 */
	private String deepExitCode(State j, ScheduledTransition entry) {
		String result = "";
		activeStates.removeState(j);

		if (j.isComposite()) {
			result += deepExitCode(stateMap.getState(j.getName()), entry);
			if (j.isHistoryState() || j.isDeepHistory()) {
				log(":::performExit from " + j.getName() + " which is a Histroy State");
			} else {
				State parentsTarget = entry.model.getInitialSubstate(j);
				stateMap.updateState(j.getName(), parentsTarget, entry.model, depth);
			}

		} else if (j.hasRegions()) {

			for (final Transition e : j.getRegions()) {
				ScheduledTransition i = new ScheduledTransition(entry);
				i.setModel(e);
				StateWrapper ww = new StateWrapper(e, e.getHierarchy().getRootState());
				result += deepExitCode(ww, i);
			}

		}
		if (j.hasExitAction()) {
			result += j.getExitAction() + "\n";
		}
		return result;
	}

	/* Finds the transition of the given state for the event, falling back to an [else] transition */
	private ScheduledTransition matchTransition(String event, State j, StateMachine sub) {
		String trigger = event;
		State source = findHandlingState(trigger, j, sub);
		if (source == null) {
			trigger = trigger + "[else]";
			source = findHandlingState(trigger, j, sub);
		}
		if (source != null && source.equals(j)) {
			Transition2 transition = findTransition(sub, source, trigger);
			// the route runs in the machine the transition ends in, or, when it enters a region
			// from outside, in the machine it starts in
			State target = sub.findState(transition.getTargetId());
			StateMachine machine = model.getStateMachineOf(target);
			if (!machine.getStates(true).contains(source)) {
				machine = model.getStateMachineOf(source);
			}
			RouteIterator route = new RouteIterator(transition, machine);
			log("Route to target: " + route);
			return new ScheduledTransition(source, target, route, transition, machine);
		}
		return null;
	}

	/* Walks up the parents until a state with a transition for the trigger is found */
	private State findHandlingState(String trigger, State j, StateMachine sub) {
		boolean searching = true;
		State current = j;
		State found = null;
		do {
			if (findTransition(sub, current, trigger) != null) {
				found = current;
				searching = false;
			} else if (current.getParent().getName().compareTo("root") != 0
			        && !(current.getParent() instanceof StateWrapper)) {
				current = current.getParent();
			} else {
				searching = false;
			}
		} while (searching);
		return found;
	}

	/* Returns the last transition of the state whose event and guard equal the given trigger */
	private Transition2 findTransition(StateMachine sub, State j, String trigger) {
		Transition2 found = null;
		List<String> events = sub.formatEvents(sub.getEventTable().getTransitions(),
		        StateMachine.QuoteMode.NOT_ESCAPE_QUOTATION_MARKS,
		        StateMachine.TransitionFilter.RESOLVE_TRANS2_CHOICES, false);
		assert events != null;
		List<Transition2> candidates = sub.getTransitionsFrom(j, events);
		if (candidates.isEmpty()) {
			return null;
		}
		for (Transition2 candidate : candidates) {
			if (candidate.hasLabel(trigger)) {
				found = candidate;
			}
		}
		return found;
	}

	void log(String s) {
	}

	public class ScheduledTransition {
		public State source;
		public State target;
		public Transition2 transition;
		public RouteIterator route;
		public StateMachine model;

		ScheduledTransition(State source, State target, RouteIterator route, Transition2 transition,
		        StateMachine model) {
			this.source = source;
			this.target = target;
			this.route = route;
			this.transition = transition;
			this.model = model;
		}

		ScheduledTransition(ScheduledTransition other) {
			this.source = other.source;
			this.target = other.target;
			this.route = other.route;
			this.transition = other.transition;
			this.model = other.model;
		}

		void setModel(StateMachine model) {
			this.model = model;
		}
	}

	/**
	 * Recorder visitor. Traverses complete set of states and records the initial
	 * sub state of every super state
	 */

	private class StateRecorder implements MachineStateVisitor {

		@Override
		public boolean visit(State j, StateMachine statemachine) throws CodeGenException {

			boolean useWrapper = (j instanceof StateWrapper);

			if (j.getName().equals("root")) {
				stateMap.putState("root", statemachine.getInitialSubstate(statemachine.getHierarchy().getRootState()));
			} else if (j.isComposite() || useWrapper) {
				/* Super State just record it */
				/* determine initial state */
				State initial = statemachine.getInitialSubstate(j);
				stateMap.putState(j.getName(), initial);
			}
			return true;

		}
	};

	public class ActiveStateCollector implements MachineStateVisitor {

		@Override
		public boolean visit(statediagram.model.State j, statediagram.model.StateMachine statemachine)
		        throws CodeGenException {

			boolean useWrapper = (j instanceof StateWrapper);
			boolean result = false;
			// Returning true lets the traversal descend; false prunes the branch. Only initial sub
			// states are marked active.
			if (j.getName().equals("root")) {
				result = true;
			} else if (j.isComposite() && !useWrapper) {
				State parent = j.getParent();
				if (statemachine.getInitialSubstate(parent).equals(j)) {
					State initial = statemachine.getInitialSubstate(j);
					// only a leaf: a composite or a state with regions adds its own when visited
					if (!initial.isComposite() && !initial.hasRegions()) {
						activeStates.addState(initial);
					}
					result = true;
				}
			} else if (useWrapper) {
				result = true;
				State initial = statemachine.getInitialSubstate(j);
				if (!initial.hasRegions() && !initial.isComposite()) {
					activeStates.addState(initial);
				}

			} else if (!j.hasRegions()) {
				/* active state including normal, initial and history states */
				State parent = j.getParent();
				if (statemachine.getInitialSubstate(parent).equals(j)) {
					activeStates.addState(j);
					result = true;
				}
			} else if (j.hasRegions()) {
				/* This may either be a region state or a normal state with regions contained */

				if (model.getStateMachineOf(j.getParent()).getInitialSubstate(j.getParent()).equals(j)) {
					/* this is a region state */
					result = true;
				} else {
					result = false;
				}
			}

			return result;

		}

	}

}
