/*
 * Supplies the Python snippets that test and set self.eventConsumed. The guard lets later handlers
 * run only while no event is consumed, and setConsumed writes 1, or 16 for an inner transition.
 */
package statediagram.python;

import statediagram.emit.LabelEmitter;
import statediagram.model.Transition2;

public class PythonEventCodes implements LabelEmitter{
    public static final String eventConsumedVar="self.eventConsumed";
    public PythonEventCodes() {
    }

    @Override
    public String notConsumedEnd() {
        // Python closes blocks by indentation, so the guard needs no end token.
        return("");
    }

    public String notConsumedStart() {
        return("if not "+eventConsumedVar+":");
    }

    public String setConsumed(Transition2 t) {
        if (!t.isInner()) {
            return(eventConsumedVar + "=1");  // Event consumed
        } else {
            return(eventConsumedVar + "=16"); // Event consumed
        }
    }

    public String initialValue() {
        return("");
    }
}
