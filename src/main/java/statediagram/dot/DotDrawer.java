/*
 * Builds DOT text for a state machine by handing the work to two writers that share one style
 * object: the transition writer emits the edges and the body writer emits the rest of the diagram.
 * setMode changes that shared style, so the mode must be set before the header, transitions and
 * body are drawn for highlighting and colors to take effect, and the exporter does this first. The
 * header sets the layout direction from the machine plus default graph attributes, and the footer
 * adds nothing.
 */
package statediagram.dot;

import java.util.List;
import java.util.Set;

import statediagram.drawer.DiagramExporter;
import statediagram.drawer.Drawer;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition2;
import statediagram.runtime.StateMachineRunner;
import statediagram.simulator.json.StateWithCoordinates;

public class DotDrawer implements Drawer {
    private final DotTransitionWriter transitionWriter;
    private final DotStyle style = new DotStyle();
    private final DotWriter bodyWriter;

    public DotDrawer() {
        // Field initializers run before the constructor body, so both writers receive the same
        // non-null style instance.
        transitionWriter = new DotTransitionWriter(style);
        bodyWriter = new DotWriter(style);
    }

    @Override
    public void setMode(final DiagramExporter.RenderMode m) {
        style.setMode(m);
    }

    @Override
    public boolean isColorEnabled() {
        // Colors follow the highlighting of the shared style, which depends on the mode last set.
        return style.isHighlightActiveStates();
    }

    @Override
    public String drawDiagram(final StateMachine machine, final List<State> topStates,
            final Set<State> activeStates, final List<Transition2> transitions,
            final StateMachineRunner runner, final State selectedState, final List<StateWithCoordinates> coordinates) {
        return bodyWriter.toDot(machine, topStates, activeStates, transitions, runner, selectedState, coordinates);
    }

    @Override
    public String graphFooter(final StateMachine machine) {
        return "";
    }

    @Override
    public String graphHeader(final StateMachine machine, final String graphName) {
        String s = "";
        if (machine.isLeftToRight()) {
            s = s + "rankdir=LR;\n";
        } else {
            s = s + "rankdir=TB;\n";
        }


        s = s + "bgcolor=transparent;\n";

        s = s + "node[" + style.fontAttributes() + "; shape=box];\n"; // default is shape box
        s = s + "edge[" + style.fontAttributes() + "; arrowsize=0.7];\n";

        // compound=true lets the lhead and ltail attributes on transition edges clip those edges
        // at cluster borders.
        s = s + "compound=true;\n";
        s = s + "remincross=true;\n";
        s = s + "nodesep=0.5;\n";
        s = s + "ranksep=0.5;\n";

        return s;
    }

    @Override
    public String drawTransitions(final List<Transition2> transitions, final List<Transition2> subset,
            final StateMachine m) {
        return transitionWriter.writeTransitions(transitions, subset, m);
    }

}
