package statediagram.simulator.json;

/**
 * A state together with where it is drawn in the diagram image.
 */
public class StateWithCoordinates {
}
