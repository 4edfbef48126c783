package statediagram.codegen.output;

import util.CodeWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.emit.AbstractMachineGen.StateVarScope;
import statediagram.emit.ExprEmitter;
import statediagram.emit.LabelEmitter;
import statediagram.emit.SyntaxEmitter;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import statediagram.parser.InstanceVariable;
import statediagram.parser.UserFunction;

/**
 * Generate the C code implementation for a state machine.
 */
public class HeaderGenerator extends GeneratorBase {

	public HeaderGenerator(MachineGenerator machine) {
		super(machine);
	}

	private String selectPrefix(boolean msgProcessedDefinitionNeeded, SyntaxEmitter syntax, String machineName) {
		CodegenConfig config = CodegenConfig.getInstance();
		String msgProcessedDefinition = "";
		if (CodegenConfig.getInstance().isReturnEventProcessed() || msgProcessedDefinitionNeeded) {
			msgProcessedDefinition = syntax.toSafeIdentifier(machineName);
		}
		String otherPrefix = config.getStateMachineFunctionPrefixCFile();
		if (msgProcessedDefinition.length() != 0 && otherPrefix.length() != 0 && !msgProcessedDefinitionNeeded) {
			System.out.println("Warning: conflicting configuration flags\nBoth flags ReturnEventProcessed and StateMachineFunctionPrefixCFile are set.\nThis might be wanted. But if not set ReturnEventProcessed to 'No' or StateMachineFunctionPrefixCFile to an empty string\nReturnEventProcessed has priority\n");
			return msgProcessedDefinition;
		} else if (msgProcessedDefinition.length() != 0) {
			return msgProcessedDefinition;
		}
		return otherPrefix + " ";
	}

	/**
	 * Create a string having the definition of all methods to reset a history.
	 *
	 * @param th - head Tab header
	 * @param ind - indentation level to use
	 * @param machineName - Name of state machine starting in
	 * @param rootState - Name of state we start
	 * @param myMachine - State-machine
	 *
	 * @return Textblock to write
	 * @throws CodeGenException
	 */
	private String resetHistoryHelpers(CodeWriter th, int ind, String machineName, State rootState, StateMachine myMachine) throws CodeGenException {
		SyntaxEmitter syntax = new CStyleSyntax();
		StringBuilder out = new StringBuilder();

		// Get all descendants of the rootState
		for (State currentState : myMachine.getHierarchy().getChildren(rootState, false)) {
			if (currentState.getChildren().isEmpty() == false) {
				// There is at least one history entry for that state. So we need a reset method
				// The history entry is encoded via the pseudostate. Its value is stored at the
				// "next state"
				// Since we should not care at this point how the machine works. Simply get the
				// first
				// history pseudostate from the set and query the transitions it is involved in.
				// The transition leads to the state we want to set.
				// Get the target:
				State nextState = myMachine.getInitialSubstate(currentState);
				String func = """
						%svoid %sResetHistory%s(%s){
						\t\t%sstateVar%s=%s;
						}

						""".formatted(
							th.indent(ind), // tabs
							machineName, // state machine name
							currentState.getName(), // name of history state
							instanceParamDecl(machineName, syntax, true, true), // Variable definition of instance var if needed
							syntax.renderDefinition(StateVarScope.NONE), // variable definition
							currentState.getName(), // state name
							nextState.getName() // target state value
						);
				out.append(func);
				// A state might have history entries and transitions indirectly
				// This is the case if the nested state has history defined.
				out.append(resetHistoryHelpers(th, ind, machineName, currentState, myMachine));
			}
		}
		return out.toString();
	}

