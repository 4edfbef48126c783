package statediagram.model;

/**
 * Empty subclass; all behaviour comes from Junction.
 */
@SuppressWarnings("serial")
public class Transitions extends Junction {

    public Transitions() {
        super();
    }
}
