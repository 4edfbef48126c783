package statediagram.model.index;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import statediagram.model.Transition2;

/**
 * The transitions of a state grouped by event. A nested state starts from a copy of its
 * parent's index, so the transitions of the ancestors count too.
 */
public class TransitionIndex {

	/**
	 * Insertion order is kept, so a nested state lists its parent's events first, then its own new
	 * ones.
	 */
	private final Map<String, ArrayList<Transition2>> entries = new LinkedHashMap<String, ArrayList<Transition2>>();

	public TransitionIndex() {
	}

	public TransitionIndex(Map<String, ArrayList<Transition2>> parentEntries) {
		for (Map.Entry<String, ArrayList<Transition2>> entry : parentEntries.entrySet()) {
			// Each list is copied, so adding to the nested index leaves the parent's lists
			// unchanged; the Transition2 objects themselves are shared.
			entries.put(entry.getKey(), new ArrayList<Transition2>(entry.getValue()));
		}
	}

	/**
	 * Transitions without an event are grouped under the empty event.
	 */
	public void addTransition(Transition2 t) {
		// An event-less transition is stored under the key "", never under null.
		String event = t.hasEvent() ? t.getEvent() : "";
		entries.computeIfAbsent(event, e -> new ArrayList<Transition2>()).add(t);
	}

	public Map<String, ArrayList<Transition2>> getEntries() {
		return entries;
	}

	public Set<String> getEventNames() {
		return entries.keySet();
	}

	public ArrayList<Transition2> getTransitionsFor(String event) {
		// An event with no transitions gives null, not an empty list.
		return entries.get(event);
	}
}
