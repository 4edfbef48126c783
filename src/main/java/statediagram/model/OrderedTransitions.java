/*
 * Keeps two id lists inherited from Junction for a choice point: incoming holds its transition
 * ids, and outgoing holds the pending ids that getOrderedTransitionIds ranks. Ranking looks up
 * each pending id in the machine's event table, sorts by guard text and puts the else branch last.
 */
package statediagram.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("serial")
public class OrderedTransitions extends Junction {

	/**
	 * Returns the live incoming list, so changes made by the caller alter this object.
	 */
	public List<String> getTransitionIds() {
	    return incoming;
	}

    public void setPendingIds(List<String> transitionIds) {
        this.outgoing.clear();
        this.outgoing.addAll(transitionIds);
    }

    public void clearPendingIds() {
        this.outgoing.clear();
    }
	
    public void clearTransitionIds() {
        this.incoming.clear();
    }
    
	public void setTransitionId(String transitionId) {
	    incoming.clear();
	    incoming.add(transitionId);
	}
  	
	public void setTransitionIds(List<String> transitionIds) {
        this.incoming.clear();
        this.incoming.addAll(transitionIds);
    }
	
	/**
	 * Guards are TreeMap keys, so pending ids with guards "b", "else" and "a" come back as the ids
	 * for a, b, then else; two ids with the same guard keep only the later one.
	 */
	public List<String> getOrderedTransitionIds(StateMachine stateMachine) {
	    Map<String, String> map = new TreeMap<String, String>();
	    List<String> outgoingTransitionIds = new ArrayList<String>();
		for (String transitionId : outgoing) {
	        try {
	            String priority = stateMachine.getEventTable().findTransitionById(transitionId).getGuard();
	            map.put(priority, transitionId);
	        } catch (NullPointerException ex) {
	            System.err.println("Warning: Transition ID "+transitionId+" does not exist in the model.");
	        }
	    }
	    if (map.containsKey("else")) {
	        String elseId = map.get("else");
	        map.remove("else");
	        outgoingTransitionIds = new ArrayList<String>(map.values());
	        outgoingTransitionIds.add(elseId);
	    } else {
	        outgoingTransitionIds = new ArrayList<String>(map.values());
	    }

		return outgoingTransitionIds;
	}
}
