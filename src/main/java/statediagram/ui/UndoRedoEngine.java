package statediagram.ui;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.swing.JButton;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

import codegen.CodegenConfig;
import statediagram.serializer.xml.ModelSerializer;
import statediagram.model.ModelLayout;
import statediagram.model.RobustnessChecker;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import statediagram.parser.ModelReader;
import statediagram.parser.XmlModelReader;

/*
 * Implements the undo/redo stack for graphical model edits.
 * 
 * Each editing step is stored as one snapshot on the stack.
 * The text of the snapshot stores the complete model, serialized as XML.
 * 
 * Reverting to a model snapshot is accomplished by deserializing the stored XML state into
 * a new model.
 */

public class UndoRedoEngine {

	/**
	 * One stack entry: the full model as XML plus the text shown as the undo/redo tooltip for that
	 * step.
	 */
	public class Snapshot {							// One entry in the Undo/Redo Stack	
		public String xml;							//   serialized model
		public String description;					//   description of the corresponding model change
		
		Snapshot(String x, String s) {
			xml = x;
			description = s;
		}
	}
	
	ArrayList<Snapshot> snapshots = new ArrayList<Snapshot>();
	JButton undoButton, 
			redoButton;
	/**
	 * Always a valid index into snapshots while the stack holds at least one entry; 0 means
	 * nothing left to undo.
	 */
	int position;					// index in the stack, of the current model
	StateMachine model;
	
	/*
	 *		Construction and Initialization
	 */
	
	/**
	 * The model of the current step: the one last recorded, undone to or redone to.
	 */
	public StateMachine getModel() {
		return model;
	}
	
	public UndoRedoEngine(StateMachine mod, JButton u, JButton r) {
		this.undoButton = u;
		this.redoButton = r;
		this.model = mod;
		
		undoButton.setEnabled(false);
		redoButton.setEnabled(false);
		
		// The initial state of the stack has no rollback- or rollforward options
		try {
			// If serialization throws here the stack stays empty, and later undo/redo calls will
			// fail on get(0).
			String xml = serialize(mod); 
			snapshots.add(new Snapshot(xml,"Initial Model"));
			position = 0;
		
		} catch (Exception e) {
			System.err.println("Internal error in UndoRedoEngine CTOR. Issue a bug report");
		}
	}
	
	
	/**
	 * Drops the whole history, including any redo entries, and starts again with the given model
	 * as entry 0. When the model can't be serialized the history stays as it was.
	 */
	void reset(StateMachine mod) {
		try {
			String xml = serialize(mod); 
			snapshots.clear();
			snapshots.add(new Snapshot(xml, "Initial Model"));
			position = 0;	
			updateButtons();
		
		} catch (Exception e) {
			System.err.println("Internal error in UndoRedoEngine reset. Issue a bug report");
		}
	}
	
	
	/*	
	 * 	recordStep
	 * 
	 * 	Store one step in the Undo/Redo stack.
	 * 	Model step provided by the current model and a descriptive text.
	 */	
	public void recordStep(StateMachine mod, String description) {
	
		try {
			// The entries past position, left over from earlier undos, can't be redone after a new
			// step: they are dropped, and the new snapshot follows the current one.
			String xml = serialize(mod);
			model = mod;
			snapshots.subList(position + 1, snapshots.size()).clear();
			snapshots.add(new Snapshot(xml, description));
			position = snapshots.size() - 1;
			updateButtons();									//  Enable the undo button
		
		} catch (Exception e) {
			
			// An exception occurred 
			//    Either the model contains an error
			//    Or an error occurred in the serialization
			
			System.err.println("Model not error free. Redo step not logged in");
		}	
	}

	
	
