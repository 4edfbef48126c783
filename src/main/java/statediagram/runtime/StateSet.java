/*
 * Holds the active states in a HashSet; the copy constructor gives a separate set over the same
 * State objects. Equality compares contents: same size and every state of the other set present
 * here. toString joins the states with single spaces in hash-set order.
 */
package statediagram.runtime;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/* The set of currently active states. The statemachine is essentially in all these states until a transition is made */

public class StateSet implements Iterable<statediagram.model.State>{

	private Set<statediagram.model.State> states = null;

	public StateSet() {
		states = new HashSet<statediagram.model.State>();
	}
	
	public StateSet(StateSet states) {
		this.states = new HashSet<statediagram.model.State>();
	
		for (statediagram.model.State j : states.states) {
			this.states.add(j);
		};
	}

	public void addState(statediagram.model.State j) {
		states.add(j);
	}


	public void clear() {
		states.clear();
	}

	/**
	 * Returns the live set, so callers that change it change this StateSet.
	 */
	public Set<statediagram.model.State> getStates() {
		return states;
	}


	public void removeState(statediagram.model.State j) {
		states.remove(j);
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		Iterator<statediagram.model.State> it = states.iterator();
		while (it.hasNext()) {
			statediagram.model.State j = it.next();
			result.append(j.toString());
			// No space follows the last state, e.g. states A and B give "A B".
			if (it.hasNext())
				result.append(" ");
		}
		return result.toString();
	}

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash follows the contents, matching equals, since a HashSet hashes by its elements.
        result = prime * result + ((states == null) ? 0 : states.hashCode());
        return result;
    }

    /**
     * Equal when both hold the same states; an object of another class is not equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() == obj.getClass()) {
        	StateSet w = (StateSet)obj;
        	// Sets hold no duplicates, so with equal sizes, finding every state of w here means
        	// both sets are equal.
        	if (w.getStates().size() != states.size()) return false;
        	for (statediagram.model.State j : w.getStates()) {
        		if (!states.contains(j)) {
        			return false;
        		}
        	}
        	return true;
        }
        return false;
    }

	@Override
	public Iterator<statediagram.model.State> iterator() {
		return states.iterator();
	}

}
