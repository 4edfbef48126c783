package statediagram.parser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.model.EntryPoint;
import statediagram.model.ExitPoint;
import statediagram.model.Junction;
import statediagram.model.OrderedTransitions;
import statediagram.model.RootState;
import statediagram.model.State;
import statediagram.model.State.HistoryMode;
import statediagram.model.StateMachine2;
import statediagram.model.Transition;
import statediagram.model.Transition2;
import statediagram.model.Transitions;

/**
 * Base of the readers of UML tools' XMI exports. It finds the class the -t path names
 * ("Model:Package:Class"; without a path the first state machine of the file), reads the state
 * machine the class owns - regions, states, pseudostates, transitions with trigger, guard and
 * effect, entry/exit/do behaviours - the comments of the class and its states, and the class's
 * attributes and operations. It reads XMI 2.x as the tools write it; ArgoUmlModelReader reads the
 * XMI 1.x names into the same model through the building methods here, and AstahModelReader what
 * the tool's API gives.
 */
public abstract class XmiModelReader extends ModelReader {

	/** every element of the file that has an id, by id */
	private final Map<String, Element> elements = new HashMap<String, Element>();
	/** the states and pseudostates of the machine, by id */
	private final Map<String, State> vertices = new HashMap<String, State>();
	/** the history pseudostates, by id: the state whose history they keep */
	private final Map<String, State> histories = new HashMap<String, State>();
	/**
	 * These counters belong to the reader. Initial states are always numbered, and final states
	 * only when they have no name.
	 */
	private int initCounter = 0;
	private int finalCounter = 0;

	@Override
	public void parseElement(Element root) throws CodeGenException {
		// Every id must be indexed first, because ref and resolve look elements up by id.
		index(root);
		String path = CodegenConfig.getInstance().getModelClassPath();
		Element scope;
		Element machine;
		if (path == null || path.isBlank()) {
			// This takes the nearest machine, breadth first. Its parent element is taken as the
			// class whose features and comments are read.
			machine = find(root, true, e -> isStateMachine(e));
			if (machine == null) {
				throw new CodeGenException("The model file holds no state machine.");
			}
			scope = machine.getParentElement();
		} else {
			scope = findElement(root, path);
			// The class element itself is tested first, so the path may name the machine too.
			machine = find(scope, true, e -> isStateMachine(e));
			if (machine == null) {
				throw new CodeGenException("The class '" + path + "' holds no state machine.");
			}
		}
		// The machine is read before finish, which needs the vertices to connect transitions and
		// place notes.
		readMachine(machine);
		readFeatures(scope);
		finish(root, scope, machine);
	}

	/**
	 * The element a -t path "Model:Package:Class" names: each part is the name of an element
	 * below the one before; the first may be the root itself.
	 */
	public static Element findElement(Element root, String path) throws CodeGenException {
		Element found = root;
		boolean self = true;
		for (String part : path.split(":")) {
			String name = part.strip();
			// Elements with an idref only refer to others, so they are skipped to reach the
			// definition. Only the first part may match root itself; later parts are searched
			// anywhere below, breadth first.
			found = find(found, self, e -> name.equals(e.getAttributeValue("name")) && xmi(e, "idref") == null);
			if (found == null) {
				throw new CodeGenException("The path '" + path + "' names no class in the model file: no element '" + name + "' found.");
			}
			self = false;
		}
		return found;
	}

	/**
	 * The first element, nearest first, below from (or from itself) that matches.
	 */
	protected static Element find(Element from, boolean self, Predicate<Element> matches) {
		// Breadth first means the shallowest match wins; among matches at the same depth, the
		// first in document order wins.
		ArrayDeque<Element> queue = new ArrayDeque<Element>();
		if (self) {
			queue.add(from);
		} else {
			queue.addAll(from.getChildren());
		}
		while (!queue.isEmpty()) {
			Element e = queue.poll();
			if (matches.test(e)) {
				return e;
			}
			queue.addAll(e.getChildren());
		}
		return null;
	}

	/**
	 * An XMI attribute of e: "xmi:name" in XMI 2.x (any XMI namespace), "xmi.name" in XMI 1.x.
	 */
	protected static String xmi(Element e, String name) {
		for (Attribute a : e.getAttributes()) {
			// Only the namespace URI is tested, so any XMI namespace prefix works. The plain
			// "xmi.name" attribute covers XMI 1.x.
			if (a.getName().equals(name) && a.getNamespaceURI().contains("XMI")) {
				return a.getValue();
			}
		}
		return e.getAttributeValue("xmi." + name);
	}

