/*
 * Turns the transitions of a state machine into DOT edge statements. writeTransitions walks the
 * list, skips disabled transitions and resolves source and target states. appendEdge then picks
 * one of four writers, depending on whether each end is composite. Composite states are reached
 * through a structDefault node or their default substate, and lhead and ltail clip the edge at the
 * cluster border. When hasReverseTransition holds, the edge is split at a point node named hidden
 * plus a counter that all edge writers here share. Transitions that are also in the subset get
 * blue attributes while the shared style highlights active states.
 */
package statediagram.dot;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import codegen.CodegenConfig;
import statediagram.model.OrderedTransitions;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition2;

/**
 * Writes transitions to DOT. In the model transitions are stored
 * outside of states as separate model objects.
 *
 */
public class DotTransitionWriter extends DotBase {

	/**
	 * Numbers the hidden point nodes. It is only incremented and never reset, so node names stay
	 * unique across every edge and every later call on the same instance, which DotDrawer keeps
	 * for its whole lifetime.
	 */
	private int hiddenCounter = 0;
    private final boolean enabled = true;
    /**
     * Shared with the drawer, so the mode set there decides highlighting here; it also supplies
     * the font attributes and the truncate, escapeLabel, labelAttributes and oppositePort helpers
     * used below.
     */
    private final DotStyle style;

    public DotTransitionWriter(final DotStyle style) {
        this.style = style;
    }


    /**
     * Returns true when init's id equals, by compareTo, the id of some state in the list that the
     * hierarchy's collectPath fills, starting at nextState's parent. A null nextState, or either
     * state being OrderedTransitions, gives false without any lookup. Callers pass the composite
     * end as init.
     */
    boolean hasReverseTransition(final State init, final State nextState,
            final StateMachine m1) {

        if (nextState == null) {
            return false;
        }
        if ((init instanceof OrderedTransitions) || (nextState instanceof OrderedTransitions)) {
            return false;
        }

        final List<State> path = new ArrayList<>();
        m1.getHierarchy().collectPath(nextState.getParent(), path);
        final Iterator<State> it = path.iterator();
        while (it.hasNext()) {
                final State pathState = it.next();
                // Ids are compared rather than object identity, so a different State instance with
                // the same id also matches.
                if (pathState.getId().compareTo(init.getId()) == 0) {
                    return true;
                }
        }
        return false;

    }

    /**
     *  Creates code part for transition labels in graphic
     *  Transitions are event [guard] / action
     *
     * @param temp  transitions
     * @return      label of transition
     */
    private String transitionLabel(final Transition2 temp) {
        String label = "";
        String n = "";
        // If requested the event-guard-action triple should be separated in lines
        // => generate these newlines for the transition
        if (CodegenConfig.getInstance().isSplitEventGuardActionInSeparateLines()) {
            // n only separates the event from the guard; the event+action and guard+action
            // branches break before the action regardless of this setting.
            n = "\n";
        }

        // With event e, guard g and action x and splitting off, this yields "e[g]/ \nx\n"; with
        // splitting on it yields "e\n[g]/ \nx\n". The action always starts a new line, and only
        // this branch ends with a trailing newline.
        if (temp.hasEvent() && (temp.hasGuard() && temp.hasAction())) {
            // event + guard + action
            final String guard = "[" + temp.getGuard() + "]";
            label = temp.getEvent() + n + guard + "/ \n" + temp.getAction() + "\n";
        } else if (temp.hasEvent() && (temp.hasGuard() && (temp.hasAction() == false))) {
            // event + guard
            final String guard = "[" + temp.getGuard() + "]";
            label = temp.getEvent() + n + guard;
        } else if (temp.hasEvent() && (temp.hasGuard() == false) && temp.hasAction()) {
            // event + action
            label = temp.getEvent() + "/ \n" + temp.getAction();
        } else if (temp.hasEvent() && (temp.hasGuard() == false) && (temp.hasAction() == false)) {
            // event only
            label = temp.getEvent();
        } else if (temp.hasEvent() == false && temp.hasGuard() && temp.hasAction()) {
            // guard + action
            final String guard = "[" + temp.getGuard() + "]";
            label = guard + "/ \n" + temp.getAction();
        } else if (temp.hasEvent() == false && temp.hasGuard() && (temp.hasAction() == false)) {
            // guard only
            label = "[" + temp.getGuard() + "]";
        } else if (temp.hasEvent() == false && (temp.hasGuard() == false) && temp.hasAction()) {
            // action only
            label = "/ " + temp.getAction();
        }
        // Stays empty when the transition has no event, guard or action, since no branch matches.
        return label;
    }


