package statediagram.drawer;

import java.util.List;
import java.util.Set;

import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition2;
import statediagram.runtime.StateMachineRunner;
import statediagram.simulator.json.StateWithCoordinates;

/**
 * The drawer is an interface to graphic drawing frameworks like GraphViz.
 *
 */
public interface Drawer {
    /**
     * This specifies the ways how the displayed diagram can be drawn.
     */
    enum Orientation { LR, TB };
    /**
     * Draws the whole diagram.
     *
     * @param machine the state machine containing all top-level states
     * @param topStates the states from the top-level to draw
     * @param activeStates the states that are currently active
     * @param transitions the transitions to render
     * @param runner the runner of the state machine
     * @param selectedState selected state currently for rendering
     * @param coordinates the coordinates of all states and their id
     * @return the full diagram
     */
    String drawDiagram(StateMachine machine, List<State> topStates,
            Set<State> activeStates, List<Transition2> transitions,
            StateMachineRunner runner, State selectedState,
             List<StateWithCoordinates> coordinates);

    /**
     * Sets the current render mode.
     * @param mode to enable
     */
    void setMode(DiagramExporter.RenderMode mode);

    /**
     * @return true if the drawer draws in colors, false if not.
     */
    boolean isColorEnabled();
    /**
     * Writes the header for the output file.
     *
     * This may include engine specific header portions and directives
     * like layout, colors and more.
     * @param machine the state machine
     * @param graphName the name of the diagram
     * @return the header
     */
    String graphHeader(StateMachine machine, String graphName);

    /**
     * Writes the footer for the output file.
     *
     * This can include engine specific footer directives.
     * @param machine the state machine
     * @return the footer
     */
    String graphFooter(StateMachine machine);

    /**
     * Draws the transitions; those in the subset are highlighted.
     *
     * @param transitions all transitions
     * @param subset the subset to highlight
     * @param m the machine
     * @return the drawn transitions
     */
    String drawTransitions(List<Transition2> transitions, List<Transition2> subset, StateMachine m);
}
