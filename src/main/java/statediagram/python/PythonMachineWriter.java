package statediagram.python;

import util.CodeWriter;
import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.emit.AbstractMachineGen;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Use this class to generate a state machine in Python
 * 
 * Writes out a state machine class for python.
 * 
 * It supports two modes, use enum, or not. When not using enums the state variable is of type string.
 * If enums are used a "States" enum is generated for the list of all the states in the state machine.
 */

public class PythonMachineWriter extends AbstractMachineGen {


	PythonSyntax syntax;

	public PythonMachineWriter(StateMachine m, String machineName) {
		super(m, machineName);
		syntax = new PythonSyntax();
	}

	/**
	 * Builds the isIn&lt;State&gt; helper methods of the python class
	 */
	
	private String buildStateChecks(CodeWriter writer, int level, final String variableName, StateMachine sm) {
		String code = "";
		
		for (State state : sm.getHierarchy().getAllStates()) {
				
			if(state.isPseudoState()) continue;
			
			List<State> path = new ArrayList<State>();
			sm.getHierarchy().collectPath(state, path);
			
			String strNext = "";
			
		// path: root --> INIT --> state2 --> state 3 ..
		
		// generate def isInINIT():
			
			if(CodegenConfig.getInstance().isPythonUseFunctionAnnotation() && CodegenConfig.getInstance().isPythonUseEnums() ) {
				code += writer.indent(level)	+ "def isIn" + state.getName() + "(self) -> bool:\n";
			}else {
				code += writer.indent(level)	+ "def isIn" + state.getName() + "(self):\n";
			}
			
			
			code += writer.indent(level + 1)
					+ "return(( " + "True if(";

			for (int i = 0; i < path.size()-1; i++	) {
				
				String stateVar = "self." + syntax.stateVarName();
				
				if(path.get(i).getParent() != sm.getHierarchy().getRootState())
					stateVar = stateVar + path.get(i).getParent().getName();
				else if(sm instanceof Transition)
					stateVar = stateVar + ((Transition) sm).getName();
				
				if(CodegenConfig.getInstance().isPythonUseEnums()) {
					
					code += "(" + stateVar + " == " + syntax.stateConstPrefix() + path.get(i).getName() + ")";
				}else {
					code += "(" + stateVar + " == \"" + path.get(i).getName() + "\")";
				}

				if (i < (path.size() - 2 ))
					code += " and ";
				
				
			}

			// a state of a region is active only while the state owning the region is
			if(sm instanceof Transition)
				code += " and self.isIn" + ((Transition) sm).getParent().getName() + "()";

			code += ") else False))\n\n";
		}

		return code;
	}

	private String buildInnermostState(CodeWriter writer, int indentLevel, final String variableName, StateMachine sm) {
		StringBuffer ret = new StringBuffer();

		List<State> order = orderStates(sm.getHierarchy().getAllStates(), sm);

		if(CodegenConfig.getInstance().isPythonUseFunctionAnnotation() && CodegenConfig.getInstance().isPythonUseEnums()) {
			ret.append(writer.indent(indentLevel) + "def getInnermostActiveState(self) -> States:\n");
		}else {
			ret.append(writer.indent(indentLevel) + "def getInnermostActiveState(self):\n");
		}
		
//	    if self.isInsOn():
//	        return Events.sOn
//	    elif self.isInsOff():
//	        return Events.sOff
//	    else:
//	        return None

		Boolean firstDone = true;

		int i = order.size() - 1;

		int stateCount = order.size();
		while (stateCount > 0) {

			String id = "";

			Boolean firstCase = false;

			if (firstDone == false && i >= 0) {
				firstCase = true;
			}

			id = order.get(i).getName();

			if (firstDone) {
				ret.append(writer.indent(indentLevel + 1) + "if self.isIn" + id + "():\n");
				if(CodegenConfig.getInstance().isPythonUseEnums()) {
					ret.append(writer.indent(indentLevel + 2)
							+ "return States." + id + "\n");
				}else {
					ret.append(writer.indent(indentLevel + 2)
					+ "return \"" + id + "\"\n");					
				}

			} else {
				if (firstCase) {
					ret.append(writer.indent(indentLevel + 1) + "elif self.isIn" + id + "():\n");
					if(CodegenConfig.getInstance().isPythonUseEnums()) {
						ret.append(writer.indent(indentLevel + 2)
								+ "return States." + id + "\n");						
					}else {
						ret.append(writer.indent(indentLevel + 2)
						+ "return \"" + id + "\"\n");				
					}
				}
			}

			firstDone = false;
			stateCount--;
			i--;
		}

		ret.append(writer.indent(indentLevel + 1) + "else:\n");
		ret.append(writer.indent(indentLevel + 2) + "return None\n");

		ret.append(writer.indent(indentLevel + 1) + "\n");

		ret.append("" + writer.indent(indentLevel));

		return ret.toString();
	}
	
