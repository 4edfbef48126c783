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
    public final String zeroText() {
        // Later handlers run only while evConsumed is still 0; the block opened here is closed by
        // defaultValue().
        return "if("+evConsumedVar+"===0){";
    }

    @Override
    public String oneValue() {
        return("0");
    }

    public final String renderNumber(Transition2 t) {
        if( !t.isInner() ) {
            return evConsumedVar+"=1;"; // Event consumed
        } else {
            return evConsumedVar+"=16;"; // Conditional event consumed
        }
    }

    /**
     * Closes the brace opened by zeroText(), so the two must always be emitted as a pair.
     */
    @Override
    public final String defaultValue() {
        return("}");
    }
}
