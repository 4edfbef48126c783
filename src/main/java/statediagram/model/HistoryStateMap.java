/*
 * Maps state names to ChoiceState objects and keeps the first object stored under each name.
 * Neither addState nor mergeFrom ever replaces an existing key. Iteration visits the stored
 * ChoiceStates in HashMap order, which is not fixed.
 */
package statediagram.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class HistoryStateMap implements Serializable, Iterable<ChoiceState> {
	private static final long serialVersionUID = 1L;
	// maps state name to ChoiceState model object
	HashMap<String, ChoiceState> states = null;

	public HistoryStateMap() {
		states = new HashMap<String, ChoiceState>();
	}
	
	/**
	 * Returns true if at least one key was added. For example, this {A} merged with other {A, B}
	 * adds only B and returns true; merging {A} again returns false.
	 */
	public boolean mergeFrom(HistoryStateMap other) {
		boolean merged = false;
		
		for (String key : other.states.keySet()) {
			if (!states.containsKey(key)) {
				states.put(key, other.states.get(key));
				merged = true;
			}
		}
		
		return merged;
	}
	
	/**
	 * Returns false and keeps the old entry when the name is already present.
	 */
	public boolean addState(String name, ChoiceState state) {
		if(!states.containsKey(name)) {
			states.put(name, state);
			return true;
		}
		return false;
	}
	
	public ChoiceState getState(String name) {
		return states.get(name);
	}
	
	@Override
	public Iterator<ChoiceState> iterator() {
	return states.values().iterator();
	}
}
