package activity.reader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.filter.ElementFilter;
import org.jdom2.input.SAXBuilder;

import activity.model.Activity;
import activity.model.Activity.Kind;
import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.parser.XmiModelReader;

/**
 * Base of the readers of activity diagrams; it reads a UML tool's XMI export. Every activity
 * with nodes below the element the -t path names (without a path, in the whole file) becomes an
 * Activity: its initial, final, flow final, decision, merge, fork and join nodes, its actions
 * with their code (the body, else the name), its call behaviour actions calling the behaviour
 * they name, its control flows with their guards, and the header code of a "header:" comment it
 * owns. A reader of a tool that does not write XMI overrides load and fills the activities
 * through the building methods of Activity.
 */
public class ActivityReader {

	/**
	 * Types not listed here become actions if they end in "Action". All others are skipped.
	 */
	private static final Map<String, Kind> KINDS = Map.of("InitialNode", Kind.INITIAL, "ActivityFinalNode", Kind.FINAL,
			"FlowFinalNode", Kind.FLOW_FINAL, "CallBehaviorAction", Kind.CALL, "DecisionNode", Kind.DECISION, "MergeNode",
			Kind.MERGE, "ForkNode", Kind.FORK, "JoinNode", Kind.JOIN);

	/** the activities read, in the order of the model file */
	protected final List<Activity> activities = new ArrayList<Activity>();

	public void load(String filename) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		// the parser loads no external files the model names
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Element root;
		try {
			root = builder.build(filename).getRootElement();
		} catch (JDOMException | IOException e) {
			// The parser's own message is not passed on.
			throw new CodeGenException("The model file " + filename + " could not be found or is not well formed.");
		}
		new Xmi().parseElement(root);
	}

	public List<Activity> getActivities() {
		return activities;
	}

	/**
	 * The name of an activity element of the model, for its function and its callers.
	 */
	protected String activityName(Element activity) {
		return activity.getAttributeValue("name");
	}

	/**
	 * The XMI reading of the state machine readers, applied to activities.
	 */
	private class Xmi extends XmiModelReader {

		@Override
		public void parseElement(Element root) throws CodeGenException {
			index(root);
			String path = CodegenConfig.getInstance().getModelClassPath();
			Element scope = path == null || path.isBlank() ? root : findElement(root, path);
			// The scope itself is included, so a path that names an activity finds it.
			List<Element> found = new ArrayList<Element>(List.of(scope));
			scope.getDescendants(new ElementFilter()).forEach(found::add);
			for (Element a : found) {
				// Elements with an idref only refer to an activity. Activities without nodes
				// produce nothing.
				if (type(a).equals("Activity") && xmi(a, "idref") == null && !nodes(a).isEmpty()) {
					activities.add(read(a));
				}
			}
			if (activities.isEmpty()) {
				throw new CodeGenException("The model file holds no activity" + (path == null ? "." : " below '" + path + "'."));
			}
		}

		private List<Element> nodes(Element activity) {
			List<Element> nodes = children(activity, "node");
			nodes.addAll(children(activity, "ownedNode"));
			return nodes;
		}

		private Activity read(Element a) {
			Activity activity = new Activity(activityName(a));
			for (Element c : children(a, commentName())) {
				String note = text(c);
				// The text after "header:" is kept as is; the generator strips it.
				if (note != null && note.strip().startsWith("header:")) {
					activity.setHeader(note.strip().substring("header:".length()));
				}
			}
			for (Element n : nodes(a)) {
				n = resolve(n);
				String type = type(n);
				Kind kind = KINDS.containsKey(type) ? KINDS.get(type) : type.endsWith("Action") ? Kind.ACTION : null;
				if (kind == null) {
					continue;
				}
				Element behavior = ref(n, "behavior");
				String text = kind == Kind.ACTION ? text(n)
						: kind == Kind.CALL ? (behavior == null ? n.getAttributeValue("name") : activityName(behavior)) : null;
				activity.addNode(xmi(n, "id"), kind, n.getAttributeValue("name"), text);
			}
			for (Element e : children(a, "edge")) {
				e = resolve(e);
				// Only control flows are read.
				if (type(e).equals("ControlFlow")) {
					// A missing source or target gives a null id, and initialize rejects that
					// flow.
					activity.addFlow(id(ref(e, "source")), id(ref(e, "target")), text(ref(e, "guard")));
				}
			}
			return activity;
		}

		private String id(Element e) {
			return e == null ? null : xmi(e, "id");
		}
	}
}
