/*
 * The default State implementation. It holds a name, an id, flags, text fields, child states and
 * orthogonal regions. The name lives in a NamedElement that setName replaces whole, while the id
 * is kept in the separate label field. Children are linked both ways: addChild sets the child's
 * parent and marks this state composite, and removeChild or clearChildren clear that mark once the
 * list is empty. History is held in two independent booleans and read back through getHistoryMode.
 * Annotation, description, notes and comment grow line by line, and null or empty input is
 * ignored.
 */
package statediagram.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RootState implements State, Serializable, Comparable<State> {

    private static final long serialVersionUID = 7394026135547959393L;
    
	/**
	 * getChildren returns this list itself. Adding or removing through it leaves hasChildren, and
	 * so isComposite, unchanged.
	 */
	private final List<State> children = new ArrayList<>();
	
	/**
	 * The field is package-visible so that subclasses such as ChoiceState can set it directly in
	 * their constructors.
	 */
	State parent = null;
	
	private boolean initial = false;
	private boolean terminal = false;
	private NamedElement namedElement = new NamedElement();
	private String label = null;
	private String annotation = null;
	private String description = null;
	private String notes = null;
	/**
	 * The action strings start empty rather than null, so hasExitAction, hasDoAction and
	 * hasTransitionAction can call isEmpty on them directly.
	 */
	private String entryAction = "";
	private String exitAction = "";
	private String doAction = "";
	private String transitionAction = "";
	private String actionName = null;
	private String transitionActionName = null;
	// the orthogonal regions of the state
	private final RegionList outgoingRegions = new RegionList();
    private String comment = null;
    
    private State owner = null;
    private State sameRankState = null;


	/**
	 * The label argument becomes the id that getId returns, not the display name.
	 */
	public RootState(String name, String label, boolean initial) {
		this.namedElement = new NamedElement(name);
		this.label = label;
		this.initial = initial;
	}
	
    public RootState() {
    }

    public RootState( String name )
    {
        this.parent = null;
        namedElement = new NamedElement( name );
    }

    private boolean isBlank( String value )
    {
        return value == null || value.isEmpty();
    }


	/**
	 * True only when this state itself owns at least one orthogonal region.
	 */
	public boolean hasRegions() {
		return !outgoingRegions.isEmpty();
	}

	// check if a state below this one has regions
	public boolean hasNestedRegions() {
		
		for (State s : children) {
			// The cast assumes every composite child is a RootState.
			if (s.hasRegions() || (s.isComposite() && ((RootState)s).hasNestedRegions()))
				return true;
		}
		
		return false;
	}

    public RegionList getRegions() {
		return outgoingRegions;
	}

	public void addRegion( Transition t ) {
		if (t != null) {
			outgoingRegions.add(t);
		}
	}

	public void removeRegion( Transition t ) {
		if (t != null) {
			t.findState(t.getName(), true);
			outgoingRegions.removeRegion(t);
		}
	}
	
	/**
	 * The child's parent is set before it is stored, so the child can resolve its parent from the
	 * moment it is added.
	 */
	public void addChild(State subState) {
		subState.setParent(this);
		children.add(subState);
		hasChildren  = true;
	}

	public void removeChild(State subState)
	{
		children.remove(subState);		
		// The flag stays true while any child remains; it clears only when the last child is
		// removed.
		if(children.isEmpty()) hasChildren = false;
	}
	
	public void clearChildren(){
		children.clear();
		hasChildren = false;
	}

	private boolean hasChildren = false;
	
	@Override
	public boolean isComposite() {
		return hasChildren;
	}

	/**
	 * Clearing first makes the modes exclusive here: switching from DEEP to FLAT does not leave
	 * the deep flag set.
	 */
	public void setHistoryMode( HistoryMode mode ) {
		clearHistory();
		if( mode == HistoryMode.DEEP )
            setDeepHistory();
		else if( mode == HistoryMode.FLAT )
		    setFlatHistory();
		else // mode == HistoryMode.NO
		    clearHistory();
	}

	public HistoryMode getHistoryMode()
	{
		// Deep wins if setDeepHistory and setFlatHistory were both called without clearHistory in
		// between.
		if( isDeepHistory() )
			return HistoryMode.DEEP;

		else if( isHistoryState() )
			return HistoryMode.FLAT;

		else
			return HistoryMode.NO;
	}

    public void clearHistory()
    {
        flat = false;
        deep = false;
    }
	
	private boolean flat = false;
	private boolean deep = false;

	/*
	 * Another feature that is very widely spread across UML modelling tools is history. By making a pseudo-state denoted by an “H” in a circle inside a state
	 * we can annotate the state to show that the state should restore its sub-states to their previous configuration if the state was active the last time the
	 * if the transition from the outer state is triggered by the *<trigger>. It is also possible to show that all sub-states in all levels should be restored
	 * by denoting the pseudo state with a “H*” instead.
	 */

	@Override
	public boolean isHistoryState() {
		// Only the flat flag is read here, so a state with deep history alone reports false.
		return flat;
	}

	@Override
	public void setFlatHistory() {
		flat =true;
	}

	@Override
	public void setName(String name) {
		this.namedElement = new NamedElement(name);
	}

	public void setId(String value) {
		this.label = value;
	}

	public void markInitial() {
		initial = true;
	}

	public void markTerminal() {
		terminal = true;
	}

    @Override
    public void addAnnotation(String value) {
        // Blank input is skipped. Otherwise a newline joins the values: adding "a" and then "b"
        // gives "a\nb".
        if(isBlank(value))
            return;

        if(annotation == null)
        {
            annotation = value;
        }
        else
        {
        	annotation += "\n" +value;
        }
    }

	@Override
	public void clearAnnotation() {
		annotation = null;		
	}

	public void appendDescription(String value) {
		if(isBlank(value))
			return;

		if(description == null)
		{
			description = value;
		}
		else
		{
			description += "\n" + value;
		}
	}

	@Override
	public void clearDescription() {
		description = null;
	}

	public void appendNotes(String value) {
		if(isBlank(value))
			return;

		if(notes == null)
		{
			notes = value;
		}
		else
		{
			notes += "\n" +value;
		}
	}
	
	@Override
	public void clearNotes() {
		notes = null;
	}

	public String getNote() {
		return notes;
	}

	public String getId() {
		return label;
	}

	public String getName() {
		return namedElement.getName();
	}

	public State getSameRankState() {
		return sameRankState;
	}

	public boolean hasSameRankState() {
		return sameRankState != null;
	}

	/**
	 * In this class only initial states count as pseudostates; Junction overrides this and always
	 * returns true.
	 */
	public boolean isPseudoState() {
		return isInitialState();
	}

	public String getQualifiedName() {
		if(getParent() != null)
			return namedElement.getPrefixedName(getParent().getName());
		else
			return namedElement.getName();
	}

	public boolean isInitialState() {
		return initial;
	}

	public String getDescription() {
		return description;
	}

    public String getAnnotation() {
	    return annotation;
    }

	@Override
	public boolean hasDescription() {
		// An empty description counts as absent, the same as null.
		if(description != null && description.length() != 0)
			return true;
		else
			return false;
	}

	@Override
	public boolean hasAnnotation() {
		if(annotation != null && annotation.length() != 0)
			return true;
		else
			return false;
	}
	
    @Override
    public boolean hasComment(){
    	if(comment != null && comment.length() != 0)
    		return true;
    	else 
    		return false;
    }
    @Override
    public String getComment(){
    	return comment;
    }
    
    @Override
    public void addComment(String comment)
    {
        // A null or empty comment is skipped. Otherwise the new text is joined with a newline, as
        // in addAnnotation.
        if( comment == null )
            return;

        if( comment.isEmpty() )
            return;

        if( this.comment == null )
            this.comment = comment;
        
        else {
            this.comment += '\n';
        	this.comment += comment;
        }
    }
  
	@Override
	public boolean isFinal() {
		return terminal;
	}

    @Override
    public boolean hasNote()
    {
        return !isBlank( notes );
    }

    @Override
    public boolean hasEntryAction()
    {
        return !isBlank( entryAction );
    }

    /**
     * No separator is added: appending "a();" and then "b();" gives "a();b();".
     */
    public void appendEntryAction( String action )
    {
    	if(entryAction.isEmpty())
        	entryAction = action;
    	else
    		entryAction += action;
    }

	@Override
	public String getEntryAction() {
		return entryAction;
	}
	
	@Override
	public void setEntryAction(String action){
		entryAction = action;
	}

	@Override
	public boolean hasExitAction() {
		return !exitAction.isEmpty();
	}

	@Override
	public String getExitAction() {
		return exitAction;
	}
	
	@Override
	public void setExitAction(String action){
		exitAction = action;
	}

	@Override
	public boolean hasDoAction() {
		return !doAction.isEmpty();
	}

	@Override
	public String getDoAction() {
		return doAction;
	}
	
	@Override
	public void setDoAction(String action){
		doAction = action;
	}

	@Override
	public void setActionName(String name) {
		actionName = name;
	}

	@Override
	public boolean hasTransitionAction() {
		return !transitionAction.isEmpty();
	}

	@Override
	public String getTransitionAction() {
		return transitionAction;
	}

	@Override
	public void clearTransitionAction() {
		transitionAction = "";
	}

	@Override
	public void setTransitionActionName(String name) {
		transitionActionName = name;
	}

    public boolean isDeepHistory()
    {
        return deep;
    }

    public void setDeepHistory()
    {
        deep = true;
    }

	@Override
	public State getParent() {
		return parent;
	}

	@Override
	public void setParent(State parent) {
		this.parent = parent;
	}
	
	public State getOwner() {
        return owner;
    }
	
    public void setOwner( State owner ) {
        this.owner = owner;
    }

    public List<State> getChildren() {
        return children;
    }

    @Override
    public String toString()
    {
        return getName();
    }

    @Override
    public int compareTo( State s ) {
        // Ordering is by name alone, so two states with equal names compare as 0.
        return getName().compareTo( s.getName() );
    }
}