    /**
     * Builds the label and color part of an edge's attribute list from the truncated, escaped
     * label. labelTxt is the attribute name with any leading separator, so passing ", taillabel"
     * gives ", taillabel=<text>  color=black, " followed by the font attributes and fontcolor.
     */
    String edgeAttributes(final Transition2 temp, final String labelTxt) {
        String s = "";

        // The truncation width is read from the global configuration on every call.
        final int nchar = CodegenConfig.getInstance().getNumberOfTransitionChars();
        final String label = transitionLabel(temp);
        final String labelStr = style.escapeLabel(style.truncate(label, nchar));

        if (CodegenConfig.getInstance().isShowOnlyHotTransitions() == false) {
            s = s + labelTxt + "=<" + labelStr + "> ";
            if (style.isHighlightActiveStates()) {
                s = s + " color=black, " + style.fontAttributes()
                        + ", fontcolor=black";
            } else {
                s = s + " color=black, " + style.fontAttributes()
                        + ", fontcolor=black";
            }
        } else {
            // When only hot transitions are shown, non-highlighted edges are still emitted for
            // layout but drawn transparent and without a label.
            s = "color=transparent";
        }
        return s;
    }

    /**
     * Writes the DOT edges of all visible transitions. Transitions in the
     * subset are drawn in blue when colors are active.
     *
     * @param transitions all transitions
     * @param subset the transitions to highlight
     * @param m the state machine
     * @return the DOT edges
     */
    public String writeTransitions(final List<Transition2> transitions,
            final List<Transition2> subset,
            final StateMachine m) {
        // Fixed attribute fragments, each padded with spaces so they can be concatenated directly
        // into an attribute list.
        final StringWriter result = new StringWriter();
        String minlen = "minlen=1 ";
        String labeldistance = "labeldistance=2.0 ";
        final String weight = " weight = 1 ";

        // Any exception, such as a missing default state rethrown by getDefaultState, stops the
        // loop. The message is printed and the edges already written are still returned, so the
        // diagram may lack later transitions.
        try {
            appendTransitions(result, transitions, subset, m, minlen,
                    labeldistance, weight);
        } catch (final Exception e) {
            System.out.println("M1: Internal error in TransitionHandler. Please submit a bug report.");
        }

        return result.toString();
    }

    private void appendTransitions(final StringWriter out, final List<Transition2> transitions,
            final List<Transition2> subset, final StateMachine m, final String minlen,
            final String labeldistance, final String weight) throws Exception {
        int nchar;
        // Read once per call, so every transition's label is cut to the same width.
        nchar = CodegenConfig.getInstance().getNumberOfTransitionChars();
        for (final Transition2 temp : transitions) {
            // Disabled transitions produce no edge at all, not even a transparent one.
            if (temp.isDisabled()) {
                continue;
            }
            // Ports become DOT port suffixes in lower case; for example, start port "N" gives
            // ":n". Without a port, the edge attaches to the node itself.
            final String portStart = temp.hasStartPort() ? (":" + temp.getStartPort().toLowerCase()) : "";
            final String portEnd = temp.hasEndPort() ? (":" + temp.getEndPort().toLowerCase()) : "";
            String hl = "";
            final String label = transitionLabel(temp);
            hl = style.escapeLabel(style.truncate(label, nchar));
            // Both ends are looked up by id in the machine; if either is missing, only a warning
            // is printed and the loop moves on.
            final State a = m.findState(temp.getSourceId());
            final State b = m.findState(temp.getTargetId());

            if ((a != null) && (b != null)) {
                appendEdge(out, a, b, temp, subset, portStart, portEnd,
                        minlen, weight, labeldistance, hl, m);
            } else {
                warnDanglingTransition();
            }
        }
    }

    private void warnDanglingTransition() {
        System.out.println("A transition start/end is missing. The diagram might not be fully drawn.");
        System.out.println("Most probably you have deleted a state and a transition is now dangling");
        System.out.println("Check your design!");
    }


    /**
     * hl is the escaped, truncated label used on highlighted edges, while the non-highlighted
     * paths build their label text again through edgeAttributes or labelAttributes.
     */
    private void appendEdge(final StringWriter out, final State a, final State b, final Transition2 temp,
            final List<Transition2> subset, final String portA, final String portB, final String minlen,
            final String weight, final String labeldistance, final String hl, final StateMachine m) throws Exception {
        // The four branches cover every source and target combination of composite states, which
        // are drawn as clusters, and states drawn as nodes.
        if ((!a.isComposite()) && (!b.isComposite())) {
            appendStateToStateEdge(out, a, b, temp, subset, portA, portB, minlen, hl);
        } else if ((!a.isComposite()) && b.isComposite()) {
            appendStateToCompositeEdge(out, m, a, b, temp, subset, portA, portB, minlen, weight, hl);
        } else if (a.isComposite() && b.isComposite()) {
            appendCompositeToCompositeEdge(out, m, a, b, temp, subset, portA, portB, minlen, weight, hl);
        } else if (a.isComposite() && !b.isComposite()) {
            appendCompositeToStateEdge(out, m, a, b, temp, subset, portA, portB, minlen, weight, labeldistance, hl);
        }
    }

