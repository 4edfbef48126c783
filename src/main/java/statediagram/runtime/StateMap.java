/*
 * Maps a parent state's name to the sub state currently active under it, kept sorted by name in a
 * TreeMap. The copy constructor gives a separate map that shares the same State objects.
 */
package statediagram.runtime;

import java.util.Map;
import java.util.TreeMap;

import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;

/* For each parent state its active sub state */

class StateMap {

	private Map<String, State> states = null;

	StateMap() {
		states = new TreeMap<String, State>();
	}
	
	StateMap(StateMap other) {
		states = new TreeMap<String, State>();
		for (String key: other.states.keySet()) {
			states.put(key, other.states.get(key));
		}
	}

	public State getState(String key) {
		return states.get(key);
	}

	public void putState(String key, State value) {
		states.put(key, value);
	}

	public void removeState(String key) {
		states.remove(key);
	}

	protected void updateState(String key, State value, StateMachine sub, int depth) {
		String outKey = key;
		// When the key is "root" and the machine is a Transition, that Transition's name becomes
		// the key, so each such machine gets its own entry instead of sharing "root".
		if (key.equals("root") && (sub instanceof Transition)) {
			outKey = ((Transition)sub).getName();
		}
		trace("::updateStateVar of " + outKey + " to " + value.getName(), depth);
		states.remove(outKey);
		states.put(outKey, value);
	}

	@Override
	public String toString() {
		String result = "";
		// A null entry makes getName throw, and the whole listing then collapses to an empty
		// string.
		try {
			for (String s : states.keySet()) {
				result += s + " is " + states.get(s).getName() + "\n";
			}
			return result;
		} catch (Exception e) {
			return "";
		}
	}

	void trace(String s, int g) {
	}
	

}
