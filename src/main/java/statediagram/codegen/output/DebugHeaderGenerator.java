package statediagram.codegen.output;

import util.CodeWriter;
import java.io.FileWriter;
import java.util.Iterator;
import java.util.Set;

import codegen.CodegenConfig;
import statediagram.emit.SyntaxEmitter;
import statediagram.model.State;
import statediagram.model.StateMachine;

/**
 * Generate the debug header file.
 */
public class DebugHeaderGenerator extends GeneratorBase {

	/**
	 * Create a new debug header writer.
	 *
	 * @param machine owning machine generator
	 */
	public DebugHeaderGenerator(MachineGenerator machine) {
		super(machine);
	}

	/**
	 * Write the debug header file.
	 */
	public final void generate(String machineName, FileWriter fo, String actualHierarchicalFile, StateMachine myMachine) {
		CodeWriter head = new CodeWriter();
		head.setWriter(fo);
		SyntaxEmitter syntax = new CStyleSyntax();
		owner.writeFileHeader(head, syntax);
		head.writeLine("/* This file is generated from " + actualHierarchicalFile + " - do not edit manually */");
		head.writeLine("/* Generated on: " + CodegenConfig.getInstance().getDateHeaderSuffix() + CodegenConfig.getInstance().getVersionHeaderSuffix() + " */\n\n");
		head.writeLine("");
		head.writeLine("");
		if (CodegenConfig.getInstance().isUseUnderlineForIncludeProtection()) {
			head.writeLine("#ifndef __" + (machineName + "_dbg").toUpperCase() + "_H__");
			head.writeLine("#define __" + (machineName + "_dbg").toUpperCase() + "_H__");
		} else {
			head.writeLine("#ifndef " + (machineName + "_dbg").toUpperCase() + "_H");
			head.writeLine("#define " + (machineName + "_dbg").toUpperCase() + "_H");
		}
		this.writeBody(machineName, head, myMachine);
		head.writeLine("\n#endif");
	}

