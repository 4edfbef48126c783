package statediagram.undo.eventtree;

import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;

import statediagram.ui.Simulator;
import statediagram.ui.UndoRedoEngine;

/**
 * The state tree of the editor. A finished edit shows the model of the undo history again in the
 * window, so the diagram is redrawn with the change.
 */
public class EditorTree extends JTree {

	private static final long serialVersionUID = 1L;
	private final Simulator simulator;
	private final UndoRedoEngine undoHistory;

	public EditorTree(Simulator simulator, UndoRedoEngine undoHistory) {
		this.simulator = simulator;
		this.undoHistory = undoHistory;
	}

	/**
	 * The root state stands for the whole machine and is not shown, so it cannot be renamed.
	 */
	public void initTree() {
		setRootVisible(false);
		setShowsRootHandles(true);
	}

	/**
	 * Rereads the whole tree from its root. The model must be the DefaultTreeModel the builder
	 * makes.
	 */
	public void refresh() {
		((DefaultTreeModel) getModel()).reload();
	}

	/**
	 * The tree's own listener, added when an edit starts, is told first and stores the edited
	 * node; the listener added here then shows the changed model.
	 */
	@Override
	public void setCellEditor(TreeCellEditor cellEditor) {
		super.setCellEditor(cellEditor);
		if (cellEditor != null) {
			cellEditor.addCellEditorListener(new CellEditorListener() {
				public void editingStopped(ChangeEvent e) {
					// By now getCellEditorValue has recorded the rename, so the shown model
					// already has the new name.
					simulator.showModel(undoHistory.getModel());
				}

				// A cancelled edit renames nothing, so there is nothing to redraw.
				public void editingCanceled(ChangeEvent e) {
				}
			});
		}
	}
}
