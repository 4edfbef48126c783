package statediagram.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jdom2.Element;
import org.jdom2.filter.Filters;

import codegen.CodeGenException;
import statediagram.drawio.DiagramState;
import statediagram.drawio.StateGraph;
import statediagram.model.OrderedTransitions;
import statediagram.model.RootState;
import statediagram.model.State;
import statediagram.model.StateMachine2;
import statediagram.model.Transition2;

/**
 * Reads the XML drawing of the Cadifra editor. The shapes lie side by side on the page, each
 * with an id and a Rectangle (Left, Top, Right, Bottom): State boxes, InitialState, FinalState,
 * HistoryState, DeepHistoryState and Choice. A shape belongs to the innermost State box that
 * encloses it. A Transition joins the shapes its Begin and End name by idref. Texts are a Text
 * element of p paragraphs: a state's name and then its lines, a transition's label, a choice's
 * name, a Note's directives. Element names are matched without their namespace. In the model,
 * states and choices are known by their names.
 */
public class CadifraModelReader extends ModelReader {
	/**
	 * The shapes in drawing order. After assignParents each knows the innermost State box that
	 * encloses it; buildStates relies on that.
	 */
	private StateGraph shapes = new StateGraph();
	/** the element of every shape, by id */
	private Map<String, Element> elements = new HashMap<String, Element>();
	/**
	 * Keyed by shape id, not by name. Only State boxes and initial and final states get an entry;
	 * choices and history shapes have none.
	 */
	private Map<String, RootState> stateMap = new HashMap<String, RootState>();
	/**
	 * These counters belong to the reader and count in drawing order from 0, so the first two
	 * initial states become Init0 and Init1.
	 */
	private int initCounter = 0;
	private int finalCounter = 0;
	private int choiceCounter = 0;

	@Override
	public void parseElement(Element root) throws CodeGenException {
		diagram = new StateMachine2();
		List<Element> arrows = new ArrayList<Element>();
		// The walk covers the whole document in order, so Notes and shapes are found at any depth.
		// Arrows are only collected here, because an arrow may come before the shapes it joins.
		for (Element element : root.getDescendants(Filters.element())) {
			String kind = element.getName();
			if (kind.equals("Transition")) {
				arrows.add(element);
			} else if (kind.equals("Note")) {
				applyNote(text(element));
			} else if (List.of("State", "InitialState", "FinalState", "HistoryState", "DeepHistoryState", "Choice").contains(kind)) {
				shapes.states.add(shape(element));
			}
		}
		// This must run before buildStates and end(), which both read d.parent.
		shapes.assignParents();
		buildStates();
		for (Element arrow : arrows) {
			// An arrow without an id gets a random one, so it still has a distinct id in the
			// transition list.
			Transition2 t = new Transition2(arrow.getAttributeValue("id", UUID.randomUUID().toString()));
			t.setSourceId(end(arrow, "Begin"));
			t.setTargetId(end(arrow, "End"));
			applyTransitionLabel(text(arrow), t);
			transitions.add(t);
		}
		// This runs after every arrow and every inner transition from the state texts is in the
		// list, because linking scans that list.
		linkTransitions(diagram);
	}

	/**
	 * The bounds and the label of a shape: a state's first text line, a generated name for the
	 * pseudo-states, a choice's text or a generated name.
	 */
	private DiagramState shape(Element element) throws CodeGenException {
		String id = element.getAttributeValue("id");
		Element r = child(element, "Rectangle");
		if (id == null || r == null) {
			throw new CodeGenException("E : unexpected Cadifra format. " + element.getName() + " without id or Rectangle.");
		}
		// A shape without Text gives "", so label is empty here rather than an exception.
		String label = text(element).split("\n")[0].strip();
		// Pseudo-states take a generated name, and any text they carry is ignored.
		if (element.getName().equals("InitialState")) {
			label = "Init" + initCounter++;
		} else if (element.getName().equals("FinalState")) {
			label = "Final" + finalCounter++;
		} else if (element.getName().equals("Choice") && label.isEmpty()) {
			label = "Choice" + choiceCounter++;
		} else if (element.getName().equals("State") && label.isEmpty()) {
			// The model knows states by name, so a nameless box cannot be told apart.
			throw new CodeGenException("state with id=" + id + " has no name");
		}
		elements.put(id, element);
		// Right and Bottom become width and height, so Left=10 and Right=110 give width 100. A
		// missing or non-integer value throws NumberFormatException.
		int left = Integer.parseInt(r.getAttributeValue("Left"));
		int top = Integer.parseInt(r.getAttributeValue("Top"));
		return new DiagramState(id, label, left, top, Integer.parseInt(r.getAttributeValue("Right")) - left,
				Integer.parseInt(r.getAttributeValue("Bottom")) - top);
	}

