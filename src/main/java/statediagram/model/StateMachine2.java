package statediagram.model;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.traversal.StateVisitor;
import statediagram.traversal.StateWalker;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Model of a state machine as a tree of states. The root element of the tree is
 * an invisible RootState named "root".
 *
 */

@SuppressWarnings("serial")
public class StateMachine2 implements Serializable {
	/**
	 * Invisible parent of all top-level states; code throughout recognises it by the name "root".
	 */
	private RootState rootState = null;
	/**
	 * Keyed by state id; TreeMap keeps iteration in sorted id order.
	 */
	private Map<String, State> states = new TreeMap<String, State>();
	protected List<OrderedTransitions> choices = new ArrayList<OrderedTransitions>();
	protected StateList junctions = new StateList();
	protected ExitPointList exitPoints = new ExitPointList();
	protected EntryPoints entryPoints = new EntryPoints();

	public StateList getJunctions() {
		return junctions;
	}

	public List<OrderedTransitions> getChoices() {
		return choices;
	}

	public List<State> getLeafStates() {
		List<State> ret = new ArrayList<State>();
		for (State state : getStatesWithoutInitial()) {
			if (!state.isComposite()) {
				ret.add(state);
			}
		}
		return ret;
	}
	
	/**
	 * For a state already in the tree, returns its parent; otherwise returns the state whose
	 * region holds it, searching tree states first and then the states of every region.
	 */
	public State findOwner(State targetState) {
	    State ret = null;

	    // targetState may be already included in state tree.
	    if (getAllStates().contains(targetState)) {
            return targetState.getParent();
	    }

	    // find the region holding targetState.
	    ret = findRegionOwner(targetState, getAllStates());

	    //
	    // Otherwise search the states of all regions.
	    //
	    if (ret == null) {
	        for (Transition region : getRegionsBelow(getRootState())) {
	            ret = findRegionOwner(targetState, region.getHierarchy().getAllStates());
	            if (ret != null) {
	                break;
	            }
	        }
	    }

	    return ret;
	}

