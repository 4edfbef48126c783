package statediagram.codegen.output;

import java.io.FileWriter;
import java.util.Iterator;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import util.CodeWriter;
import statediagram.emit.SyntaxEmitter;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.parser.InstanceVariable;

/**
 * Writes the state machine header file xxx.h
 * <ul>
 * <li>Writes the include protection and the data type include</li>
 * <li>Writes the instance data definition of the state machine including the user defined attributes</li>
 * </ul>
 *
 * @see statediagram.codegen.output.GeneratorBase
 * @see statediagram.codegen.output.MachineGenerator
 **/
public class HeaderWriter extends GeneratorBase
{

	/**
	 * Constructor
	 *
	 * @param rootPlugin MachineGenerator holding global data
	 *
	 **/
	// ----------------------------------------------------------------------------
	public HeaderWriter(MachineGenerator rootPlugin)
	{
		super(rootPlugin);
	}

	// ----------------------------------------------------------------------------
	/**
	 * Write header
	 *
	 * @param fileName     fileName of state machine
	 * @param writer       file to write to
	 * @param sourceName   fileName of diagram data
	 * @param machine      Hierarchical in memory data structure
	 *
	 * @throws CodeGenException
	 **/
	public void writeHeader(String fileName, FileWriter writer, String sourceName, StateMachine machine)
			throws CodeGenException
	{
	    CodeWriter output = new CodeWriter();
        output.setWriter(writer);
        
        CStyleSyntax syntax = new CStyleSyntax();
        owner.writeFileHeader(output, syntax);

        output.writeLine("/* This file is generated from " + sourceName + " - do not edit manually*/");
        output.writeLine("/* Generated on: " + CodegenConfig.getInstance().getDateHeaderSuffix()+CodegenConfig.getInstance().getVersionHeaderSuffix() + " */\n\n");
        
        if(CodegenConfig.getInstance().isUseUnderlineForIncludeProtection())
        {
            output.writeLine("#ifndef __" + fileName.toUpperCase() + "_H__");
            output.writeLine("#define __" + fileName.toUpperCase() + "_H__");
        }
        else
        {
            output.writeLine("#ifndef " + fileName.toUpperCase() + "_H");
            output.writeLine("#define " + fileName.toUpperCase() + "_H");
        }
        
        writeMachineDefinition(output, fileName, syntax, machine);

		output.writeLine("\n#endif");
	}
	
	protected void writeMachineDefinition(CodeWriter output, String fileName, SyntaxEmitter syntax,
	                                      StateMachine machine) throws CodeGenException
	{
        output.writeLine("");
        output.writeLine("");
        output.writeLine("/* Header to define simple data types. See 'AdditionalMachineInclude' */");
        output.writeLine(CodegenConfig.getInstance().getAdditionalMachineInclude());

        output.writeLine("");

        if(!CodegenConfig.getInstance().isEnableOpaqueStateMachinePattern())
        {
            writeStateEnum(output, fileName, machine);
            writeTypedefs(output, fileName, syntax);
        }
				
		/* write instance data definitions     */
		output.writeLine("/* Instance data definition of state machine */");
		if(CodegenConfig.getInstance().isUseTypedefForInstanceData())
		{
		    output.writeLine("typedef struct {");
		}
		else
		{
		    output.writeLine(instanceTypeName(fileName)+" {");
		}
		
        State topState = machine.getInitialSubstate(machine.getHierarchy().getRootState());
		output.writeLine(output.indent(1) + fileName.toUpperCase() + "_ENTRY_FLAG_T "+entryFunctionName(topState)+";");
		output.writeLine(output.indent(1) + fileName.toUpperCase() + "_STATEVAR_T "+syntax.stateVarName()+";");
		
		String declaredVars = owner.getStateVarDeclarations(fileName, machine.getHierarchy().getRootState(), machine,
		                                           fileName.toUpperCase() + "_STATEVAR_T ", ";\n");
		output.write(output.indentBlock(declaredVars, 1, false));
		
		output.writeLine("");
		output.writeLine(output.indent(1) + "/* Start of user defined attributes */");
		/* Add all the attributes in the instance data declaration */
		Iterator<InstanceVariable> j = CodegenConfig.getInstance().getInstanceAttributes().iterator();
		int arraySize;
		InstanceVariable v;
        while (j.hasNext())
        {
            v = j.next();
            if(v.getKind() != InstanceVariable.AttributeKind.NONE)
            {
                if(v.getKind() == InstanceVariable.AttributeKind.SHARED)
                {
                    output.writeLine(output.indent(1) + v.type
                            + " *" + v.name + ";");
                }
                else
                {
                    if(v.getArraySize() > 1)
                    {
                        arraySize = v.getArraySize();
                        output.writeLine(output.indent(1) + v.type
                                 + " " + v.name +"["+arraySize+"];");
                    }
                    else
                    {
                        output.writeLine(output.indent(1) + v.type
                            + " " + v.name + ";");
                    }
                }
            }
        }
		
		output.writeLine(output.indent(1) + "/* End of user defined attributes */");
		output.writeLine("");
		
       output.writeLine(output.indent(1)+ fileName.toUpperCase()+"_INST_ID_T inst_id;");
		
		if(CodegenConfig.getInstance().isUseTypedefForInstanceData())
		{
		    output.writeLine("} " + instanceTypeName(fileName) + ";");
		}
		else
		{
            output.writeLine("} ;");
		}

        if (!CodegenConfig.getInstance().isEnableOpaqueStateMachinePattern())
        {
            writeMachineHeader(output, fileName, syntax, machine);
        }
        
	    output.writeLine("");
	}

}
