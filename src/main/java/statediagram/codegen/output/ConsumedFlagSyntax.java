package statediagram.codegen.output;

import statediagram.emit.LabelEmitter;
import statediagram.model.Transition2;

/**
 * Renders the handling of the evConsumed flag for transitions
 * 
 * @see statediagram.emit.LabelEmitter
 **/
public class ConsumedFlagSyntax implements LabelEmitter
{
    /**
     * Written for transitions that consume an event; setConsumed sets it to 1 for external and 16
     * for internal ones.
     */
    private static final String CONSUMED_VAR = "evConsumed";

    @Override
    public final String notConsumedStart()
    {
        return "if(evConsumed==0U){";
    }

    @Override
    public final String setConsumed(Transition2 t)
    {
        // Internal transitions get 16U instead of 1U, so the caller can tell the two kinds of
        // consumption apart.
        if (!t.isInner())  
        {
            return CONSUMED_VAR + "=" + "1U" + ";";   
        }
        else
        {
            //Consumed a internal event. Return 0x10 
            return CONSUMED_VAR + "=" + "16U" + ";";
        }
    }
    
    @Override
    public final String notConsumedEnd()
    {
        return "}";
    }

    @Override
    public String initialValue()
    {
        return "0U";
    }
}
