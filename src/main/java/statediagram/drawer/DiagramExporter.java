package statediagram.drawer;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import statediagram.dot.DotDrawer;
import statediagram.model.OrderedTransitions;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.StateMachine2;
import statediagram.model.Transition2;
import statediagram.runtime.StateMachineRunner;
import statediagram.simulator.json.StateWithCoordinates;

/**
 * Entry point for drawing the diagram of a state machine.
 * <p>
 * The drawing itself is delegated to a {@code Drawer}; the only
 * implementation available is the {@code DotDrawer}, which writes DOT.
 */
public class DiagramExporter {
    private Drawer drawer;
    private State selectedState = null;
    public enum DrawerType { DOT };

    public enum RenderMode { NOTHING, SELECTED_STATE, SIMULATION, DEFAULT };

    /**
     * Creates the diagram exporter
     *
     * @param t the drawer type. Only DOT is supported
     * @throws Exception when th drawer type is not specified or unknown
     */
    public DiagramExporter(final DrawerType t) throws Exception {
        if (t == DrawerType.DOT) {
            drawer = new DotDrawer();
        } else {
            throw new Exception("No or unknown drawer specified");
        }
    }

    /**
     * Selects a single state for rendering in SELECTED_STATE mode.
     *
     * @param s the state to select
     */
    public void setSelectedState(final State s) {
        this.selectedState = s;
    }

    /**
     * @return the selected state or null.
     */
    public State getSelectedState() {
        return selectedState;
    }

    /**
     * Returns the drawer instance used by this exporter.
     *
     * @return the active drawer
     */
    public Drawer getDrawer() {
        return drawer;
    }

    /**
     * Creates the DOT representation and writes it to the filename if a filename is given.
     *
     * If the filename is null, the DOT file will not be written.
     *
     * @param fileName name of file to write, can be null
     * @param graphName the name of the graph to draw
     * @param model the state machine to draw
     * @param runner the runner of the state machine
     * @param mode the render mode
     * @param coordinates a list of all coordinates of each state
     * @return the formatted DOT file, does not throw
     */
    public String writeDotFile(final String fileName, final String graphName, final StateMachine model,
                               final StateMachineRunner runner, final RenderMode mode,
                               final List<StateWithCoordinates> coordinates) {
        // Starts empty so that a failure in generation returns an empty string instead of
        // throwing.
        String dot = "";
        try {
            dot = generateDot(graphName, model, runner, mode, coordinates);
            if (fileName != null) {
                try {
                    // The ".dot" extension is always appended, so callers pass the name without
                    // it.
                    final File f = new File(fileName + ".dot");
                    try (FileWriter fileWr = new FileWriter(f)) {
                        fileWr.write(dot);
                    }
                } catch (final Exception e) {
                    System.out.println("Can't create file " + fileName + ".dot");
                }
            }
        } catch (final Exception e2) {
            System.out.println("M1: Can't create DOT representation of the state machine.");
        }
        return dot;
    }

    /**
     * Calls the drawer and creates the DOT diagram into a string.
     *
     * @param graphName the name of the graph
     * @param model the model of the state machine
     * @param runner the runner of the state machine
     * @param mode the render mode.
     * @param coordinates list of states and their coordinates
     * @return generated dot file
     * @throws Exception when the drawing fails
     */
    private String generateDot(final String graphName, final StateMachine model, final StateMachineRunner runner,
            final RenderMode mode, final List<StateWithCoordinates> coordinates) throws Exception {
        String s = "";
        final StateMachine2 m2 = model.getHierarchy();
        // The mode must be set before the header and body are drawn, because the style reads it
        // while writing.
        drawer.setMode(mode);
        s = s + drawer.graphHeader(model, graphName);

        Set<State> currentStates = null;
        // SELECTED_STATE without a selected state falls back to the runner's states in scope.
        if ((mode == RenderMode.SELECTED_STATE) && (this.selectedState != null)) {
            currentStates = new HashSet<>();
            currentStates.add(this.selectedState);
        } else {
            currentStates = runner.getAllStatesInScope();
        }

        // The choice nodes below are added to this list, so it must be a mutable list.
        final List<State> topStates = m2.getTopStates();

        // ordered transitions without targets, or with a target that refers to a
        // top-level state, are drawn together with the top-level states
        final List<OrderedTransitions> choicesAtTopLevel = new ArrayList<>();
        for (final OrderedTransitions trans : m2.getChoices()) {
            final List<String> targets = trans.getTransitionIds();
            // A choice with no targets has nowhere else to go, so it is drawn at the top level.
            if (targets.size() == 0) {
                choicesAtTopLevel.add(trans);
                continue;
            }
            for (final State topState : topStates) {
                for (final String targetId : targets) {
                    // A choice is added once for each target that matches a top-level state, so it
                    // can appear more than once in the list.
                    if (model.getEventTable().findTransitionById(targetId).getSourceId().equals(topState.getId())) {
                        choicesAtTopLevel.add(trans);
                    }
                }
            }
        }
        topStates.addAll(choicesAtTopLevel);

        List<Transition2> selectedFromTransitions = new ArrayList<>();
        // With no selected state, the runner's collected actions are highlighted even outside
        // SIMULATION mode.
        if ((mode == RenderMode.SIMULATION) || (this.selectedState == null)) {
            selectedFromTransitions = runner.collectActions(StateMachine.TransitionFilter.KEEP_TRANS2_CHOICES);
        } else {
            selectedFromTransitions = model.getTransitionsFrom(this.selectedState, null);
        }

        // Every machine's event table holds the transitions of the whole diagram; a machine draws
        // those leaving its own states.
        final List<Transition2> transitions = new ArrayList<>();
        for (final Transition2 t : model.getEventTable().getTransitions()) {
            if (m2.getStateById(t.getSourceId()) != null) {
                transitions.add(t);
            }
        }

        // Edges are written before the diagram body, and both come after the header and before the
        // footer.
        s = s + drawer.drawTransitions(transitions, selectedFromTransitions, model);
        s = s + drawer.drawDiagram(model, topStates, currentStates, transitions, runner, this.selectedState, coordinates);
        s = s + drawer.graphFooter(model);
        return s;
    }
}