	private String isInHelpers(CodeWriter th, int ind, String machineName, StateMachine myMachine, String outerStateName) {
		String myStateName = "";
		SyntaxEmitter syntax = new CStyleSyntax();
		String defVar = syntax.renderDefinition(StateVarScope.NONE);
		CodegenConfig myConfig = CodegenConfig.getInstance();
		// Now loop through all states

		for (State currentState : myMachine.getHierarchy().getAllStates()) {
			if (currentState.isPseudoState()) {
				continue;
			}
			List<State> pathToRootState = new ArrayList<>();
			myMachine.getHierarchy().collectPath(currentState, pathToRootState);
			String funcText = th.indent(ind) + myConfig.getBoolType() + " " + machineName + "IsIn" + currentState.getName() + "(" + instanceParamDecl(machineName, syntax, false, true) + ")"
					+ " {\n" + th.indent(ind + 1) + "return((";
			for (int i = 0; i < pathToRootState.size() - 1; i++) {
				String stName = syntax.stateVarName();
				if (pathToRootState.get(i).getParent() != myMachine.getHierarchy().getRootState()) {
					// Not yet at top
					stName = stName + pathToRootState.get(i).getParent().getName();
				} else {
					// we are at top
					if (myMachine instanceof Transition) {
						stName = stName + ((Transition) myMachine).getName();
					}
				}
				funcText = funcText + "(" + defVar + stName + "== " + pathToRootState.get(i).getName() + ")";
				if (i < pathToRootState.size() - 2) {
					funcText = funcText + "&&";
				}
			}

			// The outer state must be active as well
			if (outerStateName.length() > 0) {
				funcText += " && (" + machineName + "IsIn" + outerStateName + "(" + syntax.instanceArg(false) + "))";
			}
			funcText += ") ? (" + myConfig.getBoolTrue() + ") : (" + myConfig.getBoolFalse() + "))";
			funcText += ";";
			funcText += "\n}\n\n";
			myStateName = myStateName + funcText;
			if (currentState.hasRegions()) {

				for (Transition nestedTrans : currentState.getRegions()) {
					myStateName = myStateName + isInHelpers(th, ind, machineName, nestedTrans, nestedTrans.getParent().getName());
				}
			}
		}
		return myStateName;
	}

	/**
	 * Get helper function to determine the inner most state in the statemachine
	 * that is active.
	 *
	 * @param th        - head Tab header
	 * @param myMachine statemachine
	 * @return Textblock to write
	 */
	private String innermostStateGetter(CodeWriter th, int ind, String machineName, StateMachine myMachine, SyntaxEmitter syntax) {
		StringBuffer funcText = new StringBuffer();
		List<State> innermostStates = myMachine.getHierarchy().getLeafStates();
		List<State> filteredStates = owner.orderStates(innermostStates, myMachine);
		String inst = CodegenConfig.getInstance().isUseInstancePointer() ? syntax.instanceVarName() : "";
		funcText.append("""
				%s%s_STATES_T %sGetInnermostActiveState(%s) {
				    %s%s_STATES_T innermost;

				""".formatted(th.indent(ind), machineName.toUpperCase(), machineName, instanceParamDecl(machineName, syntax, false, true), th.indent(ind + 1), machineName.toUpperCase()));
		boolean first = true;
		boolean subsequentIf = false; // no subsequent else-if at beginning
		int it1 = filteredStates.size() - 1;
		int cnt = filteredStates.size();
		while (cnt > 0) {
			if (!first && it1 >= 0) {
				subsequentIf = true; // subsequent else-if needed when not in first round
			}
			String it1Name = filteredStates.get(it1).getName();
			String it1val = filteredStates.get(it1).getName();
			if (first) {
				funcText.append("""
						%sif(%sIsIn%s(%s)) {
						    %sinnermost = %s;
						""".formatted(th.indent(ind + 1), machineName, it1Name, inst, th.indent(ind + 2), it1val));
			} else if (subsequentIf) {
				funcText.append("""
						%s} else if(%sIsIn%s(%s)) {
						    %sinnermost = %s;
						""".formatted(th.indent(ind + 1), machineName, it1Name, inst, th.indent(ind + 2), it1val));
			}
			first = false;
			cnt--;
			it1--;
		}

		funcText.append("""
				%s} else {
				    %sinnermost = __%s_LAST_STATE__;
				%s}
				%sreturn innermost;
				%s}
				""".formatted(th.indent(ind + 1), th.indent(ind + 2), machineName.toUpperCase(), th.indent(ind + 1), th.indent(ind + 1), th.indent(ind)));
		return funcText.toString();
	}

	/**
	 * Write the code to reset all history for the passed state. Will be called recursive.
	 *
	 * @param syntax    syntax emitter
	 * @param rootState state to start from
	 * @param myMachine state machine
	 * @throws CodeGenException
	 */
	private String resetHistoryBody(SyntaxEmitter syntax, State rootState, final StateMachine myMachine) throws CodeGenException {

		String myStateName = "";

		// Get all descendants of the rootState
		for (State currentState : myMachine.getHierarchy().getChildren(rootState, false)) {
			if (currentState.getChildren().isEmpty() == false) {
				// There is at least one history entry for that state. So we need a reset method
				// The history entry is encoded via the pseudostate. Its value is stored at the
				// "next state"
				// Since we should not care at this point how the machine works. Simply get the
				// first
				// history pseudostate from the set and query the transitions it is involved in.
				// The transition leads to the state we want to set.
				// Get the target:
				State nextState = myMachine.getInitialSubstate(currentState);
				myStateName = myStateName + syntax.renderDefinition(StateVarScope.NONE) + syntax.stateVarName() + currentState.getName() + " = " + nextState.getName() + ";\n";
				myStateName = myStateName + this.resetHistoryBody(syntax, currentState, myMachine);
			}
		}
		return myStateName;
	}

