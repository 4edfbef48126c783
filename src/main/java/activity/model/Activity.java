package activity.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import codegen.CodeGenException;

/**
 * An activity of the model: its nodes and the control flows between them. A reader builds it
 * with addNode and addFlow (in any order; flows name their nodes by id) and setHeader;
 * initialize joins the flows to their nodes, ActivityPreparer puts the nodes in flow order and
 * finds the loops and where the branches of decisions and forks meet, finish checks that the
 * result can be written as structured code.
 */
public class Activity {

	/** the kinds of nodes an activity holds */
	public enum Kind {
		INITIAL, FINAL, FLOW_FINAL, ACTION, CALL, DECISION, MERGE, FORK, JOIN
	}

	/**
	 * A node: an action with its code, a call of the behaviour its text names, or a control
	 * node. ActivityPreparer sets its place in flow order, whether a loop starts at it and where
	 * that loop is left, and for a decision or fork the node where its branches meet.
	 */
	public static class Node {
		private final String id;
		private final Kind kind;
		private final String name;
		private final String text;
		private final List<Flow> outgoing = new ArrayList<Flow>();
		private final List<Flow> incoming = new ArrayList<Flow>();
		/**
		 * -1 until ActivityPreparer places the node. Nodes the initial node never reaches keep it,
		 * and the header leaves out their calls.
		 */
		int order = -1;
		boolean loopHeader = false;
		Node loopExit = null;
		Node join = null;

		Node(String id, Kind kind, String name, String text) {
			this.id = id;
			this.kind = kind;
			this.name = name;
			this.text = text;
		}

		public Kind getKind() {
			return kind;
		}

		/** the code of an action, the name of the behaviour a call calls */
		public String getText() {
			return text;
		}

		/** the flows leaving the node; for a decision the else flow comes last after finish */
		public List<Flow> getOutgoing() {
			return outgoing;
		}

		List<Flow> getIncoming() {
			return incoming;
		}

		/** the place in flow order: every node comes after the nodes it is reached from, loops aside; -1 if unreached */
		public int getOrder() {
			return order;
		}

		/** whether a flow goes back to this node, so a loop starts here */
		public boolean isLoopHeader() {
			return loopHeader;
		}

		/** the node the loop starting here leaves to; null if it is left only at final nodes */
		public Node getLoopExit() {
			return loopExit;
		}

		/** the node where the branches of this decision or fork meet; null if they do not */
		public Node getJoin() {
			return join;
		}

		@Override
		public String toString() {
			return name == null || name.isBlank() ? id : name;
		}
	}

	/**
	 * A control flow; a guard "else" or none marks the else flow of a decision.
	 */
	public static class Flow {
		private final String sourceId;
		private final String targetId;
		private final String guard;
		private Node source;
		private Node target;
		boolean back = false;

		Flow(String sourceId, String targetId, String guard) {
			this.sourceId = sourceId;
			this.targetId = targetId;
			// The guard is stripped here, so " else " and "" written with spaces both mark the
			// else flow.
			this.guard = guard == null ? null : guard.strip();
		}

		public Node getSource() {
			return source;
		}

		public Node getTarget() {
			return target;
		}

		public String getGuard() {
			return guard;
		}

		public boolean isElse() {
			// A missing guard, an empty one or "else" in any case all make this the else flow, so
			// a decision may hold only one of them.
			return guard == null || guard.isEmpty() || guard.equalsIgnoreCase("else");
		}

		/** whether the flow goes back to the start of a loop */
		public boolean isBack() {
			return back;
		}
	}

	private final String name;
	private String header = null;
	private final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
	private final List<Flow> flows = new ArrayList<Flow>();
	private Node initial = null;

	public Activity(String name) {
		this.name = name;
	}

	/**
	 * Adds a node; text is the code of an action or the name of the behaviour a call calls.
	 */
	public Node addNode(String id, Kind kind, String name, String text) {
		Node n = new Node(id, kind, name, text);
		// A second node with the same id replaces the first in the map but keeps its place in the
		// order. Flows naming that id then join to the later node.
		nodes.put(id, n);
		return n;
	}

	/**
	 * Adds a control flow between the nodes of the ids; the guard may be null.
	 */
	public void addFlow(String sourceId, String targetId, String guard) {
		flows.add(new Flow(sourceId, targetId, guard));
	}

	/** code the generated source starts with, from a "header:" note of the activity */
	public void setHeader(String header) {
		this.header = header;
	}

	public String getHeader() {
		return header;
	}

	public String getName() {
		return name;
	}

	/** the activity is its own machine: the generated files are named after it */
	public Activity getMachine() {
		// The generated files take their names from the activity itself.
		return this;
	}

	public Node getInitial() {
		return initial;
	}

	/** the nodes in the order they were added; in flow order see Node.getOrder */
	public Iterable<Node> getNodes() {
		return nodes.values();
	}

	/**
	 * Joins each flow to its nodes and finds the initial node, of which there must be one.
	 */
	public void initialize() throws CodeGenException {
		// Each call adds the flows to the nodes' lists again, so it runs once per activity, before
		// ActivityPreparer.
		for (Flow f : flows) {
			f.source = nodes.get(f.sourceId);
			f.target = nodes.get(f.targetId);
			// A flow to a node of a kind the reader skipped, or to an unknown id, fails here.
			if (f.source == null || f.target == null) {
				throw new CodeGenException("Activity " + name + ": the flow from " + f.sourceId + " to " + f.targetId
						+ " does not connect two nodes of the activity.");
			}
			f.source.outgoing.add(f);
			f.target.incoming.add(f);
		}
		for (Node n : nodes.values()) {
			if (n.kind == Kind.INITIAL) {
				if (initial != null) {
					throw new CodeGenException("Activity " + name + " has more than one initial node.");
				}
				initial = n;
			}
		}
		if (initial == null) {
			throw new CodeGenException("Activity " + name + " has no initial node.");
		}
	}

	/**
	 * Checks the prepared activity: only decisions and forks branch, a decision has at most one
	 * else flow, which goes last.
	 */
	public void finish() throws CodeGenException {
		for (Node n : nodes.values()) {
			if (n.kind == Kind.DECISION) {
				// toList gives a separate list, so the removal below does not change it.
				List<Flow> elses = n.outgoing.stream().filter(Flow::isElse).toList();
				if (elses.size() > 1) {
					throw new CodeGenException("Activity " + name + ": decision " + n + " has more than one flow without guard.");
				}
				// Removing and adding again moves the else flow to the end and keeps the order of
				// the guarded flows. The generator writes it as the closing else.
				n.outgoing.removeAll(elses);
				n.outgoing.addAll(elses);
			} else if (n.kind != Kind.FORK && n.outgoing.size() > 1) {
				throw new CodeGenException("Activity " + name + ": node " + n + " has more than one outgoing flow.");
			}
		}
	}
}
