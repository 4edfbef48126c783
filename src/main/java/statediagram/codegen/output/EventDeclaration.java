package statediagram.codegen.output;

import util.CodeWriter;
import statediagram.model.StateMachine;

/**
 * Implementations format and print event enumerations/definitions/contant_definitions ...
 * 
 *
 */
public interface EventDeclaration {
    
    /**
     * Write event definitions of an event section
     * @param machine State machine whose events are written
     * @param writer  Writer to write the event definition to
     * @param machineName Name of the machine
     */
    public void write(StateMachine machine,CodeWriter writer, String machineName);
}