	public String machineCall(SyntaxEmitter syntax, String machineName) {
		return selectPrefix(false, syntax, machineName) + machineName + "(" + machineParamList(machineName, syntax) + ")";
	}

	/**
	 * Write the generated implementation file.
	 *
	 * @param machineName    machine name
	 * @param writer         output stream
	 * @param actualFileName name of the expanded source file
	 * @param myMachine      state machine to render
	 * @throws CodeGenException
	 */

	public void generate(final String machineName, final FileWriter writer, String actualFileName, final StateMachine myMachine) throws CodeGenException {
		SyntaxEmitter syntax = new CStyleSyntax();
		ExprEmitter exprEmitter = new ConditionFormatter(new CStyleSyntax());
		LabelEmitter labelEmitter = new ConsumedFlagSyntax();
		CodeWriter mycom = new CodeWriter();
		mycom.setWriter(writer);
		CodeWriter.setFileName(machineName);
		owner.writeFileHeader(mycom, syntax);
		String headerFileComment = """
				%s This file is generated from %s - do not edit manually %s
				%s Generated on: %s%s */

				""".formatted(syntax.commentStart(), actualFileName, syntax.commentEnd(), syntax.commentStart(),
						          CodegenConfig.getInstance().getDateHeaderSuffix(),
						          CodegenConfig.getInstance().getVersionHeaderSuffix() );

		mycom.writeLine(headerFileComment);
		if (myMachine.hasHeaderCode() == true) {
			mycom.writeLine(myMachine.getHeaderCode()); // add header definitions from state table
		} else {
			mycom.writeLine("""
					/* Inlcude default headers (no header definition in UML state-chart provided) */
					/* Define a header comment in your statediagram.model to define own includes here. */
					#include "%s_ext.h"
					#include "%s.h"
					""".formatted(machineName, machineName));

			if (CodegenConfig.getInstance().isValidationCall()) {
				mycom.writeLine("#include \"%s_validate.h\"\n".formatted(machineName));
			}

			if (CodegenConfig.getInstance().isTraceEnabled()) {
				mycom.writeLine("#include \"%s_trace.h\"\n".formatted(machineName));
			}

			mycom.writeLine("""

					/* Refers to external var (no header definition in UML state-chart provided) */
					/* Define a header comment in your statediagram.model to define own definitions here. */
					""");

			if (hasUserInstanceOnly()) {
				if (CodegenConfig.getInstance().getHsmFunctionUserDefinedParameter().length() == 0) {
					mycom.writeLine("extern %s_EVENT_T %s;\n".formatted(machineName.toUpperCase(), syntax.eventParamName(machineName)));
				}
			} else if (hasUserDataOnly()) {
				mycom.writeLine("extern %s *%s;\n".formatted(instanceTypeName(machineName), syntax.instanceVarName()));
			} else if (hasUserInstanceAndData()) {
				// nothing
			}
		}

		mycom.writeLine("");

		// write graphviz debug data
		if (CodegenConfig.getInstance().isOutputEnabled()) {
			try {
				String dot = owner.getDotRepresentation(myMachine);
				mycom.writeLine(dot);
			} catch (@SuppressWarnings("unused") Exception e) {
				mycom.writeLine("/* Error - could not create dot representation of the machine */");
			}

		}

		mycom.writeLine("");

		if (CodegenConfig.getInstance().userFunctions.isEmpty() == false) {
			mycom.writeLine("/* user defined functions */");
		}

		for (UserFunction next : CodegenConfig.getInstance().userFunctions) {
			if (next.isEnabled() == false) {
				continue;
			}
			StringBuilder statement = new StringBuilder();
			if (next.getParameters().isEmpty() == true && !CodegenConfig.getInstance().isUseInstancePointer()) {
				statement.append("%s %s(void)".formatted(next.getReturnType(), next.getName()));
			} else if (next.getParameters().isEmpty() == true && CodegenConfig.getInstance().isUseInstancePointer()) {
				statement.append("%s %s(%s)".formatted(next.getReturnType(), next.getName(), instanceParamDecl(machineName, syntax, true, false)));
			} else {
				ArrayList<String> parameters = new ArrayList<>();
				if (CodegenConfig.getInstance().isUseInstancePointer()) {
					parameters.add(instanceParamDecl(machineName, syntax, true, false));
				}
				for (InstanceVariable currentParameter : next.getParameters()) {
					parameters.add(currentParameter.type + " " + currentParameter.name);
				}
				statement.append("%s %s(%s)".formatted(next.getReturnType(), next.getName(), String.join(", ", parameters)));
			}
			if (next.isEnabled()) {
				String body = """
						%s {
						\t\t%s
						}

						""".formatted(statement, mycom.indentBlock(next.getBody(), 1, false));
				mycom.writeLine(body);
			} else {
				mycom.writeLine("%s;\n\n".formatted(statement));
			}
		}
		if (CodegenConfig.getInstance().userFunctions.isEmpty() == false) {
			mycom.writeLine("/* end user defined functions */");
		}
		mycom.writeLine("");
		owner.writeActionPrototypes(machineName, myMachine, CodegenConfig.getInstance(), mycom, syntax, 0);
		mycom.writeLine("");
		//
		// Now write machine function definition
		//
		mycom.writeLine(machineCall(syntax, machineName) + "{");
		{
			mycom.writeLine("\n%s%s evConsumed = %s;\n\n".formatted(mycom.indent(1), syntax.toSafeIdentifier(machineName), labelEmitter.initialValue())); // used internally by some methods when activated
		}
		if (CodegenConfig.getInstance().getHsmFunctionUserDefinedParameter().length() != 0 && CodegenConfig.getInstance().isHsmFunctionWithInstanceParameters()) {
			mycom.writeLine("""
					%s%s *%s; /* ptr to instance data */

					/* Set instance var once */
					%s%s=&(%s->%s);

					""".formatted(mycom.indent(1), instanceTypeName(machineName), syntax.instanceVarName(), mycom.indent(1), syntax.instanceVarName(), "userInstanceVar", syntax.instanceVarName()));

		}
		if (myMachine.isHierarchical()) {
			mycom.writeLine("""
					/* Create a copy of the instance data.
					   Changes during the machine execution are done on the copy
					   while tests (e.g. isIn) must use the unmodified instance data */
					%s%s%sCopy = %s%s;

					""".formatted(mycom.indent(1), instanceTypeName(machineName), syntax.instanceVarName(), CodegenConfig.getInstance().isUseInstancePointer() ? "*" : "", syntax.instanceVarName()));
		}

		mycom.writeLine(mycom.indentBlock(CodegenConfig.getInstance().getUserProperties().getProperty("AdditionalLocalMachineVars", ""), 1, false));

		String str = exprEmitter.formatOperand(owner.getInitialEntryCode(myMachine.getHierarchy().getRootState(), myMachine, 0));
		if (str.length() != 0 || CodegenConfig.getInstance().isTraceEnabled()) {
			State nState = myMachine.getInitialSubstate(myMachine.getHierarchy().getRootState());
			mycom.writeLine(
					"%s/*execute entry code of default state once to init machine */\n%sif(%s%s==1U) {\n".formatted(
							mycom.indent(1),
							mycom.indent(1), syntax.renderDefinition(syntax.resolveAccess(myMachine, myMachine.getHierarchy().getRootState(), owner.isInRegionHandler())),
							entryFunctionName(nState)));
			if (CodegenConfig.getInstance().isTraceEnabled()) {
				// Write to trace for initial state
				mycom.writeLine(mycom.indent(2) + syntax.traceCall(owner.getInitEventId()));
			}
			mycom.writeLine(mycom.indentBlock(str, 2, false));
			mycom.writeLine("%s%s%s=0U;\n%s}\n\n".formatted(mycom.indent(2),syntax.renderDefinition(syntax.resolveAccess(myMachine, myMachine.getHierarchy().getRootState(), owner.isInRegionHandler())), entryFunctionName(nState), mycom.indent(1)));
		}
		
		
		//
		// add action code if not empty and enabled
		//
		
		
		if ( myMachine.hasActionCode() ) {
			mycom.writeLine(mycom.indent(1) + "/* action code */");
			mycom.writeLine(mycom.indentBlock(myMachine.getActionCode(), 1, false));
			mycom.writeLine("");
		}
		//
		// Write transition/state code
		//
		owner.writeMachineCode(mycom, actualFileName, 1, myMachine);

		//
		// write post action code if not empty and enabled
		// 
		
		if (myMachine.hasPostActionCode()) {
			String postActionCode = myMachine.getPostActionCode();
			mycom.writeLine("");
			mycom.writeLine(mycom.indent(1) + "/* Post Action Code */");
			mycom.write(mycom.indentBlock(postActionCode, 1, false));
			mycom.writeLine("");
		}

		if (myMachine.isHierarchical()) {
			mycom.writeLine("/* Save the modified instance data */\n%s%s%s = %sCopy;\n".formatted(mycom.indent(1),(CodegenConfig.getInstance().isUseInstancePointer() ? "*" : ""), syntax.instanceVarName(), syntax.instanceVarName())); // Was already added at start. See comment there
		}
		if (CodegenConfig.getInstance().isReturnEventProcessed()) {
			mycom.writeLine("");
			mycom.writeLine(mycom.indent(1) + "/* Return flag if an event was processed */");
			mycom.writeLine(mycom.indent(1) + "return evConsumed;");
		}
		//
		// Write final stuff
		//
		mycom.writeLine("}");
		if (CodegenConfig.getInstance().isEnableOpaqueStateMachinePattern()) {
			//
			// Write method to get size of instance variable
			//
			mycom.writeLine("");
			mycom.writeLine("");
			mycom.writeLine("/* Get size of instance variable. */");
			this.sizeOfPrototype(machineName, mycom, syntax);
			mycom.writeLine(mycom.indent(0) + "{");
			mycom.writeLine(mycom.indent(1) + "return sizeof(" + instanceTypeName(machineName) + ");");
			mycom.writeLine(mycom.indent(0) + "}");
			mycom.writeLine("");
		}
		//
		// Write init method
		//
		mycom.writeLine("");
		mycom.writeLine("/* Initialize state machine */");
		initMachinePrototype(machineName, mycom, syntax);
		mycom.writeLine(" {");
		writeInitialization(myMachine, syntax, mycom);

		mycom.writeLine(mycom.indent(1) + syntax.renderDefinition(StateVarScope.NONE) + "inst_id = instId;");

		if (CodegenConfig.getInstance().getInstanceAttributes().size() > 0) {
			mycom.writeLine(mycom.indent(1) + "/* There are user defined instance variables. Intialization must be done by user code separately. */");
		}
		mycom.writeLine("");
		mycom.writeLine("}");
		//
		// Write reset method
		//
		mycom.writeLine("");
		mycom.writeLine("/* Implementation of the reset machine function */");
		mycom.writeLine("void " + machineName + "ResetMachine(" + instanceParamDecl(machineName, syntax, true, true) + ") {");
		this.writeInitialization(myMachine, syntax, mycom);
		mycom.writeLine("}");

		//
		// Function to reset history
		//
		// Internal method to reset history
		if (myMachine.getHierarchy().hasHistory()) {
			mycom.writeLine("/* Helper(s) to reset history */");
			mycom.write(this.resetHistoryHelpers(mycom, 0, machineName, myMachine.getHierarchy().getRootState(), myMachine));

		}
		mycom.writeLine("");
		mycom.writeLine("/* Helper(s) to find out if the machine is in a certain state */\n");

		mycom.write(this.isInHelpers(mycom, 0, machineName, myMachine, ""));

		//
		// State Helpers
		//
		mycom.writeLine("");
		mycom.writeLine("/* Helper to get id of innermost active state */");
		mycom.write(this.innermostStateGetter(mycom, 0, machineName, myMachine, syntax));

		owner.writeRegionHandlers(machineName, actualFileName, myMachine, syntax, labelEmitter, mycom, 0);
	}

	private void writeInitialization(final StateMachine myMachine, SyntaxEmitter syntax, CodeWriter mycom) throws CodeGenException {
		State defaultState = myMachine.getInitialSubstate(myMachine.getHierarchy().getRootState());
		//
		// Initialize state machine state variables. Is the state machine hierarchical, init all history variables. For that use method 
		// resetHistory.
		mycom.writeLine(mycom.indent(1) + syntax.renderDefinition(StateVarScope.NONE) + entryFunctionName(defaultState) + " = 1U;");
		mycom.writeLine(mycom.indent(1) + syntax.renderDefinition(StateVarScope.NONE) + syntax.stateVarName() + " = " + defaultState.getName() + ";");
		mycom.writeLine(mycom.indentBlock(resetHistoryBody(syntax, myMachine.getHierarchy().getRootState(), myMachine), 1, false));
	}
}
