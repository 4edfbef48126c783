/*
 * Stand-in for the astah* Java API, not the real one: only the types and members the program's
 * readers call, over a plain XML file that stands for a project (see stubs/astah-api/README.md).
 */
package com.change_vision.jude.api.inf.project;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.change_vision.jude.api.inf.model.IAction;
import com.change_vision.jude.api.inf.model.IActivity;
import com.change_vision.jude.api.inf.model.IActivityDiagram;
import com.change_vision.jude.api.inf.model.IAttribute;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.IComment;
import com.change_vision.jude.api.inf.model.IControlNode;
import com.change_vision.jude.api.inf.model.IFinalState;
import com.change_vision.jude.api.inf.model.IFlow;
import com.change_vision.jude.api.inf.model.IModel;
import com.change_vision.jude.api.inf.model.IPackage;
import com.change_vision.jude.api.inf.model.IPseudostate;
import com.change_vision.jude.api.inf.model.IState;
import com.change_vision.jude.api.inf.model.IStateMachine;
import com.change_vision.jude.api.inf.model.IStateMachineDiagram;
import com.change_vision.jude.api.inf.model.ITransition;

/**
 * A project file of the stand-in: an XML file whose elements are the model's elements (see
 * README.md). Each element is handed out as a proxy of the API type its tag names, which answers
 * the API's calls from the element's attributes and children.
 */
class ProjectFile implements ProjectAccessor {

	/** the API type of each tag */
	private static final Map<String, Class<?>> TYPES = Map.ofEntries(Map.entry("model", IModel.class),
			Map.entry("package", IPackage.class), Map.entry("class", IClass.class), Map.entry("attribute", IAttribute.class),
			Map.entry("comment", IComment.class), Map.entry("state", IState.class), Map.entry("finalstate", IFinalState.class),
			Map.entry("pseudostate", IPseudostate.class), Map.entry("transition", ITransition.class),
			Map.entry("internalTransition", ITransition.class), Map.entry("activity", IActivity.class),
			Map.entry("action", IAction.class), Map.entry("controlnode", IControlNode.class), Map.entry("flow", IFlow.class));
	/** the diagram type of each tag that stands for a diagram and the behaviour it shows */
	private static final Map<String, Class<?>> DIAGRAMS = Map.of("statemachine", IStateMachineDiagram.class, "activity",
			IActivityDiagram.class);
	private static final Set<String> VERTICES = Set.of("state", "finalstate", "pseudostate");
	private static final Set<String> NODES = Set.of("action", "controlnode");
	private static final Set<String> OWNED = Set.of("package", "class");

	private Document document;
	/** the vertices, activity nodes and activities by id */
	private final Map<String, Element> named = new HashMap<String, Element>();

