/*
 * Wraps the root state of a region so that StateMachine2.getRegionsBelow can queue it beside
 * ordinary states. The wrapper itself holds only the description and the annotation. Almost every
 * other call reads from or writes to the wrapped state, so changes made through the wrapper show
 * up on that state.
 */
package statediagram.model;

import java.util.List;

/**
 * Presents the target of a transition as a state whose name is the region's name and whose
 * parent is the state owning the region; most other calls go to the wrapped state.
 */
public class StateWrapper implements State {
	/**
	 * Target of the forwarded calls; the constructor accepts null, and a null delegate then throws
	 * NullPointerException on the first forwarded call.
	 */
	State delegate = null;
	Transition transition = null;
	/**
	 * Starts empty, so hasDescription is false until appendDescription stores text.
	 */
	String description = "";
	private String annotation;

	public StateWrapper(Transition transition, State delegate) {
		this.delegate = delegate;
		this.transition = transition;
	}

	@Override
	public void setHistoryMode(HistoryMode mode) {
		// DEEP goes to setDeepHistory and FLAT to setFlatHistory; any other value, null included,
		// clears the history on the delegate.
		if (mode == HistoryMode.DEEP) {
			setDeepHistory();
		} else if (mode == HistoryMode.FLAT) {
			setFlatHistory();
		} else {
			clearHistory();
		}		
	}
	
	@Override
	public HistoryMode getHistoryMode() {
		// Deep is checked first, so a delegate with both the deep and the flat flag set, as
		// DeepHistorySetter leaves it, reports DEEP.
		if (isDeepHistory()) {
			return HistoryMode.DEEP;
		} else if (isHistoryState()) {
			return HistoryMode.FLAT;
		} else {
			return HistoryMode.NO;
		}
	}

	@Override
	public boolean isComposite() {
		return delegate.isComposite();
	}

	@Override
	public boolean isHistoryState() {
		return delegate.isHistoryState();
	}

	@Override
	public String getName() {
		// The name comes from the transition, so setName, which goes to the delegate, does not
		// change what this method returns.
		return transition.getName();
	}

	@Override
	public List<State> getChildren() {
		return delegate.getChildren();
	}

	@Override
	public boolean isDeepHistory() {
		return delegate.isDeepHistory();
	}

	@Override
	public RootState getParent() {
		// The parent also comes from the transition, so setParent changes the delegate's parent
		// but not this result.
		return transition.getParent();
	}

	@Override
	public boolean isInitialState() {
		return delegate.isInitialState();
	}

	@Override
	public String getId() {
		// The wrapper and the wrapped state share one id, so lookups by id find the wrapped state.
		return delegate.getId();
	}

	@Override
	public boolean hasRegions() {
		return delegate.hasRegions();
	}

	@Override
	public RegionList getRegions() {
		return delegate.getRegions();
	}

	@Override
	public boolean hasDescription() {
		return !description.isEmpty();
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void appendDescription(String desc) {
		// Keeps only the latest desc, stored in the wrapper; the delegate's description is left
		// unchanged.
		description = desc;
	}
	
	@Override
	public String getAnnotation() {
	    return annotation;
	}

    @Override
    public void addAnnotation(String annotation) {
        this.annotation = annotation;
    }

	@Override
	public boolean hasAnnotation() {
        // Null and empty both count as no annotation.
        return annotation != null && !annotation.isEmpty();
    }

	@Override
	public void clearDescription() {
		description = "";
	}

	@Override
	public String getEntryAction() {
		return delegate.getEntryAction();
	}

	@Override
	public String getExitAction() {
		return delegate.getExitAction();
	}

	@Override
	public String getDoAction() {
		return delegate.getDoAction();
	}

	@Override
	public void setEntryAction(String action) {
		delegate.setEntryAction(action);
	}

	@Override
	public void setExitAction(String action) {
		delegate.setExitAction(action);
	}

	@Override
	public void setDoAction(String action) {
		delegate.setDoAction(action);
	}

	@Override
	public void appendNotes(String note) {
		delegate.appendNotes(note);
	}

	@Override
	public String getNote() {
		return delegate.getNote();
	}

	@Override
	public boolean hasNote() {
		return delegate.hasNote();
	}

	@Override
	public void clearNotes() {
		delegate.clearNotes();
	}

	@Override
	public boolean hasComment() {
		return delegate.hasComment();
	}

	@Override
	public String getComment() {
		return delegate.getComment();
	}

	@Override
	public void addComment(String comment) {
		delegate.addComment(comment);
	}

	@Override
	public void clearAnnotation() {
		// Only the wrapper's own annotation is cleared; nothing is sent to the delegate.
		annotation = null;
	}

	@Override
	public String getQualifiedName() {
		return delegate.getQualifiedName();
	}

	@Override
	public void setName(String name) {
		delegate.setName(name);
	}

	@Override
	public boolean hasEntryAction() {
		return delegate.hasEntryAction();
	}

	@Override
	public boolean hasExitAction() {
		return delegate.hasExitAction();
	}

	@Override
	public boolean hasDoAction() {
		return delegate.hasDoAction();
	}

	@Override
	public State getSameRankState() {
		return delegate.getSameRankState();
	}

	@Override
	public boolean hasSameRankState() {
		return delegate.hasSameRankState();
	}

	@Override
	public boolean isPseudoState() {
		return delegate.isPseudoState();
	}

	@Override
	public void setActionName(String name) {
		delegate.setActionName(name);
	}

	@Override
	public boolean hasTransitionAction() {
		return delegate.hasTransitionAction();
	}

	@Override
	public String getTransitionAction() {
		return delegate.getTransitionAction();
	}

	@Override
	public void clearTransitionAction() {
		delegate.clearTransitionAction();
	}

	@Override
	public void setTransitionActionName(String name) {
		delegate.setTransitionActionName(name);
	}

	@Override
	public boolean isFinal() {
		return delegate.isFinal();
	}

	@Override
	public void setDeepHistory() {
		// Sets the flag on the wrapped state, which is where isDeepHistory and getHistoryMode read
		// it back.
		delegate.setDeepHistory();
	}

    @Override
    public void setFlatHistory() {
        delegate.setFlatHistory();
    }
	
	@Override
	public void clearHistory() {
		delegate.clearHistory();
	}

	@Override
	public void clearChildren() {
		delegate.clearChildren();
	}

	@Override
	public void addChild(State child) {
		// Children are added to the wrapped state, and getChildren reads them from there, so the
		// scan in getRegionsBelow sees them.
		delegate.addChild(child);
	}

	@Override
	public void setParent(State parentState) {
		delegate.setParent(parentState);
	}

	@Override
	public void removeChild(State state) {
		delegate.removeChild(state);		
	}

	@Override
	public void setId(String id) {
		delegate.setId(id);
	}

}
