package statediagram.traversal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import codegen.CodeGenException;
import statediagram.model.State;
import statediagram.model.StateWrapper;
import statediagram.model.Transition;

/**
 * Breadth-first walk from a root state, calling the visitor once per child state as it is
 * enqueued.
 */
public class StateWalker {

	private StateVisitor visitor = null;
	private Set<State> visited = new HashSet<State>();
	
	public StateWalker(StateVisitor v) {
		super();
		visitor = v;
	}
	
	public void walk(State state) throws CodeGenException {
		
		if (visitor != null) {
			List<State> q = new ArrayList<State>();
			
			q.add(state); // add root to queue
			
			visitor.visit(state);
			visited.add(state);
			
			// The list is used as a FIFO queue, so states are visited level by level.
			while (!q.isEmpty()) {
				
				State cur = q.get(0); // take the first element in the queue
				q.remove(0); // remove the first element from queue
				
				if (cur.hasRegions()) {// state of the choice hyper-state   
					// iterate over hyper-state's transitions 
					for (Transition e : cur.getRegions()) {
						// A hyper-state is expanded through its transitions: each one is wrapped
						// as a state and queued, but not passed to the visitor.
						State s = new StateWrapper(e,e.getHierarchy().getRootState());
						q.add(s);
					}
				}
				else {
					// iterate over children and add them to queue
					for (State child : cur.getChildren()) {
						// call callback here
						visited.add(child);
						// The child is marked visited and visited before it is queued, so every
						// child is reported before any of its own children.
						visitor.visit(child);
						q.add(child);
					}
				}
			}
		}
	}
}