	public void generate(final String headerName, FileWriter fw, String sourceFileName, StateMachine sm)
			throws CodeGenException {
		fileWriter = fw;
		sourceName = sourceFileName;

		int indentation = 0;
		String versionHeader = CodegenConfig.getInstance().getVersionHeaderSuffix();

		CodeWriter w = new CodeWriter();
		w.setWriter(fw);
		CodeWriter.setFileName(headerName);

		// write namespace for code
		String ns = CodegenConfig.getInstance().getNamespace();
		if (ns.length() != 0) {
			w.writeLine(ns);
			w.writeLine("");
		}

		// write header
		writeFileHeader(w, syntax);
		w.writeLine(syntax.commentStart() + " This file is generated from " + sourceFileName
				+ " - do not edit manually " + syntax.commentEnd());

		w.writeLine(syntax.commentStart() + " Generated on: " + CodegenConfig.getInstance().getDateHeaderSuffix()
				+ versionHeader + syntax.commentEnd() + "\n\n");

		// BEGIN HEADER CODE

		if (sm.hasHeaderCode()) {
			w.writeLine(sm.getHeaderCode());
		}

		// END HEADER CODE

		if (CodegenConfig.getInstance().isPythonUseEnums()) {
			w.writeLine("from enum import Enum, auto\n");
		}

		writeMachineClass(w, indentation, sm);

		// BEGIN PROCESS EVENT FUNCTION

		 w.writeLine("");
		 w.writeLine("");

		if(CodegenConfig.getInstance().isPythonUseFunctionAnnotation() && CodegenConfig.getInstance().isPythonUseEnums()) {
			w.writeLine(w.indent(indentation + 1) + "def processEvent(self,  event : Events) -> bool:");			
		}else {
			w.writeLine(w.indent(indentation + 1) + "def processEvent(self,  event):");						
		}
		// set local variables
		 w.writeLine("");
		w.writeLine(w.indent(indentation + 2) + "self.eventConsumed=False");
		 w.writeLine("");

		// BEGIN ADDITIONAL LOCAL MACHINE VARIABLES

		// set sm local vars
		w.writeLine(w.indentBlock(CodegenConfig.getInstance().getUserProperties().getProperty("AdditionalLocalMachineVars", ""), 2, false));
		w.writeLine("");

		// END ADDITIONAL LOCAL MACHINE VARIABLES

		// BEGIN ACTION CODE FOR GENERATION
		if (sm.hasActionCode()) {
			w.writeLine(w.indent(indentation + 2) + "# action code");
			w.writeLine(w.indentBlock(sm.getActionCode(), indentation + 2, false));
			w.writeLine("");
		}
		// END ACTION CODE FOR GENERATION

		// state loop
		super.writeMachineCode(w, sourceFileName, indentation + 2, sm);

		// BEGIN POST ACTION CODE FOR GENERATION

		if (sm.hasPostActionCode()) {
			String action = sm.getPostActionCode();

			w.writeLine("");
			w.writeLine(w.indent(2) + "# Post Action Code ");
			w.write(w.indentBlock(action, 2, false));
			w.writeLine("");
		}

		// END POST ACTION CODE FOR GENERATION

		w.writeLine(w.indent(2) + "return self.eventConsumed");

		// END PROCESS EVENT FUNCTION

		// one method per region, which handles the event in the region
		for (Transition region : sm.getRegions()) {
			w.writeLine("");
			w.writeLine(w.indent(indentation + 1) + "def processEvent" + region.getName() + "(self,  event):");
			w.writeLine(w.indent(indentation + 2) + "self.eventConsumed=False");
			super.writeMachineCode(w, sourceFileName, indentation + 2, region);
			w.writeLine(w.indent(indentation + 2) + "return self.eventConsumed");
		}

		w.writeLine("");
		w.writeLine("");

		w.writeLine(w.indent(indentation + 1) + "# Helper(s) to find out if the machine is in a certain state\n");

		w.write(buildStateChecks(w, indentation + 1, headerName, sm));
		for (Transition region : sm.getRegions()) {
			w.write(buildStateChecks(w, indentation + 1, headerName, region));
		}
		w.writeLine("");
		
		
		w.writeLine(w.indent(indentation + 1) + "# Helper to get id of innermost active state\n");
		
		w.write(buildInnermostState(w, indentation + 1, headerName, sm));
		

		w.writeLine("");

	}


