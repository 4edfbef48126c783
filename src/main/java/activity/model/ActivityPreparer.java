package activity.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import activity.model.Activity.Flow;
import activity.model.Activity.Kind;
import activity.model.Activity.Node;
import codegen.CodeGenException;

/**
 * Prepares an activity for structured code: walks the flows from the initial node to put the
 * nodes in flow order and to mark the flows that go back to a node still being walked (a loop
 * starts there); finds the node each loop is left to, and the node where the branches of each
 * decision and fork meet again.
 */
public class ActivityPreparer {

	private final List<Node> postOrder = new ArrayList<Node>();
	private final Set<Node> walking = new HashSet<Node>();
	/** the nodes of each loop, by the node it starts at */
	private final Map<Node, Set<Node>> loops = new HashMap<Node, Set<Node>>();

	public void prepare(Activity activity) throws CodeGenException {
		walk(activity.getInitial());
		for (int i = 0; i < postOrder.size(); i++) {
			// Reverse post-order. The initial node is added last, so it gets 0. With five nodes,
			// index 0 gets 4 and index 4 gets 0.
			postOrder.get(i).order = postOrder.size() - 1 - i;
		}
		for (Node n : postOrder) {
			// Loops are found before joins because findJoin limits its search to the innermost
			// loop.
			if (n.loopHeader) {
				findLoop(activity, n);
			}
		}
		for (Node n : postOrder) {
			if (n.getKind() == Kind.DECISION || n.getKind() == Kind.FORK) {
				n.join = findJoin(n);
			}
		}
	}

	private void walk(Node n) {
		// 0 only marks the node as visited during the walk. Without it, a node reached by two
		// flows would be walked twice. The real order is set after the walk.
		n.order = 0;
		walking.add(n);
		for (Flow f : n.getOutgoing()) {
			// The target is still on the walk stack, so this flow closes a loop.
			if (walking.contains(f.getTarget())) {
				f.back = true;
				f.getTarget().loopHeader = true;
			} else if (f.getTarget().order < 0) {
				walk(f.getTarget());
			}
		}
		walking.remove(n);
		postOrder.add(n);
	}

	/**
	 * The nodes of the loop at header: those that reach a flow back to it without passing it.
	 * The loop is left to the one node outside it that its flows reach, final nodes aside; a
	 * flow back to the start of an outer loop leaves it there.
	 */
	private void findLoop(Activity activity, Node header) throws CodeGenException {
		Set<Node> body = new LinkedHashSet<Node>();
		body.add(header);
		Deque<Node> todo = new ArrayDeque<Node>();
		for (Flow f : header.getIncoming()) {
			if (f.back) {
				todo.add(f.getSource());
			}
		}
		while (!todo.isEmpty()) {
			Node n = todo.poll();
			// Unreached nodes are left out. body.add fails for the header, so the search stops
			// there.
			if (n.order >= 0 && body.add(n)) {
				for (Flow f : n.getIncoming()) {
					todo.add(f.getSource());
				}
			}
		}
		loops.put(header, body);
		for (Node n : body) {
			for (Flow f : n.getOutgoing()) {
				Node t = f.getTarget();
				// Flows to final nodes end the function and are not a way out of the loop.
				if (t == header || body.contains(t) || t.getKind() == Kind.FINAL || t.getKind() == Kind.FLOW_FINAL) {
					continue;
				}
				if (header.loopExit != null && header.loopExit != t) {
					throw new CodeGenException("Activity " + activity.getName() + ": the loop at " + header + " is left to "
							+ header.loopExit + " and to " + t + ".");
				}
				header.loopExit = t;
			}
		}
	}

	/** the header of the smallest loop n lies in, or null */
	private Node innermostLoop(Node n) {
		Node inner = null;
		for (Map.Entry<Node, Set<Node>> loop : loops.entrySet()) {
			// The loop with the fewest nodes is the innermost one.
			if (loop.getValue().contains(n) && (inner == null || loop.getValue().size() < loops.get(inner).size())) {
				inner = loop.getKey();
			}
		}
		return inner;
	}

	/**
	 * The first node in flow order that every branch of n reaches, not going back and not going
	 * beyond the node the loop n lies in is left to; null if the branches do not meet.
	 */
	private Node findJoin(Node n) {
		Set<Node> loop = loops.get(innermostLoop(n));
		Set<Node> common = null;
		for (Flow f : n.getOutgoing()) {
			Set<Node> reached = new HashSet<Node>();
			// A back flow reaches nothing, so the common set becomes empty and the decision gets
			// no join.
			if (!f.back) {
				reach(f.getTarget(), loop, reached);
			}
			if (common == null) {
				common = reached;
			} else {
				common.retainAll(reached);
			}
		}
		Node join = null;
		for (Node c : common == null ? Set.<Node>of() : common) {
			// The lowest order is the first node reached in flow order.
			if (join == null || c.order < join.order) {
				join = c;
			}
		}
		return join;
	}

	private void reach(Node n, Set<Node> loop, Set<Node> reached) {
		// A node outside the loop is recorded but not followed, so the loop's exit can still be
		// the join.
		if (!reached.add(n) || (loop != null && !loop.contains(n))) {
			return;
		}
		for (Flow f : n.getOutgoing()) {
			if (!f.back) {
				reach(f.getTarget(), loop, reached);
			}
		}
	}
}
