package statediagram.codegen.output;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import codegen.CodegenConfig;
import util.CodeWriter;
import statediagram.emit.SyntaxEmitter;
import statediagram.hamming.HammingCode;
import statediagram.model.OrderedTransitions;
import statediagram.model.StateMachine;
import statediagram.model.Transition2;

/**
 * Generates state machine Validation
 * 
 * <pre>
 * This module generates the files xxx_validate.h and xxx_validate.c
 *   where 'xxx' is the name of the state machine. The generated xxx_validate.c contains a
 * hash-table (implemented as an array) containing all the available transitions in 
 * the state-machine. The generated validate function looks up a transition in this table.
 * The generated xxx_validate.h declares the validation handler and the validate function.
 *
 * The hash code of the transition is defined as:
 * 
 *  from * (no of states) + to
 *
 *  or, if hamming codes are used for the states, with the encoded
 *  state indices and the code of the last-state sentinel as multiplier.
 * </pre>
 * 
 * @see statediagram.codegen.output.GeneratorBase
 * @see statediagram.codegen.output.MachineGenerator
 **/
public class ValidateGenerator extends GeneratorBase
{
	/**
	 * Constructor for writing state machine Validation
	 *
	 * @param rootPlugin MachineGenerator holding global data
	 **/
	// ----------------------------------------------------------------------------
	ValidateGenerator(MachineGenerator rootPlugin)
	{
		super(rootPlugin);
	}

	// ----------------------------------------------------------------------------
	private final void writeValidateHeader(String piMachineName, CodeWriter out)
	{
		 CodegenConfig generatorConfig = CodegenConfig.getInstance();
		    String name = piMachineName;
	        String typeName = piMachineName.toUpperCase()+"_STATES_T";

		    if (CodegenConfig.getInstance().isUseUnderlineForIncludeProtection()) {
		        out.writeLine("#ifndef __" + name.toUpperCase() + "VALIDATE_H__");
                out.writeLine("#define __" + name.toUpperCase() + "VALIDATE_H__");
		    }
		    else {
		        out.writeLine("#ifndef " + name.toUpperCase() + "VALIDATE_H");
		        out.writeLine("#define " + name.toUpperCase() + "VALIDATE_H");

		    }

			out.writeLine("");
			out.writeLine("");
			out.writeLine(CodegenConfig.getInstance().getAdditionalValidateIncludes());
			out.writeLine("#include \"" + name + "_ext.h\"");
			out.writeLine("#include \"" + name + ".h\"");

			out.writeLine("");
			out.writeLine("/* Prototype of the validation handler.                                         */");
			out.writeLine("/* You have to implement this function yourself and define your own             */");
			out.writeLine("/* reaction if the validation fails.                                            */");
			out.writeLine("void "+name+"ValidationHandler("+typeName+" from, "+typeName+" to, "+ generatorConfig.getUint8Type()+" machineId);");
			
			out.writeLine("");
			out.writeLine("");
			out.writeLine("");
			
			out.writeLine("/* Prototype of the validate function */");
			out.writeLine("/* To be called by the xxxValidationHandler */");
			out.writeLine(generatorConfig.getBoolType()+" "+name+"Validate("+generatorConfig.getUint16Type()+" from, "+generatorConfig.getUint16Type()+" to);");
			out.writeLine("");
			out.writeLine("#endif");
			out.writeLine("");
			return;

	}
	
	// ----------------------------------------------------------------------------
	private final void writeTransitionTable(String piMachineName, CodeWriter out, StateMachine machine)
	{
		    CodegenConfig generatorConfig = CodegenConfig.getInstance();
			String name = piMachineName;
	        List<?> states = machine.getStates(true); 
	        HammingCode encoder = new HammingCode(states.size()+1,generatorConfig.getHammingDistance());
	        int hammingCode = 0;
	        try {
	          hammingCode = encoder.getCode(encoder.getSize()-1);
            }
            catch (Exception e1) {
                System.out.println("Internal error in creating the validation table. Submit a bug report");
                System.exit(1);
            }

			out.writeLine("");
			out.writeLine("#include \"" + name + "_validate.h\"");
			out.writeLine("");

			out.writeLine("#define SIZE_TRANSITION_TABLE ("+ countTransitions(machine) + "U)");
			if(generatorConfig.isUseHammingCodesForStates())
			{
                out.writeLine("#define TRANSITION(from,to)  ("+generatorConfig.getUint16Type()+")((("+ "from) * "+hammingCode+"U) + "+"(to))");
			}
			else
			{
			    out.writeLine("#define TRANSITION(from,to)  ("+generatorConfig.getUint16Type()+")((("+ "from) * "+states.size()+"U) + "+"(to))");
			}

			out.writeLine("");
			out.writeLine("/* Hash table of valid transitions */");
			out.writeLine("static const "+generatorConfig.getUint16Type()+" valid_transitions[] = {");

			/* print all transitions */
			List<String> stateNames = machine.getStateNames(true); 
			List<Transition2> t = machine.getTransitions(machine.getHierarchy().getRootState().getName(),StateMachine.QuoteMode.ESCAPE_QUOTATION_MARKS,StateMachine.TransitionFilter.RESOLVE_TRANS2_CHOICES,true);
			String sourceStateName;
			String targetStateName;
			List<Integer> done = new ArrayList<Integer>();
			int code=0;
			int codeLength = states.size();
            Iterator<Transition2> iv = t.iterator();
            while (iv.hasNext())
            {
                Transition2 te = iv.next();
                String rawSourceStateName = te.getSourceId();
                String rawTargetStateName = te.getTargetId();
                if (machine.findState(rawSourceStateName, false) instanceof OrderedTransitions)
                {
                    continue;   // No further processing, ignore choice
                }
                sourceStateName = machine.findState(rawSourceStateName, false).getName();
                targetStateName = machine.findState(rawTargetStateName, false).getName();
                try
                {
                    if (generatorConfig.isUseHammingCodesForStates())
                    {
                        code = encoder.getCode(stateNames.indexOf(sourceStateName)) * hammingCode
                                + encoder.getCode(stateNames.indexOf(targetStateName));
                    }
                    else
                    {
                        code = stateNames.indexOf(sourceStateName) * codeLength
                                + stateNames.indexOf(targetStateName);
                    }
                }
                catch (Exception e)
                {
                    System.out.println("Internal error in creating the validation table. Submit a bug report");
                    System.exit(1);
                }
                
                if (done.contains(code))
                {
                    continue;   // No further processing
                }
                out.writeIndented(code + "U , /* " + sourceStateName + "->" + targetStateName + " */",
                                               1);
                done.add(code);
            }
			out.writeLine("};");
			out.writeLine("");

			out.writeLine("");
			out.writeLine(generatorConfig.getBoolType()+" "+name+"Validate("+generatorConfig.getUint16Type()+" from, "+generatorConfig.getUint16Type()+" to){");

			out.writeLine("");
			out.writeIndented(generatorConfig.getUint16Type()+" hash = TRANSITION(from,to);",1);
			out.writeIndented(generatorConfig.getUint16Type()+" x;",1);
			out.writeIndented(generatorConfig.getBoolType()+" retVal="+generatorConfig.getBoolFalse()+";",1);

			out.writeLine("");
			out.writeIndented("for(x = 0U; x < SIZE_TRANSITION_TABLE; x ++)",1);
			out.writeIndented("{",1);
			out.writeIndented("if(valid_transitions[x] == hash)",2);
			out.writeIndented("{",2);
			out.writeIndented("retVal = "+generatorConfig.getBoolTrue()+";",3);
			out.writeIndented("break;",3);
			out.writeIndented("}",2);
			out.writeIndented("}",1);

			out.writeIndented("/* return result value */",1);

			out.writeIndented("return retVal;",1);
			out.writeLine("}");
	}

