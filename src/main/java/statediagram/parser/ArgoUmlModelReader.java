package statediagram.parser;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

import codegen.CodeGenException;
import statediagram.model.RootState;
import statediagram.model.State;
import statediagram.model.StateMachine2;

/**
 * Reads ArgoUML's XMI 1.2 files (UML 1.4 element names): the top composite state of the state
 * machine and its sub vertices, a concurrent composite state's regions, the transitions of the
 * machine and the internal transitions of the states, the actions' scripts, comments, attributes
 * and operations.
 */
public class ArgoUmlModelReader extends XmiModelReader {

	@Override
	protected void readMachine(Element machine) throws CodeGenException {
		// The top composite state's vertices are read with no parent and no owner into the
		// diagram's own tree.
		readSubvertices(child(child(machine, "StateMachine.top"), "CompositeState"), null, null, diagram);
		// The machine's transitions are read only after all vertices, so every state they name
		// already exists.
		for (Element t : children(child(machine, "StateMachine.transitions"), "Transition")) {
			readTransition(t, null);
		}
	}

	/**
	 * Reads the sub vertices of a composite state below parent (null: the top of machine); owner is
	 * the state they belong to.
	 */
	private void readSubvertices(Element composite, State parent, RootState owner, StateMachine2 machine) throws CodeGenException {
		for (Element v : child(composite, "CompositeState.subvertex").getChildren()) {
			// A Pseudostate without a kind attribute is taken as initial. Every element other than
			// Pseudostate and FinalState counts as a state.
			String kind = v.getName().equals("Pseudostate") ? v.getAttributeValue("kind", "initial")
					: v.getName().equals("FinalState") ? "final" : "state";
			State s = addVertex(kind, xmi(v, "id"), v.getAttributeValue("name"), parent, owner, machine);
			// Only states carry behaviours, internal transitions and nested vertices.
			if (!kind.equals("state")) {
				continue;
			}
			RootState state = (RootState) s;
			readBehaviours(v, state);
			for (Element t : children(child(v, "State.internalTransition"), "Transition")) {
				readTransition(t, xmi(v, "id"));
			}
			// Each nested CompositeState of a concurrent state becomes a region with its own tree
			// and the state as owner. A plain composite state's vertices stay in the same tree,
			// below the state.
			if ("true".equals(v.getAttributeValue("isConcurrent"))) {
				for (Element region : children(child(v, "CompositeState.subvertex"), "CompositeState")) {
					readSubvertices(region, null, state, addRegion(state, region.getAttributeValue("name")));
				}
			} else if (child(v, "CompositeState.subvertex") != null) {
				readSubvertices(v, state, state, machine);
			}
		}
	}

	/**
	 * Reads a transition; an internal transition of the state with the given id when it is not
	 * null.
	 */
	private void readTransition(Element t, String state) {
		Element trigger = first(child(t, "Transition.trigger"));
		Element source = first(child(t, "Transition.source"));
		Element target = first(child(t, "Transition.target"));
		// For an internal transition, a missing source or target becomes the owning state's id,
		// and only these transitions are marked inner.
		addTransition(xmi(t, "id"), source == null ? state : xmi(source, "idref"), target == null ? state : xmi(target, "idref"),
				trigger == null ? null : eventName(trigger), text(child(t, "Transition.guard")),
				text(child(t, "Transition.effect")), state != null);
	}

	private static Element first(Element e) {
		// Null when the wrapper is missing or has no children; otherwise its first child.
		return e == null || e.getChildren().isEmpty() ? null : e.getChildren().get(0);
	}

	/** the name of the type a "StructuralFeature.type" or "Parameter.type" element refers to */
	private String typeOf(Element wrapper) {
		Element type = first(wrapper);
		// The name is read from the element that resolve returns for the reference, not from the
		// reference itself.
		return type == null ? null : resolve(type).getAttributeValue("name");
	}

	@Override
	protected void readFeatures(Element cls) {
		Element features = child(cls, "Classifier.feature");
		for (Element a : children(features, "Attribute")) {
			addAttribute(a.getAttributeValue("name"), typeOf(child(a, "StructuralFeature.type")),
					text(child(a, "Attribute.initialValue")));
		}
		for (Element o : children(features, "Operation")) {
			String returnType = null;
			List<InstanceVariable> parameters = new ArrayList<InstanceVariable>();
			for (Element p : children(child(o, "BehavioralFeature.parameter"), "Parameter")) {
				String type = typeOf(child(p, "Parameter.type"));
				// The parameter of kind "return" gives the return type; if there are several, the
				// last one wins. All other parameters are kept in their order.
				if ("return".equals(p.getAttributeValue("kind"))) {
					returnType = type;
				} else {
					parameters.add(variable(p.getAttributeValue("name"), type, null));
				}
			}
			String body = null;
			// The body comes from the Method whose specification refers to this operation; if
			// several do, the last one wins.
			for (Element m : children(features, "Method")) {
				if (xmi(o, "id").equals(xmi(first(child(m, "Method.specification")), "idref"))) {
					body = text(child(m, "Method.body"));
				}
			}
			addOperation(returnType, o.getAttributeValue("name"), parameters, body);
		}
	}

	@Override
	protected String commentName() {
		return "Comment";
	}
}
