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
    HistoryMode getKind();
    
    public boolean hasChildStates();
	
	boolean isFlat();

	String getDisplayName();

	List<State> getChildren();

	boolean isDeep();

	State getParent();

	boolean isInitial();

	String getLabel();

	boolean hasOutgoingTransitions();
	RegionList getOutgoing();
	String getDescription();
	String getAnnotation();
	String getNotes();
	void addAnnotation(String annotation);
	void appendDescription(String description);
	void appendNotes(String notes);
	
	public String getComment();
	public void addComment(String comment) ;

	boolean isTerminal();
	void markFlat();
	boolean hasAnnotation();
	boolean hasDescription();
	boolean hasNotes();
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

	void markDeep();

	void clearMarks();

	/**
	 * In RootState this prefixes the name with only the direct parent's display name, not the full
	 * ancestor chain.
	 */
	String getQualifiedName();

	boolean hasComment();

	void clearDescription();

	void setEntryAction(String action);
}
