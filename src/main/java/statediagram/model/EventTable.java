/*
 * Holds a state machine's transitions in insertion order, each with an id string. Lookups scan the
 * list from the start and return the first transition with that id, or null if none matches.
 * addTransition refuses to add an id that is already present. appendTransition and setTransitions
 * make no such check.
 */
package statediagram.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/* A statechart diagram contains an event table with the list of transitions.
 * Each transition is identified by a unique ID.
 */
public class EventTable implements Serializable {

	private static final long serialVersionUID = 5527179852269773086L;
	/**
	 * setTransitions replaces this list with the caller's own list object, so later adds and
	 * removes change that caller's list.
	 */
	private List<Transition2> transitions = new ArrayList<Transition2>();

	private boolean containsTransition(Transition2 transitionToAdd) {
		for (Transition2 transition : transitions) {
			if(transition.getId().equals(transitionToAdd.getId())) return true;
		}
		return false;
	}

	/**
	 * The view is read-only, but later changes to the table still show through it.
	 */
	public List<Transition2> getTransitions() {
		return Collections.unmodifiableList(transitions);
	}

	/**
	 * A shallow copy: the list is new, but it holds the same Transition2 objects. The backing list
	 * must be an ArrayList for the cast to succeed.
	 */
	public ArrayList<Transition2> copyTransitions() {
		return (ArrayList<Transition2>) ((ArrayList<Transition2>)transitions).clone();
	}

	public Transition2 findTransitionById(String id) {
		for (Transition2 transition : getTransitions()) {
			if(transition.getId().equals(id)) return transition;
		}
		return null;
	}

	public Transition2 getTransitionById(String id) {
		for (Transition2 transition : transitions) {
			if(transition.getId().equals(id)) return transition;
		}
		return null;
	}

	public void setTransitions(List<Transition2> transitions) {
		this.transitions = transitions;	
	}

	public void addAllTransitions(List<Transition2> transitions) {
		this.transitions.addAll(transitions);	
	}

	/**
	 * A null transition, or one whose id is already in the table, is not added; a message is
	 * printed to standard output instead.
	 */
	public void addTransition(Transition2 t) {
		if(t != null && !containsTransition(t)) 
			transitions.add(t);
		else 
			System.out.println("addTransition error: Transition with id exists already\n");
	}

	void removeTransition(Transition2 t) {
		transitions.remove(t);		
	}

	void removeAllTransitions(List<Transition2> transitionsToRemove) {
		transitions.removeAll(transitionsToRemove);
	}

	// this method does not check if the object is already added!
	void appendTransition(Transition2 t) {
		transitions.add(t);
	}

	public int size() {
		return transitions.size();
	}

}