	/*
	 *		Undo
	 *
	 *	Fetch the previous step data from the stack and return the corresponding
	 *	model. When executing UNDO repeatedly, this action goes back in history.  
	 */
	public StateMachine undo() {
		try {
			// At the start of the history undo does not move, but it still returns a fresh copy of
			// the first model.
			if (position == 0) {
				updateButtons();
				return model = deserialize(snapshots.get(0).xml);
			}
			else {
				position--;
				updateButtons();
				return model = deserialize (snapshots.get(position).xml);
			}
		}
		catch (Exception e) {
			System.err.println("Internal error in UndoRedoEngine (undo). Issue a bug report");
			return null;
		}
	}
	
	
	/**
	 * Describes the step that undo would revert, which is the one at position; entry 0 has no step
	 * before it, so it yields an empty text.
	 */
	public String undoDescription() {
		if (position == 0)
			return "";
		else
			return snapshots.get(position).description;
	}
	

	
	/*
	 *		Redo
	 *
	 *	Fetch the next step data from the stack and return the corresponding
	 *	model.
	 */
	public StateMachine redo() throws Exception {
		// At the end of the history redo does not move, but it still returns a fresh copy of the
		// current model.
		if (position == snapshots.size() - 1) {
			// can't move any further into the history. already at end
			updateButtons();
			return model = deserialize(snapshots.get(position).xml);
		}
		else {
			position++;
			updateButtons();
			return model = deserialize(snapshots.get(position).xml);
		}	
	}
	
	
	/**
	 * Describes the entry that redo would move to; at the end it falls back to the current entry.
	 */
	private String redoDescription() {
		if (position == snapshots.size() - 1)
			return snapshots.get(position).description;
		else
			return snapshots.get(position+1).description;
	}
	
	

	
	/*
	 * 	Update the 'enablement' state of the undo and redo toolbar buttons.
	 * 
	 * 	Called after each change of the position in the model history.
	 */
	private void updateButtons() {
		// With a single entry both flags are true, so both buttons end up disabled.
		boolean atBegin = position == 0;
		boolean atEnd   = (position == snapshots.size()-1);

		undoButton.setEnabled(!atBegin);
		redoButton.setEnabled(!atEnd);
		// Tooltips are set only for enabled buttons, so the description helpers are not asked for
		// an entry outside the stack.
		undoButton.setToolTipText(undoButton.isEnabled() ? undoDescription(): null);
		redoButton.setToolTipText(redoButton.isEnabled() ? redoDescription(): null);
	}

	
	/*
	 * 	Bring Undo/Redo buttons to the correct enable/disable state.
	 */
	private void refreshButtons() {
		if (position == 0) {
			undoButton.setEnabled(false);
			
			if (snapshots.size() > 1)
				redoButton.setEnabled(true);
			else 
				redoButton.setEnabled(false);  // no future known: model starts here
			
		}
		else if (position == snapshots.size() - 1) {
			undoButton.setEnabled(true);
			redoButton.setEnabled(false);
		}
		else {
			undoButton.setEnabled(true);
			redoButton.setEnabled(true);
		}
		
		// Add descriptive Tooltips for the new buttons status:
		
		if (undoButton.isEnabled())
			undoButton.setToolTipText(undoDescription());
		else 
			undoButton.setToolTipText(null);
		
		if (redoButton.isEnabled())
			redoButton.setToolTipText(redoDescription());
		else
			redoButton.setToolTipText(null);		
	}
	
	
	
	
	/*
	 * 	These methods serialize/de-serialize the model to and from XML.
	 * 	The serialization happens in the {@link ModelSerializer}
	 */
	
	private String serialize(StateMachine mod) throws Exception {
		String xml = null;

		ModelSerializer ms = new ModelSerializer();
		ms.initialize();
		// The snapshot holds the whole model; deserialize restores it from what the reader finds
		// in this document.
		var document = ms.serialize(mod, mod.getHeaderCode(), mod.getActions(), mod.getComments());

		xml = ms.toXml(document);

		if (xml.isEmpty())
			System.err.println("Error in undo/redu module. Please issue a bug report with a minimal example.");

		return xml;
	}

	
	