	/**
	 * Writes The containing python class for the state machine that is generated.
	 * The class contains the __init__ method and the errorhandler method.
	 * 
	 * @param w           ={@link CodeWriter} used for output
	 * @param indentation = {@link Integer} indicating the current indent level
	 * @param sm          ={@link StateMachine} to base the generation on
	 */

	private void writeMachineClass(CodeWriter w, int indentation, StateMachine sm) {
		Boolean hasBaseClass = false;

		if (!CodegenConfig.getInstance().getBaseClassMachineName().isEmpty()) {
			hasBaseClass = true;
		}

		try {
			
			if(CodegenConfig.getInstance().isPythonUseEnums()) {
				w.writeLine(w.indent(0) + "''' Events that can be sent to the statemachine '''");
				this.writeEvents(w, indentation, sm);
				w.writeLine("");

				w.writeLine(w.indent(0) + "''' States of the statemachine '''");
				this.writeStates(w, indentation, sm);
				w.writeLine("");			
			}
			// new python class
			w.writeLine("");
			if (hasBaseClass) {
				w.writeLine(w.indent(indentation) + "class " + machineName + "("
						+ CodegenConfig.getInstance().getBaseClassMachineName() + "):");
			} else {
				w.writeLine(w.indent(indentation) + "class " + machineName + ":");
			}
			w.writeLine("");
			indentation++;

			// init method opening statement
			w.writeLine(w.indent(indentation) + "def __init__(self, errorhandler=None):");
			w.write("\n");

			// init method body
			w.writeLine(w.indent(indentation + 1) + "''' Set state vars to default states '''");

			String code = "";
			
			if(CodegenConfig.getInstance().isPythonUseEnums()) {
				code = "self." + syntax.stateVarName() + " = "+ syntax.stateConstPrefix() + sm.getInitialSubstate(sm.getHierarchy().getRootState()).getName() + " # set init state of top state \n";				
			}else {
				code = "self." + syntax.stateVarName() + " = \""+ syntax.stateConstPrefix() + sm.getInitialSubstate(sm.getHierarchy().getRootState()).getName() + "\" # set init state of top state \n";
			}
			

			w.writeLine(w.indentBlock(code + subStateInits(machineName, sm.getHierarchy().getRootState(), sm),
					indentation + 1, false));

			w.writeLine("");
			// if we have a base class call init of it!
			if (hasBaseClass) {
				w.writeLine(w.indent(indentation + 1) + "''' call init of base class '''");
				w.writeLine(w.indent(indentation + 1) + "super().__init__()");
			}

			w.writeLine("");

// BEGIN INITIAL STATE ENTRY CODE FOR GENERATION
			code = getInitialEntryCode(sm.getHierarchy().getRootState(), sm, 0);
			if (!code.isBlank()) {
				w.writeLine(w.indent(indentation + 1) + "''' call on entry code of default states '''");
				w.writeLine(w.indentBlock(code, indentation + 1, false));
				w.writeLine("");
			}

// END INITIAL STATE ENTRY CODE FOR GENERATION

			// set eventsets
			
			if(!CodegenConfig.getInstance().isPythonUseEnums()) {
				this.writeEventSet(w, indentation + 1, sm);
			}

			// write eventConsumed var

			w.writeLine(w.indent(indentation + 1) + "self.eventConsumed=False");

			// set errorhandler
			w.writeLine("");

			w.writeLine(w.indent(indentation + 1) + "if errorhandler is None:");
			w.writeLine(w.indent(indentation + 2) + "self.ehlr=self.errorhandler");
			w.writeLine(w.indent(indentation + 1) + "else:");
			w.writeLine(w.indent(indentation + 2) + "self.ehlr=errorhandler");

			w.writeLine("");


			// set errorhandler method
			w.writeLine("");
			w.writeLine(w.indent(indentation) + "def errorhandler(self, msg):");
			w.writeLine(w.indent(indentation + 1) + "print (\"Error:\"  + msg)");

		} catch (Exception e) {
			System.out.println("Internal error creating the machine class. Please create a bug report.");
			e.printStackTrace();
		}
	}

	/**
	 * Writes the set of eventSet variables.
	 * 
	 * @param w           ={@link CodeWriter} used for output
	 * @param indentation = {@link Integer} indicating the current indent level
	 * @param sm          ={@link StateMachine} to base the generation on
	 */

