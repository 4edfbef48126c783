package statediagram.codegen.output;

import java.util.Iterator;
import java.util.Set;

import codegen.CodegenConfig;
import util.CodeWriter;
import statediagram.model.StateMachine;

/**
 *  Declares events for state machine
 * <pre>
 *  Declares a typedef enum of all the available events.
 *  The typedef enum contains every event name to be sent to
 *  the state machine in a 'enum' list.
 *  The name of the typedef enum is the machine name (xxx) replacing all lower case
 *  chars with upper case chars, 				
 *  followed by "_EVENT_T".
 *
 *  If not already present, the pseudo event XXX_NO_MSG is added:
 *
 * \code
 *   typedef enum
 *   {
 *       me_event,
 *       ...
 *       XXX_NO_MSG
 *   } XXX_EVENT_T;
 * \endcode
 *  
 *  XXX is the machine name in all upper case.
 * </pre>
 * @see EventDeclaration
 **/

public class EnumEventDeclaration implements EventDeclaration
{
    @SuppressWarnings("unchecked")
    @Override
    public void write(StateMachine machine, CodeWriter code, String piMachineName )
    {
	    CodegenConfig generatorConfig = CodegenConfig.getInstance();
        Set<String> diagramEvents = machine.getEventNames(true);
        Iterator<String> i = diagramEvents.iterator();
        // Sized by the number of diagram events, so it can supply a code for each of them plus the
        // added pseudo event.
        EventValues codes = new EventValues(diagramEvents.size());
        boolean firstTime = true;
        // Bit-coded values start at 1 and double per event, e.g. 1, 2, 4, 8; a 32-bit int
        // overflows after 31 events.
        int messageNo = 1;
        boolean messageNoFound = false;
        
        code.writeLine("typedef enum\n{");
        
        String eventName;
        while(i.hasNext())
        {
            eventName = i.next();
            
            /* just needed once */
            if(eventName.compareTo(piMachineName.toUpperCase()+"_NO_MSG") == 0)
            {
                messageNoFound = true;
            }
            
            /* If event bit-coded */
            if(CodegenConfig.getInstance().isEventsAreBitCoded())
            {
                // Each bit-coded event owns its own bit, so values can be combined with OR.
                code.writeLine(code.indent(1)+eventName+" = "+messageNo+"U,");
                messageNo = messageNo * 2;
            }
            else
            {
                /* first event name gets an explicit value */
                if(firstTime)
                {
                    // The first enum member always takes the first sequential code, even when
                    // Hamming codes are enabled.
                    code.writeLine(code.indent(1)+eventName+"="+codes.getFirstValue()+"U,");
                    firstTime = false;
                }
                else
                {
                    /* if enabled */
                    if(generatorConfig.isUseHammingCodesForEvents())
                    {
                        code.writeLine(code.indent(1)+eventName+"="+codes.getNextValue()+"U,");
                    }
                    else /* just print the event name */
                    {
                        // Without an explicit value the C compiler numbers the event one past the
                        // previous member.
                        code.writeLine(code.indent(1)+eventName+",");
                    }
                }
            }
            
        }
        /* add the pseudo event */
        if(!messageNoFound && !CodegenConfig.getInstance().isEventsAreBitCoded())
        {
            if(generatorConfig.isUseHammingCodesForEvents())
            {
                // The pseudo event is added only when the diagram does not already declare it by
                // that exact name.
                code.writeLine(code.indent(1)+piMachineName.toUpperCase()+"_NO_MSG = "+codes.getNextValue()+"U");
            }
            else
            {
                code.writeLine(code.indent(1)+piMachineName.toUpperCase()+"_NO_MSG");
            }
        }
        else if(!messageNoFound && CodegenConfig.getInstance().isEventsAreBitCoded())
        {
            // With bit-coded events the pseudo event is 0, which is no event bit at all.
            code.writeLine(code.indent(1)+piMachineName.toUpperCase()+"_NO_MSG"+" = 0U");
        }
        
         code.writeLine("} "+piMachineName.toUpperCase()+"_EVENT_T;\n");
        
    }
}
