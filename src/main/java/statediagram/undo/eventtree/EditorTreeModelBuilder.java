package statediagram.undo.eventtree;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import statediagram.model.OrderedTransitions;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import statediagram.ui.UndoRedoEngine;

/**
 * Builds the editor tree from the current model of the undo history: the root state, below each
 * state the choices its transitions lead into, its sub-states and the states of its regions.
 * Initial pseudo-states are left out.
 */
public class EditorTreeModelBuilder {

	public DefaultTreeModel build(UndoRedoEngine undoHistory) {
		StateMachine model = undoHistory.getModel();
		return new DefaultTreeModel(nodeFor(model.getHierarchy().getRootState(), model));
	}

	private DefaultMutableTreeNode nodeFor(State state, StateMachine machine) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(new EditorNode(EditorNode.Kind.STATE, state));
		// Choices are added before sub-states, so they come first below their state.
		for (OrderedTransitions choice : machine.getChoices(state)) {
			node.add(new DefaultMutableTreeNode(new EditorNode(EditorNode.Kind.CHOICE, choice)));
		}
		addStates(node, state, machine);
		// States inside a region take their choices from the region's own machine, not the outer
		// one.
		for (Transition region : state.getRegions()) {
			addStates(node, region.getHierarchy().getRootState(), region);
		}
		return node;
	}

	private void addStates(DefaultMutableTreeNode node, State parent, StateMachine machine) {
		for (State child : parent.getChildren()) {
			// An initial pseudo-state is skipped together with anything below it.
			if (!child.isInitialState()) {
				node.add(nodeFor(child, machine));
			}
		}
	}
}
