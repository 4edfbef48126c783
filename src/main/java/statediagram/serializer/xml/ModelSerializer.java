/*
 * Turns a state machine into the scxml document that XmlModelReader reads back, using the same
 * element and attribute names in the same order: texts, events, declarations, states and then
 * transitions. States are written recursively, with each region's machine nested inside its state.
 * A pseudo-state is written only if some transition of the whole diagram starts or ends at it. The
 * diagram being written is kept in a field for that check. Call initialize before serialize to
 * record the configured output flag; otherwise true is written.
 */
package statediagram.serializer.xml;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.model.Junction;
import statediagram.model.NameValuePair;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.StateMachine2;
import statediagram.model.Transition;
import statediagram.model.Transition2;
import statediagram.parser.InstanceVariable;

/**
 * Writes a state machine as the program's own XML (SSC), the form XmlModelReader reads.
 */
public class ModelSerializer {

	/**
	 * Stays true unless initialize copies the configured value.
	 */
	private boolean outputEnabled = true;
	/**
	 * Set by serialize and read by addPoints, so the helpers work only during a serialize call.
	 */
	private StateMachine diagram = null;

	/**
	 * Takes the settings the document records from the configuration.
	 */
	public void initialize() throws CodeGenException {
		outputEnabled = CodegenConfig.getInstance().isOutputEnabled();
	}

	public Document serialize(StateMachine diagram, String title, NameValuePair actions, String comments) throws CodeGenException {
		this.diagram = diagram;
		Element root = new Element("scxml");
		// Written as "true" or "false"; the reader disables output only for "false".
		root.setAttribute("outputEnabled", String.valueOf(outputEnabled));
		addText(root, "header", title);
		addText(root, "action", actions.getFirst());
		addText(root, "postAction", actions.getSecond());
		addText(root, "comments", comments);
		addText(root, "includes", diagram.getIncludes());
		for (String event : diagram.getEventList()) {
			root.addContent(new Element("event").setAttribute("name", event));
		}
		for (InstanceVariable v : diagram.getVariables()) {
			Element e = new Element("declaration");
			setAttribute(e, "name", v.name);
			setAttribute(e, "type", v.type);
			setAttribute(e, "value", v.initValue);
			setAttribute(e, "group", v.group);
			root.addContent(e);
		}
		addMachine(root, diagram.getHierarchy());
		for (Transition2 t : diagram.getEventTable().getTransitions()) {
			Element e = new Element("transition");
			e.setAttribute("id", t.getId());
			e.setAttribute("source", t.getSourceId());
			e.setAttribute("target", t.getTargetId());
			// The null-skipping helper leaves the attribute out, and the reader then gets null
			// back.
			setAttribute(e, "event", t.hasEvent() ? t.getEvent() : null);
			setAttribute(e, "cond", t.getGuard());
			// Written only when true, since the reader treats a missing attribute as false.
			if (t.isInner()) {
				e.setAttribute("inner", "true");
			}
			if (t.hasAction()) {
				setText(e, t.getAction());
			}
			root.addContent(e);
		}
		return new Document(root);
	}

	/**
	 * The document as XML text.
	 */
	public String toXml(Document document) {
		return new XMLOutputter(Format.getPrettyFormat()).outputString(document);
	}

	/**
	 * Writes the states of a machine (the diagram or a region) and its pseudo-states that
	 * transitions still lead to or from.
	 */
	private void addMachine(Element parent, StateMachine2 machine) {
		// The root state itself is not written, only its children; the reader recreates them under
		// the machine's own root state.
		for (State s : machine.getRootState().getChildren()) {
			addState(parent, s);
		}
		addPoints(parent, "choice", machine.getChoices());
		addPoints(parent, "junction", machine.getJunctions());
		addPoints(parent, "entryPoint", machine.getEntryPoints());
		addPoints(parent, "exitPoint", machine.getExitPoints());
	}

	private void addState(Element parent, State s) {
		// An initial state is written as initial even if it is also final.
		Element e = new Element(s.isInitialState() ? "initial" : s.isFinal() ? "final" : "state");
		e.setAttribute("id", s.getId());
		setAttribute(e, "name", s.getName());
		// Deep history is checked first, so it wins over the shallow marking.
		if (s.isDeepHistory()) {
			e.setAttribute("history", "deep");
		} else if (s.isHistoryState()) {
			e.setAttribute("history", "shallow");
		}
		addText(e, "onentry", s.hasEntryAction() ? s.getEntryAction() : null);
		addText(e, "onexit", s.hasExitAction() ? s.getExitAction() : null);
		addText(e, "do", s.hasDoAction() ? s.getDoAction() : null);
		addText(e, "note", s.getNote());
		for (State child : s.getChildren()) {
			addState(e, child);
		}
		// Regions follow the child states; each region writes its own machine, pseudo-states
		// included.
		for (Transition region : s.getRegions()) {
			Element r = new Element("region");
			setAttribute(r, "name", region.getName());
			addMachine(r, region.getHierarchy());
			e.addContent(r);
		}
		parent.addContent(e);
	}

	private void addPoints(Element parent, String kind, Iterable<? extends Junction> points) {
		for (Junction j : points) {
			boolean linked = false;
			// Scans the whole diagram's transition table, including for a region's points; the
			// loop does not stop after a match, but one match is enough to keep the point.
			for (Transition2 t : diagram.getEventTable().getTransitions()) {
				linked |= j.getId().equals(t.getSourceId()) || j.getId().equals(t.getTargetId());
			}
			if (linked) {
				Element e = new Element(kind).setAttribute("id", j.getId());
				setAttribute(e, "name", j.getName());
				parent.addContent(e);
			}
		}
	}

	private static void addText(Element parent, String name, String text) {
		// Null or empty text writes no element, which the reader sees as null.
		if (text != null && !text.isEmpty()) {
			parent.addContent(setText(new Element(name), text));
		}
	}

	/**
	 * Sets the text; text with white space at its ends is marked to be kept as it is.
	 */
	private static Element setText(Element e, String text) {
		// strip removes white space at both ends, so " i++;" differs from "i++;" and gets
		// xml:space="preserve" so that white space is kept as written.
		if (!text.equals(text.strip())) {
			e.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
		}
		return e.setText(text);
	}

	private static void setAttribute(Element e, String name, String value) {
		if (value != null) {
			e.setAttribute(name, value);
		}
	}
}
