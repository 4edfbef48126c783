/*
 * Reads an scxml root element into the reader's inherited model fields, then builds the state tree
 * of the diagram. The header, the code texts, events and declarations come first. Every transition
 * is read from the flat list directly under the root, keeping only its source and target ids.
 * readStates then walks the nested state elements recursively and ends each machine by linking its
 * transitions and pseudo-states by those ids. Transitions must therefore be read before the
 * states. Declarations also go into the shared configuration's instance attributes, skipping any
 * name already there.
 */
package statediagram.parser;

import org.jdom2.Element;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.model.EntryPoint;
import statediagram.model.ExitPoint;
import statediagram.model.Junction;
import statediagram.model.OrderedTransitions;
import statediagram.model.RootState;
import statediagram.model.State;
import statediagram.model.StateMachine2;
import statediagram.model.Transition;
import statediagram.model.Transition2;
import statediagram.model.Transitions;

/**
 * Reads the program's own XML model format (SSC), as ModelSerializer writes it: an scxml element
 * holding the diagram's code parts, its states (nested, in regions), pseudo-states and transitions.
 */
public class XmlModelReader extends ModelReader {

	private boolean outputEnabled = true;

	@Override
	public void parseElement(Element root) throws CodeGenException {
		// Any other root name fails at once, before any field of the reader is touched.
		if (!root.getName().equals("scxml")) {
			throw new CodeGenException("Exception: The statediagram.model file could not be found or is not well formed.");
		}
		// Only the exact text "false" disables output; a missing attribute keeps it on.
		outputEnabled = !"false".equals(root.getAttributeValue("outputEnabled"));
		// getChildText gives null for a missing child, so absent texts here stay null rather than
		// empty.
		DiagramHeader.text = root.getChildText("header");
		action = root.getChildText("action");
		postAction = root.getChildText("postAction");
		comments = root.getChildText("comments");
		includes = root.getChildText("includes");
		for (Element e : root.getChildren("event")) {
			events.add(e.getAttributeValue("name"));
		}
		for (Element e : root.getChildren("declaration")) {
			InstanceVariable v = new InstanceVariable();
			v.name = e.getAttributeValue("name");
			v.type = e.getAttributeValue("type");
			v.initValue = e.getAttributeValue("value");
			v.group = e.getAttributeValue("group");
			variables.add(v);
			// the back ends read the instance data from the configuration, as the XMI readers'
			// attributes; a model read again (the editor's steps) adds none twice
			if (CodegenConfig.getInstance().getInstanceAttributes().stream().noneMatch(a -> a.name.equals(v.name))) {
				CodegenConfig.getInstance().getInstanceAttributes().add(v);
			}
		}
		for (Element e : root.getChildren("transition")) {
			// Ids only: the source and target are resolved against the states when linking runs at
			// the end of readStates.
			Transition2 t = new Transition2(e.getAttributeValue("id"));
			t.setSourceId(e.getAttributeValue("source"));
			t.setTargetId(e.getAttributeValue("target"));
			t.setEvent(e.getAttributeValue("event"));
			t.setGuard(e.getAttributeValue("cond"));
			// Only "true" marks an inner transition; a missing attribute gives false.
			t.setInner("true".equals(e.getAttributeValue("inner")));
			// An element without text yields "", and that leaves the transition without an action.
			if (!e.getText().isEmpty()) {
				t.setAction(e.getText());
			}
			transitions.add(t);
		}
		// Must run after the transition loop, because readStates links the transitions once the
		// root level is read.
		readStates(root, diagram, diagram.getRootState());
	}

	/**
	 * Whether the code generation output was enabled when the model was written.
	 */
	public boolean isOutputEnabled() {
		return outputEnabled;
	}

	/**
	 * Reads the states and pseudo-states below element into machine, the states as children of
	 * owner, then links the machine's pseudo-states to their transitions.
	 */
	private void readStates(Element element, StateMachine2 machine, State owner) throws CodeGenException {
		for (Element e : element.getChildren()) {
			String kind = e.getName();
			if (kind.equals("state") || kind.equals("initial") || kind.equals("final")) {
				String id = e.getAttributeValue("id");
				// Without a name attribute the id serves as the name, so <initial id="s1"/> gives
				// a state named "s1"; only an initial element passes true.
				RootState s = new RootState(e.getAttributeValue("name", id), id, kind.equals("initial"));
				if (kind.equals("final")) {
					s.markTerminal();
				}
				// "deep" gives DEEP and "shallow" gives FLAT; any other value leaves the history
				// mode as the constructor set it.
				if ("deep".equals(e.getAttributeValue("history"))) {
					s.setHistoryMode(State.HistoryMode.DEEP);
				} else if ("shallow".equals(e.getAttributeValue("history"))) {
					s.setHistoryMode(State.HistoryMode.FLAT);
				}
				// The entry action is set even when null, unlike the three texts below, which are
				// set only when their element exists.
				s.setEntryAction(e.getChildText("onentry"));
				if (e.getChild("onexit") != null) {
					s.setExitAction(e.getChildText("onexit"));
				}
				if (e.getChild("do") != null) {
					s.setDoAction(e.getChildText("do"));
				}
				if (e.getChild("note") != null) {
					s.appendNotes(e.getChildText("note"));
				}
				// The state joins its owner and the machine before recursion, so its nested states
				// are added under it and into the same machine.
				owner.addChild(s);
				machine.addState(s);
				readStates(e, machine, s);
				// Each region is a Transition whose hierarchy is a separate machine; its states
				// and pseudo-states go there, and the recursive call links that machine on its
				// own.
				for (Element r : e.getChildren("region")) {
					Transition region = new Transition(s, null);
					region.setName(r.getAttributeValue("name"));
					s.addRegion(region);
					readStates(r, region.getHierarchy(), region.getHierarchy().getRootState());
				}
			} else if (kind.equals("choice")) {
				OrderedTransitions choice = new OrderedTransitions();
				choice.setId(e.getAttributeValue("id"));
				choice.setName(e.getAttributeValue("name"));
				machine.getChoices().add(choice);
			} else if (kind.equals("junction")) {
				Transitions junction = new Transitions();
				junction.setId(e.getAttributeValue("id"));
				junction.setName(e.getAttributeValue("name"));
				machine.getJunctions().add(junction);
			} else if (kind.equals("entryPoint")) {
				EntryPoint point = new EntryPoint();
				point.setId(e.getAttributeValue("id"));
				point.setPointName(e.getAttributeValue("name"));
				machine.getEntryPoints().add(point);
			} else if (kind.equals("exitPoint")) {
				ExitPoint point = new ExitPoint();
				point.setId(e.getAttributeValue("id"));
				point.setPointName(e.getAttributeValue("name"));
				machine.getExitPoints().add(point);
			}
		}
		// This holds only at the top call for a machine, so linking runs once for each machine,
		// after all of its nested states are read.
		if (owner == machine.getRootState()) {
			linkTransitions(machine);
			for (Junction j : machine.getJunctions()) {
				link(j);
			}
			for (Junction j : machine.getEntryPoints()) {
				link(j);
			}
			for (Junction j : machine.getExitPoints()) {
				link(j);
			}
		}
	}
}
