package statediagram.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import statediagram.parser.InstanceVariable;

/**
 * A state diagram: the state tree, the table of all its transitions, its regions and the data the
 * diagram carries besides states and transitions. A region is a StateMachine too (see
 * Transition); the regions of a diagram are all the regions nested in it.
 */
@SuppressWarnings("serial")
public class StateMachine implements Serializable {

	/**
	 * Whether transitions into a choice are kept as they are or resolved into one transition per
	 * branch of the choice.
	 */
	public enum TransitionFilter {
		RESOLVE_TRANS2_CHOICES, KEEP_TRANS2_CHOICES
	}

	/**
	 * Whether quotation marks in event texts are escaped.
	 */
	public enum QuoteMode {
		ESCAPE_QUOTATION_MARKS, NOT_ESCAPE_QUOTATION_MARKS
	}

	private StateMachine2 hierarchy = new StateMachine2();
	private EventTable eventTable = new EventTable();
	private List<Transition> regions = new ArrayList<Transition>();
	private StateMachine rootMachine = null;
	protected StateMachine parentMachine = null;
	/** true for a region: a composite state modelled as a nested state machine */
	protected boolean composite = false;

	/** action code (first) and post-action code (second) of the diagram */
	private NameValuePair actions = new NameValuePair();
	/** the public events of the diagram */
	private Set<String> events = new LinkedHashSet<String>();
	/** verbatim code from the diagram header */
	private String headerCode = null;
	private String comments = null;
	private String includes = null;
	private List<InstanceVariable> variables = new ArrayList<InstanceVariable>();
	/** activity names found in state actions, mapped to their activity type */
	private Map<String, String> activityMap = new HashMap<String, String>();

	public StateMachine2 getHierarchy() {
		return hierarchy;
	}

	public void setStates(StateMachine2 hierarchy) {
		this.hierarchy = hierarchy;
	}

	public EventTable getEventTable() {
		return eventTable;
	}

	public List<Transition> getRegions() {
		return regions;
	}

	public void addRegion(Transition region) {
		// A region equal to one already in the list is ignored, so each region appears once.
		if (!regions.contains(region)) {
			regions.add(region);
		}
	}

	public boolean hasRegions() {
		return !regions.isEmpty();
	}

	public void setRootMachine(StateMachine machine) {
		rootMachine = machine;
	}

	public void setParentMachine(StateMachine machine) {
		parentMachine = machine;
	}

	/**
	 * The machine whose state tree holds the state: one of the regions, or this machine.
	 */
	public StateMachine getStateMachineOf(State state) {
		// Only the direct regions are searched, in list order; a state found in none of them
		// belongs to this machine.
		for (Transition region : regions) {
			if (region.getHierarchy().getAllStates().contains(state)) {
				return region;
			}
		}
		return this;
	}

	/**
	 * Finds a state or choice by id, then by name, in this machine, then in its regions, then in
	 * the machine around it. Every machine's event table holds all transitions of the diagram (see
	 * ModelLayout.copyEventTable), so their states are looked up in the whole diagram.
	 */
	public State findState(String idOrName, boolean alsoRegions) {
		if (idOrName == null) {
			return null;
		}
		State found = findOwnState(idOrName);
		// Regions are searched with findOwnState, not findState, so the lookup only ever walks
		// upward and ends at the machine that has no parent.
		for (int i = 0; found == null && i < regions.size(); i++) {
			found = ((StateMachine) regions.get(i)).findOwnState(idOrName);
		}
		if (found == null && parentMachine != null) {
			found = parentMachine.findState(idOrName, alsoRegions);
		}
		return found;
	}

	private State findOwnState(String idOrName) {
		// An id match wins over a name match. Among states with the same name, the first in
		// getAllStates order is returned.
		State found = hierarchy.getStateById(idOrName);
		if (found == null) {
			for (State s : hierarchy.getAllStates()) {
				if (idOrName.equals(s.getName())) {
					return s;
				}
			}
		}
		return found;
	}

	public State findState(String idOrName) {
		return findState(idOrName, true);
	}

	/**
	 * Finds a choice by id in the whole diagram, as findState does.
	 */
	public OrderedTransitions findChoice(String id) {
		State found = findState(id);
		// Both an unknown id and a state that is not a choice give null.
		return found instanceof OrderedTransitions ? (OrderedTransitions) found : null;
	}

