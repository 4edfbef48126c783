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

import com.change_vision.jude.api.inf.model.IAttribute;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.IComment;
import com.change_vision.jude.api.inf.model.IFinalState;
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
	private static final Map<String, Class<?>> TYPES = Map.of("model", IModel.class, "package", IPackage.class, "class",
			IClass.class, "attribute", IAttribute.class, "comment", IComment.class, "state", IState.class, "finalstate",
			IFinalState.class, "pseudostate", IPseudostate.class, "transition", ITransition.class, "internalTransition",
			ITransition.class);
	/** the diagram type of each tag that stands for a diagram and the behaviour it shows */
	private static final Map<String, Class<?>> DIAGRAMS = Map.of("statemachine", IStateMachineDiagram.class);
	private static final Set<String> VERTICES = Set.of("state", "finalstate", "pseudostate");
	private static final Set<String> OWNED = Set.of("package", "class");

	private Document document;
	/** the vertices by id */
	private final Map<String, Element> vertices = new HashMap<String, Element>();

	@Override
	public void open(String path) throws IOException {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("The project " + path + " is not well formed: " + e.getMessage());
		}
		// an element without id has its name as id if it is a vertex, else a number
		NodeList all = document.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			boolean vertex = VERTICES.contains(e.getTagName());
			if (!e.hasAttribute("id")) {
				e.setAttribute("id", vertex && e.hasAttribute("name") ? e.getAttribute("name") : "_" + i);
			}
			if (vertex) {
				vertices.put(e.getAttribute("id"), e);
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
		vertices.clear();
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
			Element v = e.getTagName().equals("internalTransition") ? (Element) e.getParentNode()
					: vertices.get(e.getAttribute(name.substring(3).toLowerCase()));
			if (v == null) {
				throw new IllegalArgumentException("The " + e.getTagName() + " " + e.getAttribute("id") + " has no "
						+ name.substring(3).toLowerCase() + " in the project.");
			}
			return node(TYPES.get(v.getTagName()), v);
		case "equals":
			return proxy == args[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		case "toString":
			return e.getTagName() + " " + e.getAttribute("id");
		default:
			// isInitialPseudostate, isChoicePseudostate, ...: is the kind "initial", "choice", ...
			if (name.startsWith("is") && name.endsWith("Pseudostate")) {
				String kind = name.substring(2, name.length() - "Pseudostate".length());
				return e.getAttribute("kind").equals(Character.toLowerCase(kind.charAt(0)) + kind.substring(1));
			}
			throw new UnsupportedOperationException(name + " is not in the stand-in");
		}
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