	/**
	 * Find the state with a region that holds targetNode.
	 */
	private State findRegionOwner(State targetNode, List<State> stateList) {
		for (State state : stateList) {
			if (state.hasRegions()) {
				for (Transition t : state.getRegions()) {
					if (t.getHierarchy().getStateById(targetNode.getId()) != null) {
						return state;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Walks the tree from s, spreading deep-history flags from deep-history parents to their
	 * children and transition targets.
	 */
	public void spreadDeepHistory(State s) throws CodeGenException {
		StateVisitor visitor = new DeepHistorySetter();
		StateWalker walker = new StateWalker(visitor);
		walker.walk(s);
	}

	/**
	 * Walks the tree from s, clearing history flags below any deep-history parent.
	 */
	public void clearDeepHistory(State s) throws CodeGenException {
		StateVisitor visitor = new HistoryClearer();
		StateWalker walker = new StateWalker(visitor);
		walker.walk(s);
	}

	/**
	 * Transition lists are searched before the root and the tree states, so a matching id there
	 * wins.
	 */
	public State getStateById(String id) {
		if (id == null) {
			throw new IllegalArgumentException("State ID cannot be null");
		}

		for (OrderedTransitions t : getChoices()) {
			if (t.getId().compareTo(id) == 0) {
				return t;
			}
		}

		if (id.equals(rootState.getId())) {
			return rootState;
		}

		for (State s : getAllStates()) {
			if (s.getId().equals(id)) {
				return s;
			}
		}

		return null;
	}

	public StateMachine2() {
		rootState = new RootState("root");
		rootState.setId(UUID.randomUUID().toString());
	}

	/*
	 * Collect all child states recursively.
	 *
	 */
	private List<State> collectChildStates(State s) {
		if (s == null) {
			throw new IllegalArgumentException("Start state cannot be null");
		}

		List<State> stateList = new ArrayList<State>();
		for (State state : s.getChildren()) {
			stateList.add(state);
			if (state.isComposite()) {
				stateList.addAll(collectChildStates(state));
			}
		}

		return stateList;
	}

	public List<State> getAllStates() {
		return collectChildStates(getRootState());
	}

	public int countStates() {
		return getStatesWithoutInitial().size();
	}

	/**
	 * Returns [s1, s1] when both are equal, [s1, s2] when they share a parent, otherwise the
	 * states from s1 up to the first common ancestor, then down to s2, without "root". Returns
	 * null if no common name is found.
	 */
	public List<State> findPath(RootState s1, RootState s2) {
		List<State> stateList1 = new ArrayList<State>();
		List<State> stateList2 = new ArrayList<State>();
		List<State> result = new ArrayList<State>();

		if (s1.equals(s2)) {
			// Both lookups use ids in the states map, so s1 and s2 must have been added through
			// addState or addRootState.
			result.add(states.get(s1.getId()));
			result.add(states.get(s1.getId()));
			return result;
		}

		State start = states.get(s1.getId());
		State end = states.get(s2.getId());

		/*
		 * Check if the top-state is the same for start and end node
		 */
		if (start.getParent() == end.getParent()) {
			result.add(states.get(s1.getId()));
			result.add(states.get(s2.getId()));
			return result;
		}

		/*
		 * build the path from ID1 to the root node
		 */
		collectPath(states.get(s1.getId()), stateList1);

		/*
		 * build the path from ID2 to the root node
		 */
		collectPath(states.get(s2.getId()), stateList2);

		/*
		 * search first common ancestor in both paths
		 */
		for (Iterator<State> iter1 = stateList1.iterator(); iter1.hasNext();) {
			State entry1 = iter1.next();

			// Skip root state because this is an invisible state added by constructor.
			if (entry1.getName().compareTo("root") != 0) {
				result.add(entry1);
			}

			for (int i = 0; i < stateList2.size(); i++) {
				State entry2 = stateList2.get(i);

				// Ancestors are matched by name, not identity, so two states with the same name
				// count as common.
				if (entry2.getName().compareTo(entry1.getName()) == 0) {

					/*
					 * path found!
					 */
					for (int k = i; k >= 0; k--) {

						// Skip root state because this is an invisible state added by constructor.
						State n = stateList2.get(k);
						if (n.getName().compareTo("root") != 0) {
							result.add(n);
						}
					}
					return result;
				}
			}
		}

		return null;
	}

	/**
	 *
	 * Return list of all top-level states
	 *
	 */
	public List<State> getTopStates() {
		List<State> topNodeList = new ArrayList<State>();
		for (State state : rootState.getChildren()) {
			topNodeList.add(state);
		}

		return topNodeList;
	}

	public List<State> getNamedTopStates() {
		List<State> topNodeList = new ArrayList<State>();
		for (State state : rootState.getChildren()) {
			// Initial states and states with a null name are left out.
			if ((state.getName() != null) && !state.isInitialState()) {
				topNodeList.add(state);
			}
		}
		return topNodeList;
	}

	/**
	 *
	 * Return if there is a least one top-state that has children
	 *
	 */
	public boolean hasChildStates() {
		for (State state : rootState.getChildren()) {
			if (!state.getChildren().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 *
	 * Return a list of the named, non-initial child states; unnamed and initial states are included only if checkEmpty is set.
	 */
	public List<State> getChildren(State parent, boolean checkEmpty) {
		if (parent == null) {
			throw new IllegalArgumentException("State cannot be null");
		}

		List<State> nodeList = new ArrayList<State>();
		for (State state : parent.getChildren()) {
			if ((state.getName() == null) || state.isInitialState()) {
				if (checkEmpty) {
					nodeList.add(state);
				}
			} else {
				nodeList.add(state);
			}
		}

		return nodeList;
	}

    /**
     * Only states registered in the states map are returned, in id order; tree children that were
     * never added are not included.
     */
    public List<State> getStatesWithoutInitial() {
		List<State> list = new ArrayList<State>();
		for (Iterator<String> it = states.keySet().iterator(); it.hasNext();) {
			String name = it.next();
			State state = states.get(name);
			if (!state.isInitialState()) {
				list.add(state);
			}
		}

		return list;
	}

    /**
     * Breadth-first scan from node, or from the root when node is null. The top of each region is
     * queued as a StateWrapper, so its states are scanned as if they were children of the
     * region's owner. Duplicate regions are kept once.
     */
    public List<Transition> getRegionsBelow(State node) {
        List<Transition> resultList = new LinkedList<Transition>();
        LinkedList<State> scanlist = new LinkedList<State>();

        if (node == null) {
            node = getRootState();
        }
        scanlist.add(node);

        while (!scanlist.isEmpty()) {
            State current = scanlist.removeFirst();

            for (State state : current.getChildren()) {
                scanlist.add(state);
            }

            if (!current.hasRegions()) {
                continue;
            }

            for (Transition transition : current.getRegions()) {
                if (!resultList.contains(transition)) {
                    resultList.add(transition);
                }
                // Each region has a state tree of its own, so the scan ends.
                scanlist.add(new StateWrapper(transition, transition.getHierarchy().getRootState()));
            }
        }

        return resultList;
    }
    
	public Transition findTransition(State targetState, String event) {
		if (targetState == null) {
			throw new IllegalArgumentException("State cannot be null");
		}

		for (Transition edge : getRegionsBelow(targetState)) {
			String eventName = null;

			// With the parent-name prefix setting, the source state's name goes before the event;
			// for example source "Idle" and event "go" match "Idlego".
			if (CodegenConfig.getInstance().isPrefixStateNamesWithParentName()) {
				  eventName = edge.getParent().getName()+event;
			} else {
				eventName = event;
			}

			if (edge.getName().equals(eventName)) {
				return edge;
			}
		}

		return null;
	}

	/**
	 * Adds current and each parent up to and including "root". Nothing is added if current's name
	 * is null.
	 */
	public void collectPath(State current, List<State> path) {
		if (current == null) {
			throw new IllegalArgumentException("Node cannot be null");
		}

		State n = current;

		if (current.getName() == null) {

			/*
			 * Ignore nodes without labels
			 */
			return;
		}

		while ((n.getName().compareTo("root") != 0)) {
			path.add(n);
			n = n.getParent();
		}

		path.add(n);
	}

	/**
	 * True when a state of the tree keeps a flat or deep history.
	 */
	public boolean hasHistory() {
		for (State state : getAllStates()) {
			if (state.isHistoryState() || state.isDeepHistory()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasHistoryAncestor(State initialNode) {
		if (initialNode == null) {
			throw new IllegalArgumentException("Start state cannot be null");
		}

		List<State> pathList = new ArrayList<State>();
		collectPath(initialNode, pathList);
		// With two or more entries the state itself is dropped, so only its ancestors are checked
		// for a flat or deep history.
		if (pathList.size() >= 2) {
			pathList.remove(0); // Skip the state itself
		}
		for (State state : pathList) {
			if (state.isHistoryState() || state.isDeepHistory()) {
				return true;
			}
		}
		return false;
	}


	/*
	 * meta model methods
	 */
	public void addRootState(State state) throws CodeGenException {
		if (state == null) {
			throw new CodeGenException("Internal error: Try to add root state but no state given!");
		}
		if (state.getId() == null) {
			throw new CodeGenException("Internal error: Try to add root state but no id given!");
		}
		// A duplicate id is rejected before anything changes, so neither the map nor the tree is
		// touched.
		if (states.containsKey(state.getId())) {
			throw new CodeGenException("Internal error: Try to add root state, but state id already used.");
		}

		states.put(state.getId(), state);

		// The state is added as a top-level state.
		rootState.addChild(state);
	}

	public void printStateRecursive(State state) {
		if (state == null) {
			throw new IllegalArgumentException("Start state cannot be null");
		}

		// Print line for state
		System.out.println("");

		// Print node info
		printState(state);

		// Print info about all sub-states of current state.
		List<State> children = state.getChildren();
		for (State child : children) {
			printStateRecursive(child);
		}
	}

	/**
	 * Prints only three levels below the root; printStateRecursive covers any depth.
	 */
	public void printStateTree() {
		System.out.println("");
		System.out.println("State tree:");
		for (State isTopState : rootState.getChildren()) {

			// Print line for isTopState
			System.out.println("");

			// Print node info
			printState(isTopState);

			// Print info about all sub states of current state.
			for (State subState : isTopState.getChildren()) {

				// Print line for state
				System.out.println("");

				// Print node info
				printState(subState);

				for (State superState : subState.getChildren()) {

					// Print line for state
					System.out.println("");

					// Print node info
					printState(superState);
				}
			}
		}
	}

	/**
	 * Prints all events in the list without duplicates.
	 *
	 * @param eventList
	 */
	public void printEvents(List<Transition2> eventList) {
		if (eventList == null) {
			throw new IllegalArgumentException("Transitions cannot be null");
		}

		Iterator<Transition2> iter = eventList.iterator();
		Collection<String> events = new HashSet<String>();
		while (iter.hasNext()) {
			Transition2 curr = iter.next();

			// skip hidden transitions
			if ((curr.getEvent() != null) && (curr.getEvent().compareTo("") != 0) && !curr.isDisabled()) {
				events.add(curr.getEvent());
			}
		}

		System.out.println("");
		System.out.println("Event list:");
		for (String name : events) {
			System.out.println("\t" + name);
		}
	}

	/*
	 * graph model methods
	 */
	protected void printState(State state) {
		if (state.isInitialState()) {
			System.out.println("\n\tInitial State (parent=" + state.getParent().getName() + ")\n");
		} else {
			System.out.print("\t" + state.getName() + ": Id = " + state.getId());

			if (state.isHistoryState()) {
				System.out.print("  is History State\n");
			} else {
				System.out.print("\n");
			}

			if (state.isDeepHistory()) {
				System.out.println("\t\tDeep history flag set\n");
			}

			if (state.getEntryAction() != null) {
				System.out.println("\t\tEntry: " + state.getEntryAction());
			}

			if (state.getExitAction() != null) {
				System.out.println("\t\tExit:  " + state.getExitAction());
			}

			if (state.getDoAction() != null) {
				System.out.println("\t\tDo:    " + state.getDoAction());
			}
		}
	}

	public void addState(State s) throws CodeGenException {
		if (s == null) {
			throw new CodeGenException("Internal error: Try to add state but given state is null.");
		}

		if (s.getId() == null) {
			throw new CodeGenException("Internal error: State (" + s.getName() + ") id is null.");
		}
		// The message speaks of names, but uniqueness is checked on ids.
		if (states.containsKey(s.getId())) {
			throw new CodeGenException("M1023: State (" + s.getName() + ") name already used. State names must be unique.");
		}
		states.put(s.getId(), s);
	}

	public void removeState(State s) {
		if (s == null) {
			throw new IllegalArgumentException("State cannot be null");
		}

		if (states.containsKey(s.getId())) {
			states.remove(s.getId());
		}
	}

	public void renameState(State s, String newID) {
		if (s == null) {
			throw new IllegalArgumentException("State cannot be null");
		}

		// The map entry moves to the new id with the state.
		if (states.containsKey(s.getId())) {
			states.remove(s.getId());
			s.setId(newID);
			states.put(newID, s);
		}
	}

	public void removeRootState(State s) {
		if (s == null) {
			throw new IllegalArgumentException("Source state cannot be null");
		}

		State parent = s.getParent();
		// Only top-level states are removed; for any other state nothing happens.
		if (parent.getName().equals("root")) {
			rootState.removeChild(s);
			states.remove(s.getId());
		}
	}

	Map<String, State> createSampleStates() {
		RootState state1 = new RootState();
		state1.setId("S1");
		RootState state11 = new RootState();
		RootState state12 = new RootState();

		state11.setId("S11");
		state12.setId("S12");

		state1.addChild(state11);
		state1.addChild(state12);
		rootState.addChild(state1);

		// Keyed by id, as addState does.
		states.put(state1.getId(), state1);
		states.put(state12.getId(), state12);
		states.put(state11.getId(), state11);

		RootState state2 = new RootState();
		RootState state3 = new RootState();
		RootState state21 = new RootState();
		RootState state22 = new RootState();

		state3.setId("S3");
		state2.setId("S2");
		state21.setId("S21");
		state22.setId("S22");

		state2.addChild(state21);
		state2.addChild(state22);

		rootState.addChild(state2);
		rootState.addChild(state3);

		states.put(state3.getId(), state3);
		states.put(state2.getId(), state2);
		states.put(state21.getId(), state21);
		states.put(state22.getId(), state22);

		return states;
	}

	public RootState getRootState() {
		return rootState;
	}

	public void setRootState(RootState rootState) {
		if (rootState == null) {
			throw new IllegalArgumentException("Root state cannot be null");
		}

		this.rootState = rootState;
	}

	public boolean isRootState(State state) {
		if (state == null) {
			throw new IllegalArgumentException("State cannot be null");
		}

		return state.equals(rootState);
	}

	public ExitPointList getExitPoints() {
		return exitPoints;
	}

	public void setExitPoints(ExitPointList exitPoints) {
		if (exitPoints == null) {
			throw new IllegalArgumentException("Exit points cannot be null");
		}

		this.exitPoints = exitPoints;
	}

	public EntryPoints getEntryPoints() {
		return entryPoints;
	}

	public void setEntryPoints(EntryPoints entryPoints) {
		if (entryPoints == null) {
			throw new IllegalArgumentException("Entry points cannot be null");
		}

		this.entryPoints = entryPoints;
	}

	public void printTree() {
		StateVisitor visitor = new TreePrinter();
		StateWalker walker = new StateWalker(visitor);

		try {
			walker.walk(rootState);
		} catch (CodeGenException e) {
			System.err.println("Exception in printTree2");
		}
	}

	class TreePrinter implements StateVisitor {
		@Override
		public boolean visit(State state) throws CodeGenException {
			// Transition lists are printed once, on reaching the state with no parent.
			if (state.getParent() == null) {
				for (OrderedTransitions t : getChoices()) {
					System.out.println("\t" + t.getName() + "\n");
				}
			}
			printState(state);
			return true;
		}
	}
	
    private class HistoryClearer implements StateVisitor {
        @Override
        public boolean visit(State state) throws CodeGenException {
            if (state.isInitialState()) {
                return false;
            }
            State parent = state.getParent();
            
            if (parent == null) {
                return false;
            }
            
            // For top-level states, the owner of the incoming transition stands in for "root";
            // when there is none, parent becomes null.
            if (parent.getName().equals("root")) {
                parent = findOwner(state);
            }
		    if (parent.isDeepHistory()) {

		        parent.setHistoryMode(State.HistoryMode.NO);

		        //
                // Clear history for all sub states and parent state.
                //
		        for (State substate : parent.getChildren()) {
		            if (substate.isInitialState()) {
                        continue;
		            }
		            substate.setHistoryMode(State.HistoryMode.NO);
		            if (CodegenConfig.getInstance().isVerbose()) {
                        System.out.println("Clear history flag in state: " + substate);
		            }
		        }

		        //
                // Clear history for all transition targets of the parent state.
                //
                if (parent.hasRegions()) {
                    for (Transition t : parent.getRegions()) {
                        t.getHierarchy().getRootState().setHistoryMode(State.HistoryMode.NO);
                        if (CodegenConfig.getInstance().isVerbose()) {
                            System.out.println("Clear history flag in state: " + state);
                        }
                    }
                }
            } else if (state.getParent().isDeepHistory()) {

                //
                // Clear history for the parent state and all its sub states.
                //
                state.getParent().setHistoryMode(State.HistoryMode.NO);
                for (State substate : state.getParent().getChildren()) {
                    substate.setHistoryMode(State.HistoryMode.NO);
                    if (CodegenConfig.getInstance().isVerbose()) {
                        System.out.println("Clear history flag in state: " + substate);
                    }
                }
            }

            // Returns false in every case.
            return false;
        }
    }

	private class DeepHistorySetter implements StateVisitor {
		@Override
		public boolean visit(State state) throws CodeGenException {
			if (state.isInitialState()) {
				return false;  // Do not process initial states.
			}
			
			State parent = state.getParent();
			if (parent == null) {
			    return false;
			}

		    //
		    // Top-level states have the root as parent; use the state
		    // owning the transition into them instead.
		    //
		    if (parent.getName().equals("root")) {
		        parent = findOwner(state);
		    }

		    if (parent.isDeepHistory()) {

                //
                // Set deep history for all sub states.
                //
		        for (State substate : parent.getChildren()) {
		            if (substate.isInitialState()) {
                        continue;
		            }
		            // Each child gets both the deep and the flat flag.
		            substate.setDeepHistory();
		            substate.setFlatHistory();
		            if (CodegenConfig.getInstance().isVerbose()) {
                        System.out.println("Set deep history flag in state: " + substate);
		            }
		        }

		        //
                // Set deep history for all transition targets of this state.
                //
                if (parent.hasRegions()) {
                    for (Transition t : parent.getRegions()) {
                        t.getHierarchy().getRootState().setDeepHistory();
                        t.getHierarchy().getRootState().setFlatHistory();
                        if (CodegenConfig.getInstance().isVerbose()) {
                            System.out.println("Set deep history flag in state: " + state);
                        }
                    }
                }
            } else if (state.getParent().isDeepHistory()) {

                //
                // Set deep history for all sub states of the parent state.
                //
                for (State substate : state.getParent().getChildren()) {
                    substate.setDeepHistory();
                    substate.setFlatHistory();
                    if (CodegenConfig.getInstance().isVerbose()) {
                        System.out.println("Set deep history flag in state: " + substate);
                    }
                }
            }

			return false;
		}
	}

}