	/**
	 * The UML type of e without its prefix ("State" for xmi:type="uml:State"); an element without
	 * xmi:type, as in XMI 1.x, is of the type its name tells.
	 */
	protected static String type(Element e) {
		String type = xmi(e, "type");
		// A type without ':' is kept whole, because indexOf gives -1 and the substring starts at
		// 0.
		return type == null ? e.getName() : type.substring(type.indexOf(':') + 1);
	}

	private static boolean isStateMachine(Element e) {
		// A referring element with an idref is not a machine definition.
		return type(e).equals("StateMachine") && xmi(e, "idref") == null;
	}

	protected void index(Element e) {
		String id = xmi(e, "id");
		if (id != null) {
			elements.put(id, e);
		}
		for (Element c : e.getChildren()) {
			index(c);
		}
	}

	/** the element e refers to by its idref, or e itself */
	protected Element resolve(Element e) {
		String idref = xmi(e, "idref");
		// An idref that names no indexed element leaves e itself.
		return idref != null && elements.containsKey(idref) ? elements.get(idref) : e;
	}

	/**
	 * The element e refers to under name: by an attribute holding its id (the first of several),
	 * or by a child that is the element or refers to it.
	 */
	protected Element ref(Element e, String name) {
		String id = e.getAttributeValue(name);
		if (id != null && !id.isBlank()) {
			// Of "a b" the first id, "a", is used. An id that is not indexed gives null.
			return elements.get(id.strip().split("\\s+")[0]);
		}
		Element c = child(e, name);
		return c == null ? null : resolve(c);
	}

	/**
	 * The text a behaviour, constraint or expression holds: the first body (attribute or child)
	 * or value in it or below it, else its name; null for none.
	 */
	protected String text(Element e) {
		if (e == null) {
			return null;
		}
		e = resolve(e);
		String text = body(e);
		return text != null ? text : e.getAttributeValue("name");
	}

	/**
	 * The search order is the body attribute, then a body child, then value, then the children
	 * depth first; the first found wins.
	 */
	private String body(Element e) {
		String text = e.getAttributeValue("body");
		if (text == null && child(e, "body") != null) {
			text = child(e, "body").getText();
		}
		if (text == null) {
			text = e.getAttributeValue("value");
		}
		for (Iterator<Element> it = e.getChildren().iterator(); text == null && it.hasNext();) {
			text = body(it.next());
		}
		return text;
	}

	/**
	 * The name of the event a trigger waits for: the name of the signal or operation of its event,
	 * else the event's name, else the trigger's.
	 */
	protected String eventName(Element trigger) {
		trigger = resolve(trigger);
		Element event = ref(trigger, "event");
		if (event != null) {
			// A signal wins over an operation.
			Element cause = ref(event, "signal") != null ? ref(event, "signal") : ref(event, "operation");
			if (cause != null && cause.getAttributeValue("name") != null) {
				return cause.getAttributeValue("name");
			}
			if (event.getAttributeValue("name") != null) {
				return event.getAttributeValue("name");
			}
		}
		return trigger.getAttributeValue("name");
	}

	/**
	 * The name of the type of a typed element: the name of the element its type refers to, else
	 * the part after '#' of the type's href (a type of a library), else the reference itself (a
	 * type the file does not define).
	 */
	protected String typeName(Element typed) {
		Element type = ref(typed, "type");
		if (type != null && type.getAttributeValue("name") != null) {
			return type.getAttributeValue("name");
		}
		Element c = child(typed, "type");
		String href = c == null ? null : c.getAttributeValue("href");
		if (href != null) {
			// "lib.xmi#Integer" gives "Integer". An href without '#' is returned whole.
			return href.substring(href.indexOf('#') + 1);
		}
		// A type child without href gives its raw idref. Without a child, the raw type attribute
		// is returned.
		return c == null ? typed.getAttributeValue("type") : xmi(c, "idref");
	}

	/**
	 * Reads the regions of the state machine and its entry and exit points.
	 */
	protected void readMachine(Element machine) throws CodeGenException {
		for (Element p : children(machine, "connectionPoint")) {
			readVertex(p, null, null, diagram);
		}
		for (Element region : children(machine, "region")) {
			readRegion(region, null, null, diagram);
		}
	}

