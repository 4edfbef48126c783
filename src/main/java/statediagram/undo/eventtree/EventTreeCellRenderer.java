package statediagram.undo.eventtree;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import statediagram.simulator.TransitionEvent;

/*
 *		The onscreen visualization of TreeNodes depends on the data stored for that node.
 * 
 * 		The root node keeps the appearance set up by the base class.
 * 		Inner transitions get the inner transition icon, all other transitions
 * 		the transition icon.
 */

public class EventTreeCellRenderer extends DefaultTreeCellRenderer {
	/**
	 * Chooses the node icon by whether its transition event is an inner transition.
	 */
	private static final long serialVersionUID = 1L;
	ImageIcon transitionIcon,
			  innerTransitionIcon;
	
	public EventTreeCellRenderer() {
		transitionIcon       = new ImageIcon(getClass().getResource("/statediagram/simulator/images/Transition.gif"));
		innerTransitionIcon  = new ImageIcon(getClass().getResource("/statediagram/simulator/images/InnerTransition.gif"));
	}
	
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

		// The base class sets text, colours and default icon first; only the icon is then
		// replaced.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		
		
		if (value instanceof DefaultMutableTreeNode) {
			DefaultMutableTreeNode t = (DefaultMutableTreeNode)value;
			
			// Returning early keeps the default icon of the root.
			if (t.isRoot())
				return (Component)this;	      //  Root node was already set up by the base class
			
			Object obj =  t.getUserObject();
			
			// Nodes holding anything other than a TransitionEvent keep the icon chosen by the base
			// class.
			if (obj instanceof TransitionEvent) {
				final TransitionEvent transitionEvent = (TransitionEvent)obj;
				
				if (transitionEvent.isInnerTransition()) 
					setIcon(innerTransitionIcon);		
				else 
					setIcon(transitionIcon);
			}
			
		}
		return (Component)this;
	}
}
