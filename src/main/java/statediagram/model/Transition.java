/*
 * A region of a composite state, modelled as a StateMachine of its own. The constructor gives the
 * region a fresh StateMachine2 as its set of states, marks it composite, and records the owning
 * RootState and the enclosing machine. The name, description and action text start as empty
 * strings, and setAction ignores null. Regions compare and print by name.
 */
package statediagram.model;

public class Transition extends StateMachine implements Comparable<Transition>, Cloneable {

	private static final long serialVersionUID = 1L;
	private String label = "";
	private RootState parent;
	private String description = "";
	private String actionText = "";

	private boolean initial = false;

	/**
	 * parent2 is the state that owns this region; parent is the enclosing machine.
	 */
	public Transition(RootState parent2, StateMachine parent) {
		this.parent = parent2;
		setStates(new StateMachine2());
		composite = true;
		parentMachine = parent;
	}

	public String getAction() {
		return actionText;
	}


	public void setAction(String action) {
		if (action != null) actionText = action;
	}

    public boolean hasAction() {
		return !actionText.isEmpty();
	}
    

	public String getName() {
		return label;
	}

	public void setName(String name) {
		this.label = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the owning state, not the enclosing machine.
	 */
	public RootState getParent() {
		return parent;
	}

    public boolean isInitial() {
    	return initial;
	}

	public void setInitial(boolean initial) {
		this.initial = initial;	
	}

	@Override
	public int compareTo(Transition t) {
		return getName().compareTo(t.getName());
	}
	
	@Override
	public String toString() {
		return getName();
	}
}