	private final void writeBody(String machineName, CodeWriter head, StateMachine myMachine) {
		CodegenConfig myConfig = CodegenConfig.getInstance();
		String stateEnumName = "__" + machineName.toUpperCase() + "_LAST_STATE__";
		head.writeLine("");

		head.writeLine("/* State names */");
		// User configurable string type
		head.writeLine(CodegenConfig.getInstance().getTypeOfDbgString() + " " + machineName + "_states[]=");
		head.write(head.indent(1) + "\"");
		for (State nextState : myMachine.getStates(true)) {
			if (nextState.getName() != null) {
				head.write(nextState.getName() + "\\0");
			}
		}
		head.write(stateEnumName + "\\0");
		head.write("\";");
		head.writeLine("");
		head.writeLine("");
		head.writeLine("");
		head.writeLine("/* State values */");
		head.writeLine("const unsigned short " + machineName + "_state_values[]={");
		Iterator<State> it = myMachine.getStates(true).iterator();
		head.write(head.indent(1));
		State nextState;
		while (it.hasNext()) {
			nextState = it.next();
			if (nextState.getName() != null) {
				head.write(nextState.getName() + ",");
			}
		}
		head.write(stateEnumName);
		head.writeLine("\n};");

		head.writeLine("");
		head.writeLine("");
		head.write("#define InnermostStates \"");
		Iterator<State> innermostIt = myMachine.getHierarchy().getLeafStates().iterator();
		while (innermostIt.hasNext()) {
			State st = innermostIt.next();
			String nn = st.getName();
			if (nn != null) {
				head.write(nn);
				if (innermostIt.hasNext()) {
					head.write(",");
				} else {
					head.write(";\"");
				}
			}
		}
		head.writeLine("");
		head.writeLine("const unsigned short " + machineName + "_state_idx[]={");
		head.write(head.indent(1) + "0,");
		int it1AccLength = 0;
		int it1Length;
		for (State nextStateIT1 : myMachine.getStates(true)) {
			if (nextStateIT1.getName() != null) {
				it1Length = nextStateIT1.getName().length() + 1; // +1 for \0 byte
				it1AccLength += it1Length;
				head.write(it1AccLength + ",");
			}
		}

		head.write("" + (it1AccLength + (stateEnumName.length() + 1)));

		head.write("};");
		head.writeLine("");
		head.writeLine("");
		int eventFirstValue = Integer.valueOf(myConfig.getUserProperties().getProperty("EventFirstValue")).intValue();
		head.writeLine("#define " + machineName.toUpperCase() + "_EVENT_START " + eventFirstValue);
		head.writeLine("");
		Set<String> transSet = myMachine.getEventNames(false);
		if (CodegenConfig.getInstance().isVerbose()) {
			System.out.println("transSet in C2GenDebugHeader = " + transSet);
		}

		Iterator<String> it1 = transSet.iterator();
		head.writeLine("");
		head.writeLine("/* Event names */");
		// User configurable string type
		head.writeLine(CodegenConfig.getInstance().getTypeOfDbgString() + " " + machineName + "_events[]=");
		head.write(head.indent(1) + "\"");
		boolean hasNoMsg = false;
		while (it1.hasNext()) {
			String evName = it1.next();
			if (evName.compareTo("NO_MSG") == 0) {
				hasNoMsg = true;
			}
			head.write(evName + "\\0");
		}
		if (hasNoMsg == false) {
			head.write("NO_MSG\\0");
		}
		head.write("\";");
		head.writeLine("");
		head.writeLine("");
		String noMsgEnum = machineName.toUpperCase() + "_NO_MSG";
		head.writeLine("");
		head.writeLine("/* Event values */");
		head.writeLine("const unsigned short " + machineName + "_event_values[]={");
		// Like states we count by enum value
		boolean hasNoMsgEnum = false;
		it1 = transSet.iterator();
		head.write("" + head.indent(1));
		while (it1.hasNext()) {
			String evName = it1.next();
			if (evName.compareTo(noMsgEnum) == 0) {
				hasNoMsgEnum = true;
			}
			head.write(evName + ",");
		}
		if (hasNoMsgEnum == false) {
			head.write(noMsgEnum);
		}
		head.writeLine("\n};");
		head.writeLine("");
		head.writeLine("");

		head.writeLine("/* Helper to map event enum value to an index starting from 0 */");
		head.writeLine("/* Needed if the event enum value is not just 0,1,2,... */");
		head.writeLine("unsigned short " + machineName + "_map_event_enum(unsigned short evt){");
		head.writeLine(head.indent(1) + "unsigned short i;");
		head.writeLine(head.indent(1) + "for(i=0; i<" + transSet.size() + ";i++){");
		head.writeLine(head.indent(2) + "if(" + machineName + "_event_values[i]==evt) return i;");
		head.writeLine(head.indent(1) + "}");
		head.writeLine(head.indent(1) + "return " + transSet.size() + "; /* should never be reached */");
		head.writeLine("}");
		head.writeLine("");
		head.writeLine("");

		head.writeLine("/* Helper to map state enum value to an index starting from 0 */");
		head.writeLine("/* Needed if the event enum value is not just 0,1,2,... */");
		head.writeLine("unsigned short " + machineName + "_map_state_enum(unsigned short state){");
		head.writeLine(head.indent(1) + "unsigned short i;");
		head.writeLine(head.indent(1) + "for(i=0; i<" + myMachine.getStates(true).size() + ";i++){");
		head.writeLine(head.indent(2) + "if(" + machineName + "_state_values[i]==state) return i;");
		head.writeLine(head.indent(1) + "}");
		head.writeLine(head.indent(1) + "return " + myMachine.getStates(true).size() + "; /* should never be reached */");
		head.writeLine("}");
		head.writeLine("");
		head.writeLine("");
		// Now get to same for events
		head.writeLine("");
		head.writeLine("const unsigned short " + machineName + "_evt_idx[]={");
		head.write(head.indent(1) + "0,");

		int it2Length = 0;
		it1 = transSet.iterator();
		while (it1.hasNext()) {
			it2Length += (it1.next().length() + 1);
			if (it1.hasNext()) {
				head.write(it2Length + ",");
			} else {
				head.write("" + it2Length);
			}
		}
		head.write("\n};");

		// User configurable string type
		head.writeLine("");
		head.writeLine("");
		head.writeLine(CodegenConfig.getInstance().getTypeOfDbgString() + "* " + machineName + "GetNameByState(unsigned short state){");
		head.writeLine(head.indent(1) + "unsigned short idx = " + machineName + "_map_state_enum(state);");
		head.writeLine(head.indent(1) + "return " + machineName + "_states+" + machineName + "_state_idx[idx];");
		head.writeLine("}");
		head.writeLine("");
		head.writeLine(CodegenConfig.getInstance().getTypeOfDbgString() + "* " + machineName + "GetNameByEvent(" + machineName.toUpperCase() + "_EVENT_T evt){");
		head.writeLine(head.indent(1) + "unsigned short idx = " + machineName + "_map_event_enum((unsigned short)evt);");
		head.writeLine(head.indent(1) + "return " + machineName + "_events+" + machineName + "_evt_idx[idx];");
		head.writeLine("}");
		head.writeLine("");
	}

}