	/**
	 * Reads the vertices and transitions of a region below parent (null: the top of machine);
	 * owner is the state the region belongs to.
	 */
	private void readRegion(Element region, State parent, RootState owner, StateMachine2 machine) throws CodeGenException {
		for (Element v : children(region, "subvertex")) {
			readVertex(v, parent, owner, machine);
		}
		for (Element t : children(region, "transition")) {
			Element trigger = child(t, "trigger");
			// An internal kind makes the transition inner. The ids stay XMI ids until
			// connectTransitions replaces them.
			addTransition(xmi(t, "id"), xmi(ref(t, "source"), "id"), xmi(ref(t, "target"), "id"),
					trigger == null ? null : eventName(trigger), text(ref(t, "guard")), text(child(t, "effect")),
					"internal".equals(t.getAttributeValue("kind")));
		}
	}

	/**
	 * Reads a state with its behaviours, entry and exit points and regions: one region holds its
	 * sub states, several are orthogonal regions; or a final state or pseudostate.
	 */
	private void readVertex(Element v, State parent, RootState owner, StateMachine2 machine) throws CodeGenException {
		// a connection point is a pseudostate; tools may leave out the type that says so
		String type = type(v);
		// A pseudostate without a kind attribute is read as initial.
		String kind = type.equals("Pseudostate") || type.equals("connectionPoint") ? v.getAttributeValue("kind", "initial")
				: type.equals("FinalState") ? "final" : "state";
		State s = addVertex(kind, xmi(v, "id"), v.getAttributeValue("name"), parent, owner, machine);
		// Pseudostates and final states have no behaviours or regions. A history pseudostate
		// returns null, so this also guards the cast.
		if (!kind.equals("state")) {
			return;
		}
		RootState state = (RootState) s;
		readBehaviours(v, state);
		for (Element p : children(v, "connectionPoint")) {
			readVertex(p, state, state, machine);
		}
		List<Element> regions = children(v, "region");
		for (Element region : regions) {
			// One region nests its vertices directly in the state. Each of several regions gets a
			// machine of its own, and its vertices go to that machine's root.
			if (regions.size() == 1) {
				readRegion(region, state, state, machine);
			} else {
				readRegion(region, null, state, addRegion(state, region.getAttributeValue("name")));
			}
		}
	}

	/**
	 * Reads the attributes and operations of the class.
	 */
	protected void readFeatures(Element cls) {
		for (Element a : children(cls, "ownedAttribute")) {
			addAttribute(a.getAttributeValue("name"), typeName(a), text(child(a, "defaultValue")));
		}
		for (Element o : children(cls, "ownedOperation")) {
			String returnType = null;
			List<InstanceVariable> parameters = new ArrayList<InstanceVariable>();
			for (Element p : children(o, "ownedParameter")) {
				// The return parameter gives the return type, and the rest become parameters with
				// no initial value.
				if ("return".equals(p.getAttributeValue("direction"))) {
					returnType = typeName(p);
				} else {
					parameters.add(variable(p.getAttributeValue("name"), typeName(p), null));
				}
			}
			Element method = ref(o, "method");
			addOperation(returnType, o.getAttributeValue("name"), parameters, method == null ? null : text(method));
		}
	}

	/** the name of the comment elements */
	protected String commentName() {
		// Subclasses may override this where comments carry another element name.
		return "ownedComment";
	}

