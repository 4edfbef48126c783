package statediagram.codegen.output;

import java.io.FileWriter;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import util.CodeWriter;
import statediagram.emit.SyntaxEmitter;
import statediagram.model.StateMachine;

/**
 * Writes the file xxx_ext.h containing the declaration of the events of the state machine.
 * <ul>
 * <li>The events are declared via the configured event declaration (enum or defines).</li>
 * <li>With the opaque state machine pattern, the forward declaration of the instance data,
 *      the state definitions, prototypes and function declarations are written as well.</li>
 * </ul>
 * 
 * @see statediagram.codegen.output.GeneratorBase
 * @see statediagram.codegen.output.MachineGenerator
 */
public class EventHeaderWriter extends GeneratorBase
{

	/**
	 * Constructor
	 *
     * @param rootPlugin MachineGenerator holding global data
	 **/
	// ----------------------------------------------------------------------------
	public EventHeaderWriter(MachineGenerator rootPlugin)
	{
		super(rootPlugin);
	}

    /**
     * Generate Events section into CodeWriter 
     *
     */
    private void writeEventsSection( String fileName, StateMachine machine, CodeWriter output, SyntaxEmitter cs )
    {

	    output.writeLine( "\n" + cs.commentStart() + "Events which can be sent to the state-machine "+
	        cs.commentEnd());
        EventDeclarationFactory factory = new EventDeclarationFactory();
        EventDeclaration impl = factory.createEventDeclaration();
        impl.write(machine, output, fileName);
    }
    
	/**
	 * Write the events declaration for the state machine into file
	 *
	 * @param writer file to write to
	 * @param machine holding the State Machine
	 * @throws CodeGenException
	 **/
	// ----------------------------------------------------------------------------
	public void writeEventHeader(String fileName, FileWriter writer, String sourceName, StateMachine machine)
			throws CodeGenException
	{
		CodeWriter output = new CodeWriter();
		output.setWriter(writer);

		SyntaxEmitter cs = new CStyleSyntax();
		owner.writeFileHeader(output, cs);
        
		output.writeLine((cs.commentStart() + " This file is generated from " + sourceName + " - do not edit manually "
		        + cs.commentEnd()));
        output.writeLine(cs.commentStart() + " Generated on: " + CodegenConfig.getInstance().getDateHeaderSuffix() + CodegenConfig.getInstance().getVersionHeaderSuffix() + cs.commentEnd()
                + "\n\n");
		output.writeLine("");
		output.writeLine("");
		
        if (CodegenConfig.getInstance().isUseUnderlineForIncludeProtection())
        {
            output.writeLine("#ifndef __" + (fileName + "_ext").toUpperCase() + "_H__ ");
            output.writeLine("#define __" + (fileName + "_ext").toUpperCase() + "_H__ ");
        }
        else
        {
            output.writeLine("#ifndef " + (fileName + "_ext").toUpperCase() + "_H ");
            output.writeLine("#define " + (fileName + "_ext").toUpperCase() + "_H ");
        }
        
		if(CodegenConfig.getInstance().isEnableOpaqueStateMachinePattern())
		{
		    output.writeLine("");
		    output.writeLine("");
		    output.writeLine("/* Forward declaration of machine instance data struct */");
		    output.writeLine(instanceTypeName(fileName)+";");
		}

		writeEventsSection(fileName, machine, output, cs);
		
		 if(CodegenConfig.getInstance().isEnableOpaqueStateMachinePattern())
	        {
	            writeStateEnum(output, fileName, machine);
	            writeTypedefs(output, fileName, cs);
	            writeMachineHeader(output, fileName, cs, machine);
	        }
		
        output.writeLine("\n#endif");
	}
}