    /**
     * Plain states are nodes named struct followed by the state's name, or its id when it has no
     * name. An edge from an initial state starts at its parent's structDefault node instead, is
     * dotted and is never highlighted, so an initial state must have a parent.
     */
    private void appendStateToStateEdge(final StringWriter out, final State a, final State b, final Transition2 temp,
            final List<Transition2> subset, final String portA, final String portB, final String minlen, final String hl) {
        if (a.isInitialState()) {
            out.append("structDefault" + a.getParent().getName() + portA + "->struct"
                    + stateId(b) + portB + "[" + minlen + "label=< " + hl + " > "
                    + style.fontAttributes() + ", style=dotted]; // (A) \n");
        } else {
            out.append("struct" + stateId(a) + portA + "->struct"
                    + stateId(b) + portB);
            out.append("[" + minlen);
            // Highlighting needs both membership of the transition in the subset, matched by id,
            // and a style that highlights active states; otherwise edgeAttributes writes black or
            // transparent attributes.
            if (containsTransition(subset, temp) && style.isHighlightActiveStates()) {
                out.append("label=<" + hl + "> ");
                out.append("color=blue, " + style.fontAttributes() + ", fontcolor=blue");
            } else {
                out.append(edgeAttributes(temp, "label"));
            }
            // Closes the attribute list; the trailing DOT comment tags the case and names both
            // states, which helps when reading the output.
            out.append("]; // (B)" + a.getName() + " " + b.getName() + "\n");
        }
    }

    /**
     * An edge from an initial state links its parent's default node to the target's structDefault
     * node and is clipped at the target cluster by lhead.
     */
    private void appendStateToCompositeEdge(final StringWriter out, final StateMachine m, final State a, final State b,
            final Transition2 temp, final List<Transition2> subset, final String portA, final String portB,
            final String minlen, final String weight, final String hl) throws Exception {
        if (a.isInitialState()) {
            out.append("structDefault" + a.getParent().getName() + portA
                    + "-> structDefault" + b.getName() + portB + "["
                    + minlen + "label=< " + hl + " >"
                    + style.fontAttributes() + " style=dotted, lhead=cluster" + b.getName() + "];// (D0)\n");
        } else {
            // Edges into a composite state point at its default state and are clipped at the cluster
            // through lhead. getDefaultState rethrows when none exists.
            final String defA = stateId(getDefaultState(m, b));
            // When the reverse check holds, the edge is split at an invisible point node. The
            // first half has constraint=false and no arrow, so it does not affect ranking, and the
            // second half carries the arrow, minlen and the label as taillabel.
            if (hasReverseTransition(b, a, m)) {
                // Post-increment: the first split edge uses hidden0, the next one hidden1, and so
                // on.
                final int i = hiddenCounter++;
                out.append("\n");
                out.append("hidden" + i + "[shape=point,width=.01]; //D1\n");
                if (containsTransition(subset, temp) && style.isHighlightActiveStates()) {
                    out.append("struct" + stateId(a) + portA
                            + " -> hidden" + i + style.oppositePort(portA)
                            + "[" + weight + ", arrowhead=none, constraint=false, dir=none, color=blue];// (D2)\n");
                    out.append("hidden" + i + style.oppositePort(portB)
                            + " -> struct" + defA + portB + "["
                            + weight + minlen);
                    out.append(", taillabel=<" + hl + "> ");
                    out.append(" color=blue, " + style.fontAttributes() + ", fontcolor=blue");
                } else {
                    out.append("struct" + stateId(a) + portA
                            + " -> hidden" + i + style.oppositePort(portA) + "["
                            + weight + "dir=none, arrowhead=none, constraint=false, color=black];// (D3)\n");
                    out.append("hidden" + i + style.oppositePort(portB)
                            + " -> struct" + defA + portB + "["
                            + weight + minlen);
                    out.append(edgeAttributes(temp, ", taillabel"));
                }
                // Closes the second half for both branches above and clips it at the target
                // cluster.
                out.append(" lhead=cluster" + b.getName() + "];// f " + stateId(a)
                        + " " + stateId(b) + "\n");
                out.append("\n");
            } else {
                out.append("struct" + stateId(a) + portA + " -> struct"
                        + defA + portB + "[" + minlen);
                if (containsTransition(subset, temp) && style.isHighlightActiveStates()) {
                    out.append(", label=<" + hl + "> ");
                    out.append(" color=blue, " + style.fontAttributes() + ", fontcolor=blue");
                } else {
                    // The label is built again, unescaped, and passed to the style's
                    // labelAttributes together with the attribute name.
                    out.append(style.labelAttributes(temp, ", label", transitionLabel(temp)));
                }
                out.append(" lhead=cluster" + b.getName() + "];// (D4)" + stateId(a)
                        + " " + stateId(b) + "\n");
            }
        }
    }