	/**
	 * Adds a state ("state"), a final state ("final") or a pseudostate of a UML kind below
	 * parent (null: the top of machine); a history pseudostate marks owner instead. Like the
	 * other readers, the model knows a state by its name; one without a name by its id.
	 */
	protected State addVertex(String kind, String id, String name, State parent, RootState owner, StateMachine2 machine)
			throws CodeGenException {
		// A name is used as given. Otherwise a final state gets Final<n> and anything else its XMI
		// id; an initial state is always renamed below.
		String n = name != null ? name : kind.equals("final") ? "Final" + finalCounter++ : id;
		State s;
		if (kind.equals("state")) {
			s = new RootState(n, n, false);
		} else if (kind.equals("final")) {
			RootState f = new RootState(n, n, false);
			f.markTerminal();
			s = f;
		} else if (kind.equals("initial")) {
			// tools give every initial pseudostate the same name, if any
			n = "Init" + initCounter++;
			s = new RootState(n, n, true);
		} else if (kind.equals("choice")) {
			OrderedTransitions choice = new OrderedTransitions();
			machine.getChoices().add(choice);
			s = choice;
		} else if (kind.equals("junction")) {
			Transitions junction = new Transitions();
			machine.getJunctions().add(junction);
			s = junction;
		} else if (kind.equals("entryPoint")) {
			EntryPoint point = new EntryPoint();
			point.setPointName(n);
			machine.getEntryPoints().add(point);
			s = point;
		} else if (kind.equals("exitPoint")) {
			ExitPoint point = new ExitPoint();
			point.setPointName(n);
			machine.getExitPoints().add(point);
			s = point;
		} else if (kind.equals("shallowHistory") || kind.equals("deepHistory")) {
			if (owner == null) {
				throw new CodeGenException("The history pseudostate " + id + " must lie in a composite state.");
			}
			// A history pseudostate only marks its owner and is not a vertex. Transitions into it
			// are redirected through histories.
			owner.setHistoryMode(kind.equals("deepHistory") ? HistoryMode.DEEP : HistoryMode.FLAT);
			histories.put(id, owner);
			return null;
		} else {
			throw new CodeGenException("Pseudostates of kind " + kind + " are not supported (" + id + ").");
		}
		// Junctions are known by their name as id and stay out of the state tree. Every other
		// vertex becomes a child of parent, or of the machine's root state.
		if (s instanceof Junction) {
			s.setId(n);
			s.setName(n);
		} else {
			(parent == null ? machine.getRootState() : parent).addChild(s);
			machine.addState(s);
		}
		// Vertices are keyed by XMI id, while the model ids are the names.
		vertices.put(id, s);
		return s;
	}

	/**
	 * Adds an orthogonal region to owner and returns the machine that holds its states.
	 */
	protected StateMachine2 addRegion(RootState owner, String name) {
		Transition region = new Transition(owner, null);
		// An unnamed third region of "On" becomes "OnRegion3" when two regions are already added.
		region.setName(name == null || name.isBlank() ? owner.getName() + "Region" + (owner.getRegions().size() + 1) : name);
		owner.addRegion(region);
		return region.getHierarchy();
	}

	/**
	 * Sets the entry, exit and do behaviours of s from the children of v named "entry", "exit"
	 * and "doActivity" (in XMI 1.x with a prefix, "State.entry").
	 */
	protected void readBehaviours(Element v, State s) {
		for (Element b : v.getChildren()) {
			// "State.entry" gives "entry", and a name without '.' is kept whole. A later child of
			// the same kind overwrites the earlier one.
			String kind = b.getName().substring(b.getName().indexOf('.') + 1);
			if (kind.equals("entry")) {
				s.setEntryAction(text(b));
			} else if (kind.equals("exit")) {
				s.setExitAction(text(b));
			} else if (kind.equals("doActivity")) {
				s.setDoAction(text(b));
			}
		}
	}

	protected void addTransition(String id, String source, String target, String event, String guard, String effect,
			boolean inner) {
		Transition2 t = new Transition2(id);
		t.setSourceId(source);
		t.setTargetId(target);
		// A null or blank event, guard or effect stays unset.
		if (event != null && !event.isBlank()) {
			t.setEvent(event.strip());
		}
		if (guard != null && !guard.isBlank()) {
			t.setGuard(guard.strip());
		}
		if (effect != null && !effect.isBlank()) {
			t.setAction(effect.strip());
		}
		t.setInner(inner);
		transitions.add(t);
	}

	/**
	 * Adds an attribute of the class to the instance data; without a default value it starts at 0.
	 */
	protected void addAttribute(String name, String type, String initValue) {
		// Each attribute is recorded both in this reader and in the shared configuration.
		InstanceVariable v = variable(name, type, initValue == null || initValue.isBlank() ? "0" : initValue);
		variables.add(v);
		CodegenConfig.getInstance().getInstanceAttributes().add(v);
	}

	protected void addOperation(String returnType, String name, List<InstanceVariable> parameters, String body) {
		// A missing return type becomes "void", and a missing body becomes "".
		UserFunction f = new UserFunction(returnType == null ? "void" : umlType(returnType), name, body == null ? "" : body);
		f.getParameters().addAll(parameters);
		CodegenConfig.getInstance().userFunctions.add(f);
	}

	protected InstanceVariable variable(String name, String type, String initValue) {
		InstanceVariable v = new InstanceVariable();
		v.name = name;
		v.type = umlType(type);
		v.initValue = initValue;
		return v;
	}

