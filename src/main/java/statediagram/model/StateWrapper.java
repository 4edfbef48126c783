package statediagram.model;

import java.util.List;

/**
 * Presents the target of a transition as a state whose name is the transition's event and whose
 * parent is the transition's source; most other calls go to the wrapped state.
 */
public class StateWrapper implements State {
	State delegate = null;
	Transition transition = null;
	/**
	 * Description and annotation are kept on the wrapper itself and are not passed to the
	 * delegate, so each wrapper of the same target has its own.
	 */
	String description = "";
	private String annotation;

	public StateWrapper(Transition transition, State delegate) {
		this.delegate = delegate;
		this.transition = transition;
	}

	@Override
	public void setHistoryMode(HistoryMode mode) {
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
		// Deep is checked first, so a state reporting both deep and history flags maps to DEEP.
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
		return transition.getEvent();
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
	public RootState getParentState() {
		return transition.getSourceState();
	}

	@Override
	public boolean isInitialState() {
		return delegate.isInitialState();
	}

	@Override
	public String getId() {
		return delegate.getId();
	}

	@Override
	public boolean hasTransitions() {
		return delegate.hasTransitions();
	}

	@Override
	public RegionList getTransitions() {
		return delegate.getTransitions();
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
	public void setDescription(String desc) {
		description = desc;
	}
	
	@Override
	public String getAnnotation() {
	    return annotation;
	}

    @Override
    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

	@Override
	public boolean hasAnnotation() {
        return !annotation.isEmpty();
    }

	@Override
	public void clearDescription() {
		delegate.clearDescription();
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
	public void setLabel(String label) {
		delegate.setLabel(label);
	}

	@Override
	public void setNote(String note) {
		delegate.setNote(note);
	}

	@Override
	public String getLabel() {
		return delegate.getLabel();
	}

	@Override
	public String getNote() {
		return delegate.getNote();
	}

	@Override
	public boolean isExternal() {
		return delegate.isExternal();
	}

	@Override
	public boolean isSubmachine() {
		return delegate.isSubmachine();
	}

	@Override
	public boolean isOrthogonal() {
		return delegate.isOrthogonal();
	}

	@Override
	public boolean isLocked() {
		return delegate.isLocked();
	}

	@Override
	public boolean isSimple() {
		return delegate.isSimple();
	}

	@Override
	public boolean isFinalState() {
		return delegate.isFinalState();
	}

	@Override
	public void clearTransitions() {
		delegate.clearTransitions();
	}

	@Override
	public void resetState() {
		delegate.resetState();
	}

	@Override
	public void setDeepHistory() {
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
		delegate.addChild(child);
	}

	@Override
	public void setParentState(State parentState) {
		delegate.setParentState(parentState);
	}

	@Override
	public void removeChild(State state) {
		delegate.removeChild(state);		
	}

	@Override
	public void setId(String id) {
		delegate.setId(id);
	}

	@Override
	public String getOwnerName() {
		return delegate.getOwnerName();
	}

}
