/*
 * Base class for pseudostates that track the ids of transitions entering and leaving them, in two
 * string lists. The getters return the live lists, so callers can edit them directly. Duplicate
 * ids are allowed, and each remove call takes out only the first match.
 */
package statediagram.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Junction extends RootState {
	
	private static final long serialVersionUID = 1L;
	protected List<String> incoming = new ArrayList<String>();
	protected List<String> outgoing = new ArrayList<String>();
	
	public List<String> getIncomingIds() {
		return incoming;
	}

	public void removeIncoming(String id) {
		incoming.remove(id);
	}

	public void removeOutgoing(String id) {
		outgoing.remove(id);
	}

	public void addIncoming(String id) {
		incoming.add(id);
	}

	public List<String> getOutgoingIds() {
		return outgoing;
	}

	public void addOutgoing(String id) {
		outgoing.add(id);
	}

	@Override
	public boolean isPseudoState() {
		return true;
	}
}
