package statediagram.model;

/**
 * Empty subclass; all behaviour comes from BaseState.
 */
@SuppressWarnings("serial")
public class Transitions extends BaseState {

    public Transitions() {
        super();
    }
}