	@Override
	public void open(String path) throws IOException {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("The project " + path + " is not well formed: " + e.getMessage());
		}
		// a vertex, activity node or activity without id has its name as id; any other element a number
		NodeList all = document.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			String tag = e.getTagName();
			boolean byName = VERTICES.contains(tag) || NODES.contains(tag) || tag.equals("activity");
			if (!e.hasAttribute("id")) {
				e.setAttribute("id", byName && e.hasAttribute("name") ? e.getAttribute("name") : "_" + i);
			}
			if (byName) {
				named.put(e.getAttribute("id"), e);
			}
		}
	}

	@Override
	public IModel getProject() {
		return (IModel) node(IModel.class, document.getDocumentElement());
	}

	@Override
	public void close() {
		document = null;
		named.clear();
	}

	private Object node(Class<?> type, Element e) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> answer(proxy, m, args, e));
	}

	/** an array of the type, of the elements each as the type its tag names */
	private Object nodes(Class<?> type, List<Element> elements, Map<String, Class<?>> types) {
		Object array = Array.newInstance(type, elements.size());
		for (int i = 0; i < elements.size(); i++) {
			Array.set(array, i, node(types.get(elements.get(i).getTagName()), elements.get(i)));
		}
		return array;
	}

	private Object nodes(Class<?> type, List<Element> elements) {
		return nodes(type, elements, TYPES);
	}

	private Object answer(Object proxy, Method m, Object[] args, Element e) {
		Class<?> item = m.getReturnType().getComponentType();
		String name = m.getName();
		switch (name) {
		case "getId":
			return e.getAttribute("id");
		case "getName":
			return e.getAttribute("name");
		case "getComments":
			return nodes(item, children(e, Set.of("comment")));
		case "getBody":
			return e.getTextContent();
		case "getDiagrams":
			return nodes(item, children(e, DIAGRAMS.keySet()), DIAGRAMS);
		case "getOwnedElements":
			return nodes(item, children(e, OWNED));
		case "getAttributes":
			return nodes(item, children(e, Set.of("attribute")));
		case "getTypeExpression":
			return e.getAttribute("type");
		case "getInitialValue":
			return e.getAttribute("initialValue");
		case "getStateMachine":
			return node(IStateMachine.class, e);
		case "getActivity":
			return node(IActivity.class, e);
		case "getActivityNodes":
			return nodes(item, children(e, NODES));
		case "getFlows":
			return nodes(item, children(e, Set.of("flow")));
		case "isCallBehaviorAction":
			return e.hasAttribute("calls");
		case "getCallingActivity":
			return reference(e, "calls");
		case "getVertexes":
			return nodes(item, children(e, VERTICES));
		case "getTransitions":
			return nodes(item, descendants(e, "transition"));
		case "getEntry":
		case "getExit":
		case "getEvent":
		case "getGuard":
		case "getAction":
			return e.getAttribute(name.substring(3).toLowerCase());
		case "getDoActivity":
			return e.getAttribute("do");
		case "getRegionSize":
			return regions(e).size();
		case "getSubvertexes":
			return nodes(item, children(regions(e).get((Integer) args[0]), VERTICES));
		case "getInternalTransitions":
			return nodes(item, children(e, Set.of("internalTransition")));
		case "getSource":
		case "getTarget":
			if (e.getTagName().equals("internalTransition")) {
				Element state = (Element) e.getParentNode();
				return node(TYPES.get(state.getTagName()), state);
			}
			return reference(e, name.substring(3).toLowerCase());
		case "equals":
			return proxy == args[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		case "toString":
			return e.getTagName() + " " + e.getAttribute("id");
		default:
			// isInitialPseudostate, isChoicePseudostate, ..., isInitialNode, isDecisionMergeNode, ...: is the
			// kind "initial", "choice", ..., "initial", "decisionMerge", ...
			String suffix = name.endsWith("Pseudostate") ? "Pseudostate" : "Node";
			if (name.startsWith("is") && name.endsWith(suffix)) {
				String kind = name.substring(2, name.length() - suffix.length());
				return e.getAttribute("kind").equals(Character.toLowerCase(kind.charAt(0)) + kind.substring(1));
			}
			throw new UnsupportedOperationException(name + " is not in the stand-in");
		}
	}

	/** the vertex, activity node or activity the attribute of e names */
	private Object reference(Element e, String attribute) {
		Element r = named.get(e.getAttribute(attribute));
		if (r == null) {
			throw new IllegalArgumentException("The " + e.getTagName() + " " + e.getAttribute("id") + " names no " + attribute
					+ " in the project.");
		}
		return node(TYPES.get(r.getTagName()), r);
	}

	/** the regions of a state: its region children, else itself when it holds vertices */
	private List<Element> regions(Element state) {
		List<Element> regions = children(state, Set.of("region"));
		if (regions.isEmpty() && !children(state, VERTICES).isEmpty()) {
			regions.add(state);
		}
		return regions;
	}

	private static List<Element> children(Element e, Set<String> tags) {
		List<Element> list = new ArrayList<Element>();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element && tags.contains(((Element) c).getTagName())) {
				list.add((Element) c);
			}
		}
		return list;
	}

	/** the elements of the tag below e, in the order of the file */
	private static List<Element> descendants(Element e, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList all = e.getElementsByTagName(tag);
		for (int i = 0; i < all.getLength(); i++) {
			list.add((Element) all.item(i));
		}
		return list;
	}
}