	/**
	 * The initial pseudo-state among the children of parent, or null.
	 */
	public State getDefaultSibling(State parent) {
		for (State child : parent.getChildren()) {
			if (child.isInitialState()) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The transition from an initial pseudo-state into state, or null.
	 */
	public Transition2 getInitialTransition(State state) {
		// The first matching transition in event-table order wins. state must not be null, since
		// its id is read.
		for (Transition2 t : eventTable.getTransitions()) {
			State source = findState(t.getSourceId());
			if (source != null && source.isInitialState() && state.getId().equals(t.getTargetId())) {
				return t;
			}
		}
		return null;
	}

	/**
	 * The target of the transition leaving the initial pseudo-state of parent: the state entered
	 * by default, or a choice.
	 */
	public State getInitialSubstate(State parent) {
		State initial = getDefaultSibling(parent);
		if (initial == null) {
			return null;
		}
		// Only the first transition leaving the initial pseudo-state counts; any further ones are
		// ignored.
		for (Transition2 t : eventTable.getTransitions()) {
			if (initial.getId().equals(t.getSourceId())) {
				return findState(t.getTargetId());
			}
		}
		return null;
	}

	/**
	 * When the initial transition of parent leads into a choice, the target of the choice's
	 * "else" branch.
	 */
	public State getElseTarget(State parent) {
		State choice = getInitialSubstate(parent);
		if (!(choice instanceof OrderedTransitions)) {
			return null;
		}
		for (String id : ((OrderedTransitions) choice).getOutgoingIds()) {
			Transition2 t = eventTable.findTransitionById(id);
			// The guard is compared ignoring case, so "Else" and "ELSE" match as well.
			if (t != null && "else".equalsIgnoreCase(t.getGuard())) {
				return findState(t.getTargetId());
			}
		}
		return null;
	}

	/**
	 * All states of the tree and of the regions; initial and unnamed states only if withInitial
	 * is set.
	 */
	public List<State> getStates(boolean withInitial) {
		List<State> result = new ArrayList<State>();
		List<StateMachine> machines = new ArrayList<StateMachine>();
		// The result holds this machine's states first, then each direct region's states in region
		// order.
		machines.add(this);
		machines.addAll(regions);
		for (StateMachine machine : machines) {
			for (State s : machine.getHierarchy().getAllStates()) {
				if (withInitial || (s.getName() != null && !s.isInitialState())) {
					result.add(s);
				}
			}
		}
		return result;
	}

	public List<String> getStateNames(boolean withInitial) {
		List<String> names = new ArrayList<String>();
		for (State s : getStates(withInitial)) {
			names.add(s.getName());
		}
		return names;
	}

	public int getStateCount() {
		return hierarchy.countStates();
	}

	/**
	 * True when the machine has composite states or regions.
	 */
	public boolean isHierarchical() {
		return hierarchy.hasChildStates() || hasRegions();
	}

	/**
	 * Number of levels of the state tree, a region counting as one more level below its state.
	 */
	public int getNestingDepth() {
		return depthBelow(hierarchy.getRootState());
	}

	/**
	 * A leaf has depth 0. A root whose child A has a child B has depth 2; a region below B would
	 * add 1 plus the region's own depth.
	 */
	private int depthBelow(State state) {
		int depth = 0;
		for (State child : state.getChildren()) {
			depth = Math.max(depth, 1 + depthBelow(child));
		}
		for (Transition region : state.getRegions()) {
			depth = Math.max(depth, 1 + region.getNestingDepth());
		}
		return depth;
	}

	/**
	 * The choices entered from a transition that leaves owner.
	 */
	public List<OrderedTransitions> getChoices(State owner) {
		List<OrderedTransitions> result = new ArrayList<OrderedTransitions>();
		for (OrderedTransitions choice : hierarchy.getChoices()) {
			for (String id : choice.getIncomingIds()) {
				Transition2 t = eventTable.findTransitionById(id);
				// A choice is listed once, even when several of its incoming transitions leave
				// owner.
				if (t != null && owner.getId().equals(t.getSourceId()) && !result.contains(choice)) {
					result.add(choice);
				}
			}
		}
		return result;
	}

	/**
	 * The history pseudo-states of the tree, by id.
	 */
	public HistoryStateMap getHistoryStates() {
		HistoryStateMap map = new HistoryStateMap();
		for (State s : hierarchy.getAllStates()) {
			// Every ChoiceState in the tree is put in the map under its id.
			if (s instanceof ChoiceState) {
				map.addState(s.getId(), (ChoiceState) s);
			}
		}
		return map;
	}

	/**
	 * True when every state can be reached from root: through initial transitions, regions and
	 * the transitions of reached states.
	 */
	public boolean isDefaultStateConnected(State root) {
		// This is a breadth-first walk. reached.add fails for a state already seen, so cycles end,
		// and the nulls that getParent, getInitialSubstate or findState may return are skipped.
		Set<State> reached = new HashSet<State>();
		List<State> queue = new ArrayList<State>();
		queue.add(root);
		while (!queue.isEmpty()) {
			State s = queue.remove(0);
			if (s == null || !reached.add(s)) {
				continue;
			}
			// The parent is queued too, so reaching a state also reaches every state above it.
			queue.add(s.getParent());
			for (Transition region : regions) {
				// the top of a region is reached from the state owning the region
				if (region.getHierarchy().getRootState() == s) {
					queue.add(region.getParent());
				}
			}
			queue.add(getInitialSubstate(s));
			for (Transition region : s.getRegions()) {
				queue.add(region.getInitialSubstate(region.getHierarchy().getRootState()));
			}
			for (Transition2 t : eventTable.getTransitions()) {
				if (s.getId().equals(t.getSourceId())) {
					queue.add(findState(t.getTargetId()));
				}
			}
		}
		// Only named states that are not initial have to be reached; pseudo-states may stay
		// unreached.
		for (State s : getStates(false)) {
			if (!reached.contains(s)) {
				return false;
			}
		}
		return true;
	}

	public void removeTransition(String id) {
		eventTable.removeTransition(eventTable.findTransitionById(id));
	}

	/**
	 * The transitions leaving state whose event, or event and guard, is in events (all of them
	 * when events is null). A transition into a choice is resolved into one transition per branch
	 * of the choice, with the branch's guard, both actions and the branch's target.
	 */
	public List<Transition2> getTransitionsFrom(State state, List<String> events) {
		List<Transition2> result = new ArrayList<Transition2>();
		for (Transition2 t : eventTable.getTransitions()) {
			if (state.getId().equals(t.getSourceId())) {
				for (Transition2 resolved : resolveChoices(t)) {
					// events may hold the bare event or the event with its guard. After
					// resolution, the guard is the branch's guard.
					if (events == null || events.contains(resolved.getEvent())
							|| events.contains(resolved.getEventAndGuard())) {
						result.add(resolved);
					}
				}
			}
		}
		return result;
	}

	/**
	 * The transitions leaving the named state or a state below it ("root" names the whole
	 * machine), transitions into choices resolved if the filter says so. Quotes and guards only
	 * concern the event texts of formatEvents; the transitions are returned as they are.
	 */
	public List<Transition2> getTransitions(String stateName, QuoteMode quotes, TransitionFilter filter,
			boolean withGuards) {
		State top = stateName.equals(hierarchy.getRootState().getName()) ? hierarchy.getRootState() : findState(stateName);
		List<State> states = new ArrayList<State>();
		states.add(top);
		// states grows while it is walked, so this collects the whole subtree breadth-first. An
		// index loop is needed because a for-each loop over a growing list throws
		// ConcurrentModificationException.
		for (int i = 0; i < states.size(); i++) {
			states.addAll(states.get(i).getChildren());
		}
		List<Transition2> result = new ArrayList<Transition2>();
		for (Transition2 t : eventTable.getTransitions()) {
			for (State s : states) {
				if (s.getId().equals(t.getSourceId())) {
					// The result follows event-table order, not the order of the states.
					result.addAll(filter == TransitionFilter.RESOLVE_TRANS2_CHOICES ? resolveChoices(t) : List.of(t));
				}
			}
		}
		return result;
	}

	/**
	 * A transition into a choice becomes one transition per branch; any other stays as it is.
	 */
	private List<Transition2> resolveChoices(Transition2 t) {
		List<Transition2> result = new ArrayList<Transition2>();
		State target = findState(t.getTargetId());
		if (!(target instanceof OrderedTransitions)) {
			result.add(t);
			return result;
		}
		for (String id : ((OrderedTransitions) target).getOutgoingIds()) {
			Transition2 branch = eventTable.findTransitionById(id);
			if (branch == null) {
				continue;
			}
			// Resolution recurses, so a branch that leads into another choice yields one
			// transition for every path through both choices.
			for (Transition2 resolvedBranch : resolveChoices(branch)) {
				// Every resolved transition keeps the id and event of the transition into the
				// choice. It takes the branch's guard only when the branch has one, and its action
				// is t's action followed by the branch's. For example, "ev / a" into a choice with
				// "[x > 0] / b -> S1" gives "ev [x > 0] / a then b -> S1".
				Transition2 combined = new Transition2(t, t.getFirstParameter());
				combined.setId(t.getId());
				if (resolvedBranch.hasGuard()) {
					combined.setGuard(resolvedBranch.getGuard());
				}
				combined.appendAction(resolvedBranch.getAction());
				combined.setTargetId(resolvedBranch.getTargetId());
				result.add(combined);
			}
		}
		return result;
	}

	/**
	 * The event texts of the transitions, each once: the event with its guard if withGuards is
	 * set, and with choices resolved if the filter says so.
	 */
	public List<String> formatEvents(List<Transition2> transitions, QuoteMode quotes, TransitionFilter filter,
			boolean withGuards) {
		List<String> result = new ArrayList<String>();
		for (Transition2 t : transitions) {
			List<Transition2> resolved = new ArrayList<Transition2>();
			if (filter == TransitionFilter.RESOLVE_TRANS2_CHOICES) {
				resolved.addAll(resolveChoices(t));
			} else {
				resolved.add(t);
			}
			for (Transition2 r : resolved) {
				// Transitions without an event contribute no text.
				if (!r.hasEvent()) {
					continue;
				}
				String text = withGuards ? r.getEventAndGuard() : r.getEvent();
				if (quotes == QuoteMode.ESCAPE_QUOTATION_MARKS) {
					// Escaping comes before the duplicate check, so duplicates are compared on the
					// escaped text.
					text = text.replace("\"", "\\\"");
				}
				if (!result.contains(text)) {
					result.add(text);
				}
			}
		}
		return result;
	}

	/**
	 * The events of all transitions, each once; inner transitions only if withInner is set.
	 */
	public Set<String> getEventNames(boolean withInner) {
		Set<String> names = new LinkedHashSet<String>();
		for (Transition2 t : eventTable.getTransitions()) {
			// Without withInner, only the events of inner transitions are dropped. The set keeps
			// the order in which events are first seen.
			if (t.hasEvent() && (withInner || !t.isInner())) {
				names.add(t.getEvent());
			}
		}
		return names;
	}

	/**
	 * The names of the regions of state and of the states below it.
	 */
	public List<String> getRegionLabels(State state) {
		List<String> names = new ArrayList<String>();
		for (Transition region : regions) {
			// The walk goes up from the region's owner, so the region counts when state is that
			// owner or any state above it.
			for (State s = region.getParent(); s != null; s = s.getParent()) {
				if (s == state) {
					names.add(region.getName());
					break;
				}
			}
		}
		return names;
	}

	/**
	 * Diagrams are laid out from top to bottom.
	 */
	public boolean isLeftToRight() {
		return false;
	}

	public boolean hasPublicEvents() {
		return !events.isEmpty();
	}

	public Set<String> getEventList() {
		// The set itself is returned; changing it changes the machine's events.
		return events;
	}

	public void setEvents(Set<String> events) {
		this.events = events;
	}

	public NameValuePair getActions() {
		return actions;
	}

	public void setActions(NameValuePair actions) {
		this.actions = actions;
	}

	public boolean hasActionCode() {
		// Code that is only whitespace counts as no code.
		return actions.getFirst() != null && !actions.getFirst().isBlank();
	}

	public String getActionCode() {
		return actions.getFirst();
	}

	public boolean hasPostActionCode() {
		return actions.getSecond() != null && !actions.getSecond().isBlank();
	}

	public String getPostActionCode() {
		return actions.getSecond();
	}

	public void setHeaderCode(String code) {
		headerCode = code;
	}

	public boolean hasHeaderCode() {
		return headerCode != null && !headerCode.isBlank();
	}

	public String getHeaderCode() {
		return headerCode;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getIncludes() {
		return includes;
	}

	public void setIncludes(String includes) {
		this.includes = includes;
	}

	public List<InstanceVariable> getVariables() {
		return variables;
	}

	public Map<String, String> getActivityMap() {
		return activityMap;
	}
}
