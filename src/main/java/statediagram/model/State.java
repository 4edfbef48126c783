package statediagram.model;

import java.util.List;

/**
 * Common view of states. History is stored as flat and deep marks, and HistoryMode is derived from
 * them.
 */
public interface State {
    public enum HistoryMode
    {
        NO, // no history is saved
        FLAT, // only save top-level states
        DEEP // save complete configuration
    }

    /**
     * In RootState this clears both marks first, so one call leaves at most one mark set.
     */
    void setHistoryMode(HistoryMode kind);
    HistoryMode getHistoryMode();
    
    public boolean isComposite();
	
	boolean isHistoryState();

	String getName();

	List<State> getChildren();

	boolean isDeepHistory();

	State getParent();

	boolean isInitialState();

	String getId();

	void setId(String id);

	/**
	 * Pseudo-states (initial states, choices, junctions, entry and exit points) are not states a
	 * machine can rest in.
	 */
	boolean isPseudoState();

	boolean hasRegions();

	/**
	 * A state drawn on the same rank as this one, or null.
	 */
	State getSameRankState();
	boolean hasSameRankState();
	RegionList getRegions();
	String getDescription();
	String getAnnotation();
	String getNote();
	void addAnnotation(String annotation);
	void appendDescription(String description);
	void appendNotes(String notes);
	
	public String getComment();
	public void addComment(String comment) ;

	boolean isFinal();
	void setFlatHistory();
	boolean hasAnnotation();
	boolean hasDescription();
	boolean hasNote();
	boolean hasEntryAction();
	String getEntryAction();
	boolean hasExitAction();
	String getExitAction();
	
	void setExitAction(String exitAction);
	
	boolean hasDoAction();
	String getDoAction();
	void setDoAction(String doAction);
	void clearNotes();
	void addChild(State state);

	void setParent(State s);

	void removeChild(State subState);
	void clearChildren();
	
	void setName(String name);
	void clearAnnotation();

	void setDeepHistory();

	void clearHistory();

	/**
	 * In RootState this prefixes the name with only the direct parent's name, not the full
	 * ancestor chain.
	 */
	String getQualifiedName();

	boolean hasComment();

	void clearDescription();

	void setEntryAction(String action);

	/**
	 * Names of the activities that an activity prefix found in the entry, exit or transition
	 * action of the state.
	 */
	void setActionName(String name);
	boolean hasTransitionAction();
	String getTransitionAction();
	void clearTransitionAction();
	void setTransitionActionName(String name);
}