	/**
	 * The target type of a UML type, after the UMLInt, UMLFloat, ... settings; other types stay.
	 */
	private static String umlType(String type) {
		CodegenConfig cfg = CodegenConfig.getInstance();
		// A null type gives "null", which falls to default and returns null. Matching ignores
		// case, so "Integer" maps like "int".
		switch (String.valueOf(type).toLowerCase()) {
		case "int", "integer":
			return cfg.getUmlInt();
		case "float":
			return cfg.getUmlFloat();
		case "real", "double":
			return cfg.getUmlDouble();
		case "short":
			return cfg.getUmlShort();
		case "long":
			return cfg.getUmlLong();
		case "string":
			return cfg.getUmlString();
		default:
			return type;
		}
	}

	/**
	 * The transitions get the states' model ids; those into a history
	 * pseudostate enter its state, whose history mode resumes the last sub state (the default
	 * transition leaving it is dropped); choices, junctions, entry and exit points get their
	 * transitions.
	 */
	protected void connectTransitions() throws CodeGenException {
		// An iterator is used so that history defaults can be removed while looping.
		for (Iterator<Transition2> it = transitions.iterator(); it.hasNext();) {
			Transition2 t = it.next();
			State source = vertices.get(t.getSourceId());
			State target = histories.containsKey(t.getTargetId()) ? histories.get(t.getTargetId()) : vertices.get(t.getTargetId());
			// The default transition leaving a history pseudostate is dropped. The check comes
			// before the null test because history ids are never in vertices.
			if (histories.containsKey(t.getSourceId())) {
				it.remove();
				continue;
			}
			if (source == null || target == null) {
				throw new CodeGenException("The transition " + t.getId() + " does not connect two vertices of the state machine.");
			}
			// From here on, transitions refer to model ids, that is, state names.
			t.setSourceId(source.getId());
			t.setTargetId(target.getId());
			if (source instanceof Junction) {
				((Junction) source).addOutgoing(t.getId());
			}
			if (target instanceof Junction) {
				((Junction) target).addIncoming(t.getId());
			}
		}
	}

	/**
	 * Ends the reading: the transitions are connected; the comments of the class, of its machine
	 * and of the states become notes, and their directives are read.
	 */
	private void finish(Element root, Element scope, Element machine) throws CodeGenException {
		connectTransitions();
		// Comments are kept if they annotate a vertex, the class or the machine. A null id is
		// removed so that it never matches.
		Set<String> owners = new HashSet<String>(vertices.keySet());
		owners.add(xmi(scope, "id"));
		owners.add(xmi(machine, "id"));
		owners.remove(null);
		for (Element c : root.getDescendants(new ElementFilter(commentName()))) {
			// An idref comment is only a reference to one defined elsewhere, so it is skipped to
			// avoid reading it twice.
			if (xmi(c, "idref") != null) {
				continue;
			}
			List<String> annotated = new ArrayList<String>();
			if (c.getAttributeValue("annotatedElement") != null) {
				annotated.addAll(List.of(c.getAttributeValue("annotatedElement").strip().split("\\s+")));
			}
			// XMI 2.x refers by an idref of the annotatedElement child, XMI 1.x by one of its child
			for (Element a : c.getChildren()) {
				if (a.getName().endsWith("annotatedElement")) {
					// An annotatedElement child without children holds the idref itself (XMI 2.x);
					// otherwise its children each hold one (XMI 1.x).
					for (Element e : a.getChildren().isEmpty() ? List.of(a) : a.getChildren()) {
						annotated.add(xmi(e, "idref"));
					}
				}
			}
			if (annotated.isEmpty()) {
				// a comment that names nothing is about the element that owns it
				annotated.add(xmi(c.getParentElement(), "id"));
			}
			boolean inScope = false;
			// A comment anywhere inside the class is kept, even if it annotates nothing read.
			for (Element p = c; p != null; p = p.getParentElement()) {
				inScope |= p == scope;
			}
			String note = text(c);
			if (note == null || (!inScope && annotated.stream().noneMatch(owners::contains))) {
				continue;
			}
			for (String id : annotated) {
				if (vertices.containsKey(id)) {
					vertices.get(id).appendNotes(note);
				}
			}
			// Every kept comment is read for directives. For action and postAction the last one
			// wins, and a "header:" anywhere sets the header.
			applyNote(note);
		}
	}
}
