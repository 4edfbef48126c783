package statediagram.undo.eventtree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import statediagram.model.StateMachine;
import statediagram.model.Transition2;
import statediagram.simulator.TransitionEvent;

/**
 * Builds the event tree with one node for each distinct event text and guard pair.
 */
public class EventTreeModelBuilder {

	DefaultTreeModel model;
	List<Transition2> events;
	List<String> seenTexts = new ArrayList<String>();
	StateMachine owner;

	public DefaultTreeModel buildModel() {

		final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Events");
		model = new DefaultTreeModel(root);

		/*
		 * The same textual event may occur more than once in the model. Only add
		 * unique events to the tree.
		 */

		for (Transition2 t : events) {

			/*
			 * Two events are considered identical when their text and their
			 * guard are identical. Events without text are skipped.
			 */

			String guard = t.getGuard();
			String s = t.getEvent();

			if (s != null) {

				String key = s;
				if (guard != null && !guard.isEmpty()) {
					// The guard becomes part of the key, so "e" with guard "x" gives
					// "e[x]:\n", which differs from plain "e".
					key += "[" + guard + "]:\n";
				}

				if (!seenTexts.contains(key)) {
					seenTexts.add(key);
					final DefaultMutableTreeNode newEvent = new DefaultMutableTreeNode(new TransitionEvent(t, owner));
					root.add(newEvent);
				}

			}

		}

		return model;
	}
	
	


	public EventTreeModelBuilder(List<Transition2> eventList, StateMachine model) {
		this.events = eventList;
		owner = model;
	}

	public DefaultTreeModel rebuildFrom(List<Transition2> events) {

		this.events = events;
		// Texts seen in the previous build are cleared; otherwise the new tree would leave out
		// events seen before.
		seenTexts.clear();

		return buildModel();

	}

}