	/**
	 * Builds the states in the order of the drawing, then puts each into its box; choices go to
	 * the transition list, history shapes set the history of their box.
	 */
	private void buildStates() throws CodeGenException {
		// The first pass creates every state. The second pass nests them, because a box may be
		// drawn after the shapes it encloses.
		for (DiagramState d : shapes.states) {
			String kind = elements.get(d.id).getName();
			if (kind.equals("Choice")) {
				OrderedTransitions node = new OrderedTransitions();
				node.setId(d.label);
				node.setName(d.label);
				diagram.getChoices().add(node);
			} else if (!kind.endsWith("HistoryState")) {
				// Id and name are both the label. Only an InitialState is created with the flag
				// true.
				RootState s = new RootState(d.label, d.label, kind.equals("InitialState"));
				if (kind.equals("FinalState")) {
					s.markTerminal();
				} else if (kind.equals("State")) {
					// With limit 2, the first line is the name and the rest stays whole for
					// applyText.
					String[] lines = text(elements.get(d.id)).split("\n", 2);
					applyText(s, lines.length > 1 ? lines[1] : "", false);
				}
				stateMap.put(d.id, s);
			}
		}
		for (DiagramState d : shapes.states) {
			String kind = elements.get(d.id).getName();
			if (kind.endsWith("HistoryState")) {
				// A history shape only sets the mode of its box, so it must have one.
				if (d.parent == null) {
					throw new CodeGenException("History state with id=" + d.id + " lies in no state");
				}
				// A name that ends in HistoryState and starts with "Deep" gives DEEP; every other
				// history shape gives FLAT.
				stateMap.get(d.parent.id).setHistoryMode(kind.startsWith("Deep") ? State.HistoryMode.DEEP : State.HistoryMode.FLAT);
			} else if (!kind.equals("Choice")) {
				// A shape outside every box is a root state. Otherwise it is registered with the
				// machine and made a child of its box.
				if (d.parent == null) {
					diagram.addRootState(stateMap.get(d.id));
				} else {
					diagram.addState(stateMap.get(d.id));
					stateMap.get(d.parent.id).addChild(stateMap.get(d.id));
				}
			}
		}
	}

	/**
	 * The model id (the name) of the shape an end of the arrow names; an arrow into a history
	 * shape enters its box.
	 */
	private String end(Element arrow, String name) throws CodeGenException {
		Element end = child(arrow, name);
		DiagramState d = shapes.findStateById(end == null ? null : end.getAttributeValue("idref"));
		if (d == null) {
			throw new CodeGenException("Transition with id=" + arrow.getAttributeValue("id") + " is not correctly connected");
		}
		// An arrow into a history shape targets its box by name. d.parent is set here, because
		// buildStates has already refused a history shape without a box.
		return elements.get(d.id).getName().endsWith("HistoryState") ? d.parent.label : d.label;
	}

	/**
	 * The paragraphs of the element's Text, each a line ended by a line break.
	 */
	private static String text(Element element) {
		StringBuilder lines = new StringBuilder();
		Element text = child(element, "Text");
		// An element without Text gives "". Otherwise every paragraph ends in a line break, so two
		// paragraphs give "A\nB\n".
		for (Element p : text == null ? List.<Element>of() : text.getChildren()) {
			lines.append(p.getText()).append('\n');
		}
		return lines.toString();
	}
}