    /**
     * Both ends are clusters. Unless the reverse check holds, an edge between two distinct
     * composites where neither is the other's parent by name runs between their structDefault
     * nodes, clipped at both borders. A self-transition or a parent-child transition goes through
     * appendHiddenNodeEdge tagged G, and the reverse case is tagged F.
     */
    private void appendCompositeToCompositeEdge(final StringWriter out, final StateMachine m, final State a, final State b,
            final Transition2 temp, final List<Transition2> subset, final String portA, final String portB,
            final String minlen, final String weight, final String hl) throws Exception {
        if (hasReverseTransition(b, a, m)) {
            appendHiddenNodeEdge(m, out, portA, portB, temp, subset, a, b, weight, minlen, hl, "F");
        } else {
            // The parent checks compare names, so a and b must each have a parent here.
            if (!a.getId().equals(b.getId()) && !a.getParent().getName().equals(b.getName())
                    && !a.getName().equals(b.getParent().getName())) {
                // The target node name is structDefault followed by b's name, matching how the
                // source node is named from a.
                final String target = "Default" + b.getName();
                out.append("\n");
                out.append("structDefault" + a.getName() + portA
                        + "-> struct" + target + portB + "[" + minlen);
                if (containsTransition(subset, temp) && style.isHighlightActiveStates()) {
                    out.append("label=<" + hl + "> ");
                    out.append(",color=blue, " + style.fontAttributes() + ", fontcolor=blue");
                } else {
                    out.append(style.labelAttributes(temp, "label", transitionLabel(temp)));
                }
                out.append(", lhead=cluster" + b.getName() + ",");
                out.append(" ltail=cluster" + a.getName() + "];// (G1)  "
                        + a.getName() + " " + b.getName() + "\n");
            } else {
                appendHiddenNodeEdge(m, out, portA, portB, temp, subset, a, b, weight, minlen, hl, "G");
            }
        }
    }

    /**
     * The source is a cluster and the target a node, so the edge leaves the source's structDefault
     * node and is clipped with ltail. No default state is looked up here, so nothing in this
     * method declares a checked exception.
     */
    private void appendCompositeToStateEdge(final StringWriter out, final StateMachine m, final State a, final State b,
            final Transition2 temp, final List<Transition2> subset, final String portA, final String portB,
            final String minlen, final String weight, final String labeldistance, final String hl) {
        if (hasReverseTransition(a, b, m)) {
            final int i = hiddenCounter++;
            out.append("\n");
            // In the split form, the label sits as headlabel on the first half next to the point
            // node, and the second half only carries the color and the arrow to b.
            out.append("hidden" + i + "[shape=point height=0]; // (H1)\n");
            if (containsTransition(subset, temp) && style.isHighlightActiveStates()) {
                out.append("\n");
                out.append("structDefault" + stateId(a) + portA
                        + " -> hidden" + i + style.oppositePort(portA)
                        + "[" + weight + ", constraint=false,  arrowhead=none, color=blue, ");
                out.append(style.fontAttributes() + ", fontcolor=blue, headlabel=<" + hl + "> ");
                out.append(" ltail=cluster" + a.getName() + "];// (H2)"
                        + a.getName() + " struct" + b.getName() + "\n");
                out.append("hidden" + i + style.oppositePort(portB) + " -> struct"
                        + stateId(b) + portB + "[" + weight + minlen);
                out.append("color=blue, " + style.fontAttributes() + " ,fontcolor=blue,");
                out.append("];//  H3" + a.getName() + " struct" + b.getName());
                out.append("\n");
            } else {
                out.append("structDefault" + stateId(a) + portA
                        + " -> hidden" + i + style.oppositePort(portA)
                        + "[" + weight + ",  constraint=false,  arrowhead=none, color=black, ");
                out.append(style.fontAttributes() + ", fontcolor=black, headlabel=<" + hl + "> ");
                out.append(" ltail=cluster" + a.getName() + "];// (H4a)"
                        + a.getName() + " struct" + b.getName() + "\n");
                out.append("hidden" + i + style.oppositePort(portB) + " -> struct"
                        + stateId(b) + portB + "[" + weight + minlen);
                out.append("color=black, " + style.fontAttributes() + " ,fontcolor=black,");
                out.append("];//  H4b" + a.getName() + " struct" + b.getName());
                out.append("\n");
            }
        } else {
            // In the unsplit edge, labeldistance moves the headlabel away from the target's
            // arrowhead.
            out.append("structDefault" + a.getName() + portA
                    + "->struct" + stateId(b) + portB + "[" + minlen);
            if (containsTransition(subset, temp) && style.isHighlightActiveStates()) {
                out.append(labeldistance + ", headlabel=<" + hl + "> ");
                out.append("color=blue, " + style.fontAttributes() + " ,fontcolor=blue");
            } else {
                out.append(style.labelAttributes(temp, labeldistance + ", headlabel", transitionLabel(temp)));
            }
            out.append(" ltail=cluster" + a.getName() + "];//  (I1)"
                    + a.getName() + " struct" + b.getName() + "\n");

        }
    }

