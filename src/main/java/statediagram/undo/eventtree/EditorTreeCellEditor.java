package statediagram.undo.eventtree;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;

import statediagram.ui.UndoRedoEngine;

/**
 * Renames the state or choice of the edited node to the typed text and records the rename as
 * one step of the undo history. The node keeps its EditorNode.
 */
public class EditorTreeCellEditor extends DefaultTreeCellEditor {

	private final UndoRedoEngine undoHistory;

	public EditorTreeCellEditor(JTree tree, UndoRedoEngine undoHistory) {
		// The tree's renderer must already be a DefaultTreeCellRenderer, or the cast throws.
		super(tree, (DefaultTreeCellRenderer) tree.getCellRenderer());
		this.undoHistory = undoHistory;
	}

	@Override
	public Object getCellEditorValue() {
		final EditorNode node = (EditorNode) ((DefaultMutableTreeNode) lastPath.getLastPathComponent()).getUserObject();
		final String name = super.getCellEditorValue().toString();
		final String oldName = node.getState().getName();
		// Leaving the name as it was records no undo step.
		if (!name.equals(oldName)) {
			node.getState().setName(name);
			undoHistory.recordStep(undoHistory.getModel(), "Rename " + oldName + " to " + name);
		}
		// The tree stores this value as the node's user object, so returning the text would drop
		// the EditorNode.
		return node;
	}
}
