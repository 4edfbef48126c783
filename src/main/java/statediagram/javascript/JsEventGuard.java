package statediagram.javascript;

import statediagram.emit.LabelEmitter;
import statediagram.model.Transition2;

/**
 * Emits JavaScript fragments that set and test the local evConsumed flag of a generated event
 * handler.
 */
public class JsEventGuard implements LabelEmitter{


    private final static String evConsumedVar = "evConsumed";

    public JsEventGuard() {

    }

    @Override
    public final String notConsumedStart() {
        // Later handlers run only while evConsumed is still 0; the block opened here is closed by
        // notConsumedEnd().
        return "if("+evConsumedVar+"===0){";
    }

    @Override
    public String initialValue() {
        return("0");
    }

    public final String setConsumed(Transition2 t) {
        if( !t.isInner() ) {
            return evConsumedVar+"=1;"; // Event consumed
        } else {
            return evConsumedVar+"=16;"; // Conditional event consumed
        }
    }

    /**
     * Closes the brace opened by notConsumedStart(), so the two must always be emitted as a pair.
     */
    @Override
    public final String notConsumedEnd() {
        return("}");
    }
}