    /**
     * Writes a composite-to-composite edge as two halves through a new point node. txt names the
     * case in the trailing DOT comments; for example, F gives F1 on the node line and F4 on the
     * non-highlighted second half.
     */
    void appendHiddenNodeEdge(final StateMachine m, final StringWriter out, String portAUC, String portBUC, final Transition2 temp,
            final List<Transition2> subset, final State a, final State b, final String weight, final String minlen, final String hl, final String txt)
            throws Exception {

        // Blank ports become empty strings so no lone colon is written; other ports are
        // lower-cased.
        if (portAUC.isBlank()) {
            portAUC = "";
        } else {
            portAUC = portAUC.toLowerCase();
        }
        if (portBUC.isBlank()) {
            portBUC = "";
        } else {
            portBUC = portBUC.toLowerCase();
        }
        // Looked up before any output, so a missing default state throws before a half-written
        // node or edge reaches the writer.
        final State bDefState = getDefaultState(m, b);
        out.append("\n");
        final int i = hiddenCounter++;
        out.append("hidden" + i + "[shape=point height=0]; // " + txt + "1\n");
        if (containsTransition(subset, temp) && style.isHighlightActiveStates()) {
            out.append("\n");
            // The first half starts at a's default node, has no arrow and constraint=false, and is
            // clipped at a's cluster.
            out.append("structDefault" + stateId(a) + portAUC
                    + " -> hidden" + i + style.oppositePort(portAUC)
                    + "[" + weight + " dir=none, arrowhead=none, constraint=false, color=blue, ltail=cluster"
                    + stateId(a) + "]; // (F1)\n");
            // The second half ends at b's default substate, is clipped at b's cluster and carries
            // the label as taillabel near the point node.
            out.append("hidden" + i + style.oppositePort(portBUC)
                    + " -> struct" + stateId(bDefState) + portBUC + "["
                    + weight + minlen);
            out.append("taillabel=<" + hl + "> ");
            out.append(",color=blue, " + style.fontAttributes() + ", fontcolor=blue, lhead=cluster"
                    + stateId(b) + "]; // " + txt + "2\n");
            out.append("\n");
        } else {
            out.append("structDefault" + stateId(a) + portAUC
                    + " -> hidden" + i + style.oppositePort(portAUC)
                    + "[" + weight + " dir=none, arrowhead=none, constraint=false, color=black, ltail=cluster"
                    + stateId(a) + "]; // (" + txt + "3)\n");
            out.append("hidden" + i + style.oppositePort(portBUC)
                    + " -> struct" + stateId(bDefState) + portBUC + "["
                    + weight + minlen);
            out.append(style.labelAttributes(temp, "taillabel", transitionLabel(temp))
                    + " lhead=cluster" + stateId(b) + "];   //" + txt + "4  \n");
            out.append("\n");
        }
    }

    /**
     * Returns the machine's initial substate of b. Any exception is reported on standard error
     * together with the state and then rethrown, which ends the loop in writeTransitions.
     */
    private State getDefaultState(final StateMachine m, final State b) throws Exception {
        State bDefState = null;
        try {
            bDefState = m.getInitialSubstate(b);
        } catch (final Exception e) {
            System.err.println("Inconsistency in model, default state is not existing in state " + b);
            throw e;
        }
        return bDefState;
    }


}