	private StateMachine deserialize(String xml) throws Exception {
		StateMachine mod = null;

		SAXBuilder sb;

		Element mRoot = null;

		sb = new SAXBuilder();
		// External general and parameter entities are switched off, so parsing a snapshot never
		// pulls in outside content.
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		Document doc = sb.build(new StringReader(xml));
		mRoot = doc.getRootElement();
		
		
		// A model reader populates the various model containers
		
		XmlModelReader mr = new XmlModelReader();
		mr.parseElement(mRoot);

		
		// Copy the model elements from the reader into the resulting model
		
		mod = new StateMachine();
		
		// A freshly built model is its own owner.
		mod.setRootMachine(mod);
		
		mod.setStates(mr.getStates());
		mod.getEventTable().addAllTransitions(mr.getTransitions());
		mod.setActions(mr.getActions());
		mod.setEvents(mr.getEvents());
		mod.setHeaderCode(mr.getHeader());
		mod.setComments(mr.getComments());  
		mod.setIncludes(mr.getIncludes());   
		mod.getVariables().addAll(mr.getVariables());
		
		// Restoring a snapshot also resets the global code generation output flag to the value
		// stored in that snapshot.
		CodegenConfig.getInstance().setOutputEnabled(mr.isOutputEnabled());
		
		
		// Layout the model as ModelLayout.processRegion does, with the checks' results only
		// printed instead of ending the program.
		
		ModelLayout layouter = new ModelLayout();
		// The layout steps run in a fixed order: child machines and sub regions must be known
		// before else branches, and those before junctions.
		layouter.copyChildStates(mod, mod);
  		layouter.mergeSubRegion(mod, mod);
		layouter.handleElseTransitions(mod);
		layouter.resolveJunctions(mod);
		layouter.copyEventTable(mr.getTransitions(), mod, mod);
				
		RobustnessChecker rc = new RobustnessChecker(mod);
		rc.runChecks(RobustnessChecker.CheckScope.ONLY_TRANSITIONS);
		
		
		// Lay out each region and check it
		
		for (Transition t : mod.getRegions()) {
			t.setParentMachine(mod);
			layouter.mergeSubRegion(t, t);
			layouter.handleElseTransitions(t);
			layouter.resolveJunctions(t);
						
	 		int transitionIssue = new RobustnessChecker(t).runChecks(RobustnessChecker.CheckScope.ONLY_TRANSITIONS);
	 		
	   		if (transitionIssue!=0)
	   			System.err.println(transitionIssue);
		}
		
		// Transitions with several sources are expanded last, on the final layout of the states.
		layouter.expandMultipleSources(mod);
		
		for (Transition t : mod.getRegions())
			layouter.expandMultipleSources(t);
			
		
		// Check the entire model for connectivity 
				
		int issues = rc.runChecks(RobustnessChecker.CheckScope.OTHER_THAN_TRANSITIONS);
		// Issue codes of both checks are OR-ed together; any nonzero result is only printed, and
		// the model is still returned.
		issues |= rc.runChecks(RobustnessChecker.CheckScope.CONNECTIVITY);
		if (issues!=0)
			System.err.println(issues);

		
		for (Transition t : mod.getRegions()) {
			if (new RobustnessChecker(t).runChecks(RobustnessChecker.CheckScope.OTHER_THAN_TRANSITIONS) != 0)
				System.err.println(issues);
		}

		return mod;
	}
	
	
	
	/**
	 * Text dump of every entry with its description and full XML, for diagnostics.
	 */
	public String dumpStack() {
		StringWriter sw = new StringWriter();
		
		int n = snapshots.size();
		
		sw.append("Stack has " + n + " elements\n");
		sw.append("Current position in stack is: " + position + "\n");
		
		for (int i = 0; i<n; i++) {
			sw.append("Element " + i + " changed: " + snapshots.get(i).description + "\n");
			sw.append("--------------------------------\n");
			sw.append(snapshots.get(i).xml);
			sw.append("--------------------------------\n");
			sw.append("\n");
			sw.append("\n");
			sw.append("\n");
			sw.append("\n");
		}
		
		return sw.toString();
	}
}