	private void writeEventSet(CodeWriter w, int indentation, StateMachine sm) {
		Iterator<String> events = collectEventNames(sm).iterator();

		boolean containsNoMsgFlag = false;

		// python set literal with the event names
		w.writeLine(w.indent(indentation) + "self.events = {");

		// print list items
		while (events.hasNext()) {
			String event = events.next();

			if (event.compareTo(machineName.toUpperCase() + "_NO_MSG") == 0) {
				containsNoMsgFlag = true;
			}

			w.writeLine(w.indent(indentation + 1) + "'" + event + "',");
		}

		// add NO_MSG event
		if (!containsNoMsgFlag) {
			w.writeLine(w.indent(indentation + 1) + "'" + machineName.toUpperCase() + "_NO_MSG'");
		}

		w.writeLine(w.indent(indentation) + "}\n");
	}
	
	// Generate enum statement that holds the states of the state machine
	private void writeStates(CodeWriter w, int indentation, StateMachine sm) {
		// list definition
		
		w.writeLine(w.indent(indentation) + "class States(Enum):");	
		
	    for (State state : sm.getStates(true)) {
	        if (state.getName() != null) {
	          w.writeLine(w.indent(indentation + 1) + state.getName() + " = auto()");
	        }
	      }
	}
	
	/**
	 * Writes the enum that defines the events of the state machine.
	 * 
	 * @param w           ={@link CodeWriter} used for output
	 * @param indentation = {@link Integer} indicating the current indent level
	 * @param sm          ={@link StateMachine} to base the generation on
	 */

	private void writeEvents(CodeWriter w, int indentation, StateMachine sm) {
		// list definition
		
		w.writeLine(w.indent(indentation) + "class Events(Enum):");
		
		boolean containsNoMsgFlag = false;
		Iterator<String> events = collectEventNames(sm).iterator();

		// print list items
		while (events.hasNext()) {
			String event = events.next();

			if (event.compareTo(machineName.toUpperCase() + "_NO_MSG") == 0) {
				containsNoMsgFlag = true;
			}

			w.writeLine(w.indent(indentation + 1) + event + " = auto()");		
		}
		
		if (containsNoMsgFlag == false) {
			// add automatic statement
			w.writeLine(w.indent(indentation + 1) + machineName.toUpperCase() + "_NO_MSG = auto()");
		}

		w.writeLine(w.indent(indentation) + "\n");
	}

	/**
	 * Lists the state variables of all the composite states below s.
	 * 
	 * @param m    = {@link String} with state variable
	 * @param s    ={@link State} to start the generation from
	 * @param sm   ={@link StateMachine} to base the generation on
	 * @return one "self.stateVar&lt;name&gt;" line per composite state
	 */

	private String subStateVariables(final String m, State s, StateMachine sm) {

		// nested level, this should be generated code to the nested states.

		String code = "";

		List<State> states = sm.getHierarchy().getChildren(s, false);

		for (State state : states) {
			if (state.getChildren().isEmpty()) {
				// skip
			} else {
				code = code + "self." +syntax.stateVarName() + state.getName() + "\n";
				code = code + subStateVariables(m, state, sm);
			}
		}

		return code;
	}

	/**
	 * Recursively initializes all the state variables of the state machine to
	 * default states, if said state contains substates. It initializes substates of
	 * substates recursively.
	 * 
	 * @param m    = {@link String} with state variable
	 * @param s    ={@link State} to start the generation from
	 * @param sm   ={@link StateMachine} to base the generation on
	 * @return the python lines setting the state variables to their initial states
	 */

	private String subStateInits(final String m, State s, StateMachine sm) throws CodeGenException {

		// nested level, this should be generated code to the nested states.

		String code = "";

		List<State> states = sm.getHierarchy().getChildren(s, false);

		for (State state : states) {
			if (state.getChildren().isEmpty()) {
				// a state with regions: the state variable of each region, then those below it
				for (Transition region : state.getRegions()) {
					code = code + "self." + syntax.stateVarName() + region.getName() + " = " + syntax.stateConstPrefix()
							+ syntax.stateConst(region.getInitialSubstate(region.getHierarchy().getRootState()).getName())
							+ " # set init state of " + region.getName() + "\n";
					code = code + subStateInits(m, region.getHierarchy().getRootState(), region);
				}
			} else {	
				if(CodegenConfig.getInstance().isPythonUseEnums()) {
					
					code = code + "self." +syntax.stateVarName() + state.getName() + " = " + syntax.stateConstPrefix() + sm.getInitialSubstate(state).getName() +
							" # set init state of " + state.getName() + "\n";
				}else {
					code = code + "self." +syntax.stateVarName() + state.getName() + " = \"" + syntax.stateConstPrefix() + sm.getInitialSubstate(state).getName() +
							"\" # set init state of " + state.getName() + "\n";										
				}
				code = code + subStateInits(m, state, sm);
			}
		}

		return code;
	}
	
}
