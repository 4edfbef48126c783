/*
 * Draws the rows of the overview tree. The default renderer first sets the colours, the icon and
 * the node's text. A row holding event data then shows its text and label joined by a space, with
 * the label also as its tooltip.
 */
package statediagram.undo.overview;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows an event of the overview with the states it starts at; the states are also its tooltip.
 */
public class EventOverviewCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		final Object data = ((DefaultMutableTreeNode) value).getUserObject();
		if (data instanceof EventOverviewPanel.EventNodeData) {
			final EventOverviewPanel.EventNodeData event = (EventOverviewPanel.EventNodeData) data;
			setText(event.text + " " + event.label);
			setToolTipText(event.label);
		} else {
			// One renderer component draws every row, so other rows clear the tooltip an event row
			// set before them.
			setToolTipText(null);
		}
		return this;
	}
}
