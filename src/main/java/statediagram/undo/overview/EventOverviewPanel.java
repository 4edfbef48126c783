/*
 * Shows a tree whose root holds one leaf per event key from a map, each leaf labeled "starts at"
 * plus that key's set of values. setEventStarts clears and rebuilds the leaves in sorted key
 * order, records the same keys in startNames and then expands every node. A right click opens a
 * copy popup: on a leaf it copies that leaf's key, and on the root it copies the startNames list.
 * Leaves carry EventNodeData for the cell renderer and for hasStart's comparisons.
 */
package statediagram.undo.overview;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class EventOverviewPanel extends JPanel
{

	private static final long serialVersionUID = 1L;

	private JTree tree;
	private JScrollPane scrollPane;
	private JMenuItem copyItem;
	private JPopupMenu popupMenu;
	/**
	 * Keys in the same order as the root's leaves. The root's copy action places its toString, for
	 * example "[a, b]", on the clipboard.
	 */
	private List<String> startNames;

	private DefaultMutableTreeNode rootNode;
	private DefaultTreeModel treeModel;

	/* expands all paths below parent */
	private void expandAll(JTree tree, TreePath parent) {
        // Traverse children 
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        // Recursion expands every child subtree first and then the parent path itself, so the
        // whole subtree ends up expanded.
        if (node.getChildCount() >= 0) {
            for (Enumeration e = node.children(); e.hasMoreElements();) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandAll(tree, path);
            }
        }
        tree.expandPath(parent);
    }


	/**
	 * text is the event key that is copied and compared by hasStart; label is the description
	 * shown for the leaf.
	 */
	public class EventNodeData {

		String text;
		String label;

		EventNodeData(String text, String label) {
			this.text = text;
			this.label = label;
		}
	}

	public EventOverviewPanel() {
		startNames = new ArrayList<String>();
		rootNode = new DefaultMutableTreeNode("Event Overview");
		treeModel = new DefaultTreeModel(rootNode);

		initLayout();
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Clicks that miss every row are ignored. Otherwise the clicked node and its user
				// object are captured for the popup's action.
				int selRow = tree.getRowForLocation(e.getX(), e.getY());
				if (selRow == -1)
					return;
				final DefaultMutableTreeNode clickedNode =(DefaultMutableTreeNode)tree.getPathForLocation(e.getX(), e.getY()).getLastPathComponent();
				
				final Object userObject = clickedNode.getUserObject();

				// Only a right click opens the popup. The first test excludes clicks that also
				// report the left button.
				if (!SwingUtilities.isLeftMouseButton(e) && SwingUtilities.isRightMouseButton(e)) {
					popupMenu = new JPopupMenu();
					copyItem = new JMenuItem("Copy Event Text");
					popupMenu.add(copyItem);
					copyItem.addMouseListener(new MouseAdapter() {

						@Override
						public void mouseReleased(MouseEvent e)
						{
							// Leaves copy their own key; the root copies the list of all keys
							// currently shown, also when it has none and is a leaf itself.
							if(clickedNode.isLeaf() && !clickedNode.isRoot())
							{
								// Leaves below the root always hold EventNodeData, since
								// setEventStarts adds no other kind of child.
								final String text = ((EventNodeData)userObject).text;	
								if (text != null) {
									StringSelection strToCopy = new StringSelection(text);
									Toolkit.getDefaultToolkit().getSystemClipboard().setContents(strToCopy, null);
								}
							}
							else if(clickedNode.isRoot())
							{
								StringSelection strToCopy = new StringSelection(startNames.toString());
								Toolkit.getDefaultToolkit().getSystemClipboard().setContents(strToCopy, null);
							}
							
							
						}
					});
					popupMenu.show((JComponent) e.getSource(), e.getX(), e.getY());
				}
			}
		});

		ToolTipManager.sharedInstance().registerComponent(tree);
		tree.setCellRenderer(new EventOverviewCellRenderer());
	}

	public void setEventStarts(Map<String, Set<String>> startMap)
	{
		// Leaves and names are cleared first, so each call shows only the given map.
		rootNode.removeAllChildren();
		startNames.clear();
		// Sorting fixes the leaf order; for example, keys b and a give leaves a then b.
		List<String> keyList = new ArrayList<String>(startMap.keySet());
		Collections.sort(keyList);
		
		//linked hash gibt reihnfolge vor und filtert doppelte keys raus
		for(String startKey : new LinkedHashSet<String>(keyList) )
		{
			// The root was emptied above, so this checks only against leaves added earlier in this
			// same call.
			if(!hasStart(startKey))
			{
				// A key whose set is {S1} gets the label "starts at [S1]".
				final String labelText = startMap.get(startKey).toString();
				DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(new EventNodeData(startKey, "starts at " + labelText));
				rootNode.add(leaf);
				startNames.add(startKey);
			}		
		}	
		// Children were changed directly on the node, with no model event. updateUI reinstalls the
		// tree's UI delegate, which repaints the tree over the new children.
		expandAll(tree, new TreePath(rootNode));
		tree.updateUI();
	}
	
	/**
	 * A linear scan of the root's children through treeModel that compares each leaf's key with
	 * text. Every child must hold EventNodeData, or the cast fails.
	 */
	private boolean hasStart(String text)
	{
		final int count = treeModel.getChildCount(rootNode);
		for (int i = 0; i < count; i++) {
			final DefaultMutableTreeNode leaf = (DefaultMutableTreeNode) treeModel.getChild(rootNode, i);

			EventNodeData node = (EventNodeData) leaf.getUserObject();
			final String startName = node.text;
			if(startName.equals(text))
			{
				return true;
			}
			
		}
		return false;
	}

	
	private void initLayout()
	{
		scrollPane = new JScrollPane();
		tree = new JTree();	
		
		setMinimumSize(new Dimension(0, 0));
		setPreferredSize(new Dimension(500, 100));
		setLayout(new GridBagLayout());

		scrollPane.setBorder(null);
		scrollPane.setMinimumSize(new Dimension(0,0));
		
		tree.setBorder(null);
		tree.setModel(treeModel);
		tree.setAutoscrolls(true);
		tree.setMaximumSize(null);
		scrollPane.setViewportView(tree);

		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		// A width and height of 0 equal GridBagConstraints.REMAINDER, so the scroll pane takes the
		// rest of its row and column. With BOTH fill and nonzero weights it fills the panel except
		// for 5-pixel side insets.
		gridBagConstraints.gridwidth = 0;
		gridBagConstraints.gridheight = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.weighty = 0.5;
		gridBagConstraints.insets = new Insets(0, 5, 0, 5);
		add(scrollPane, gridBagConstraints);
	}

}