	// ----------------------------------------------------------------------------
	private int countTransitions(StateMachine machine)
	{
		/* count all distinct transitions */
		List<Transition2> t = machine.getTransitions(machine.getHierarchy().getRootState().getName(),StateMachine.QuoteMode.ESCAPE_QUOTATION_MARKS,StateMachine.TransitionFilter.RESOLVE_TRANS2_CHOICES,true);

		List<String> done = new ArrayList<String>();

		String sourceStateName;
		String targetStateName;
        Iterator<Transition2> iv = t.iterator();
        while (iv.hasNext())
        {
            Transition2 te = iv.next();
            String rawSourceStateName = te.getSourceId();
            String rawTargetStateName = te.getTargetId();
            if (machine.findState(rawSourceStateName, false) instanceof OrderedTransitions)
            {
                continue;   // No further processing, Ignore choice
            }
            sourceStateName = machine.findState(rawSourceStateName, false).getQualifiedName();
            targetStateName = machine.findState(rawTargetStateName, false).getQualifiedName();

            if (done.contains(sourceStateName + "->" + targetStateName))
            {
                continue;   // No further processing
            }
            done.add(sourceStateName + "->" + targetStateName);
        }

		return done.size();
	}

	// ----------------------------------------------------------------------------
	/**
	 * Write Transition Table file for state machine 
	 *
	 * @param piMachineName machine name
	 * @param writer file to write to
	 * @param SCXMLfileName name of the source file
	 * @param machine parsed state machine
	 */
	public final void writeTransitionFile(String piMachineName, FileWriter writer, String SCXMLfileName, StateMachine machine)
	{
	    CodegenConfig config = CodegenConfig.getInstance();
	    String buildNumber = config.getVersionHeaderSuffix();
		SyntaxEmitter cs = new CStyleSyntax();
		CodeWriter localCode = new CodeWriter();
		localCode.setWriter(writer);
		/* header comment */
		owner.writeFileHeader(localCode, cs);

		localCode.writeLine((cs.commentStart()+" This file is generated from " + SCXMLfileName + " - do not edit manually " + cs.commentEnd()));
		localCode.writeLine((cs.commentStart()+" Generated on: " + config.getDateHeaderSuffix()+buildNumber + " */\n\n"));

		writeTransitionTable(piMachineName, localCode, machine);

		return;
	}

	// ----------------------------------------------------------------------------
	/**
	 *  Write Validation file 
	 *
	 * @param piMachineName machine name
	 * @param writer file to write to
	 * @param SCXMLfileName name of the source file
	 */
	public final void writeValidateFile(String piMachineName, FileWriter writer, String SCXMLfileName)
	{
        String buildNumber = CodegenConfig.getInstance().getVersionHeaderSuffix();
		SyntaxEmitter cs = new CStyleSyntax();
		CodeWriter localCode = new CodeWriter();
		localCode.setWriter(writer);
		/* header comment */
		owner.writeFileHeader(localCode, cs);

	    localCode.writeLine((cs.commentStart()+" This file is generated from " + SCXMLfileName + " - do not edit manually " + cs.commentEnd()));
	    localCode.writeLine((cs.commentStart()+" Generated on: " + CodegenConfig.getInstance().getDateHeaderSuffix()+buildNumber + " */\n\n"));
        this.writeValidateHeader(piMachineName, localCode);
        localCode.writeLine("");
        return;
	}
}
