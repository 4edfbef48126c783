package statediagram.golang;

import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import util.CodeWriter;
import util.KeywordScanner;
import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.emit.AbstractMachineGen;
import statediagram.model.RootState;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import statediagram.paths.StringEscaper;
import statediagram.simulator.EventInfo;

public class GoGenerator extends AbstractMachineGen {

	StateMachine statechart;
	String machineName;
	CodegenConfig context;
	
	int indentLevel = 0;
	
	CodeWriter writer;

	public GoGenerator(StateMachine sm, String machineName) {
		super(sm, machineName);
		syntax = new GoCodeWriter(machineName);		
	}
	
	/**
	 * Generate go source code.
	 * @param machineName	Name of the state machine
	 * @param fw		The file writer object the code is written to
	 * @param fileName	Name of the file containing the statediagram.model
	 * @param sm		The main state machine
	 * @throws CodeGenException
	 */	
	public void generate(String machineName, FileWriter fw, String fileName, StateMachine sm) throws CodeGenException{
		fileWriter = fw;
		this.sourceName = fileName;
		this.statechart = sm;
		this.machineName = machineName;
		context = CodegenConfig.getInstance();
		
		String versionInfoSuffix = CodegenConfig.getInstance().getVersionHeaderSuffix();
		
		writer = new CodeWriter();
		writer.setWriter(fw);
		CodeWriter.setFileName(machineName);
		
		writeFileHeader(writer, syntax);
		
		writer.writeLine(syntax.commentStart() + " This file is generated from " + fileName + " - do not edit manually " + syntax.commentEnd());
		writer.writeLine(syntax.commentStart() + " Generated on: " + CodegenConfig.getInstance().getDateHeaderSuffix() + versionInfoSuffix + syntax.commentEnd() + "\n\n");
		writer.writeLine("");		
		
		writePackageClause();

		writeCustomCode();

		// generate data structures
		writeConstants();
		writeLookupTables();
		writeStateType();
		writeStringMaps();

		// generate guards
		writeStateGuards(statechart, false);
		writeIsInFunctions();
			
		writer.writeLine("");
		
		writeInit();
		writeCopyFunction();
		writeCopyBackFunction();
		writeProcessEvent();
		
		// generate region processing functions
		writeRegionFunctions();
	}

	/**
	 * Generates the Process Event Function which handles all events.
	 * @throws CodeGenException
	 */
	private void writeProcessEvent() throws CodeGenException {
		// writer is a member variable to write output
		StringWriter acwriter = new StringWriter();
		acwriter.append(writer.newline());		
		acwriter.append("// State machine event handler").append(writer.newline());
		String baseMachinePrefix = context.getBaseClassMachineName();
		if(context.hasBaseClassMachine()) {
			acwriter.append("func (smBase *").append(baseMachinePrefix).append(")");
		} else {
			acwriter.append("func (sm *").append(toGoName(machineName)).append(")");
		}
		acwriter.append(" ProcessEvent(msg "+toGoName(machineName) +"Event) (int, error) {").append(writer.newline());
	
		acwriter.append(writer.indent(1)).append("var err error = nil").append(writer.newline())
						  .append(writer.indent(1)).append("var eventConsumed").append(" int = 0").append(writer.newline());
		acwriter.append(writeEventVars(statechart.getHierarchy().getRootState()));						  
		acwriter.append(writer.newline());
		
		if (context.hasBaseClassMachine()) {
			acwriter.append(writer.indent(1) + "var sm = smBase.Statemachine").append(writer.newline());
			acwriter.append(writer.newline());
		}
		acwriter.append(writer.indent(1) + "if !sm.isInit {").append(writer.newline());
		if (context.hasBaseClassMachine()) {
			acwriter.append(writer.indent(2) + "err = smBase.Init()").append(writer.newline());
		} else {
			acwriter.append(writer.indent(2) + "err = sm.Init()").append(writer.newline());
		}		
		acwriter.append(writer.indent(2) + "if err != nil {").append(writer.newline());
		acwriter.append(writer.indent(3) + "return -1, err").append(writer.newline());
		acwriter.append(writer.indent(2) + "}").append(writer.newline());
		acwriter.append(writer.indent(1) + "}").append(writer.newline());
		acwriter.append(writer.newline()); // intentionally empty line
		
		acwriter.append(writer.newline()); // intentionally empty line
		
		acwriter.append(writer.indent(1) + "/* Create a copy of the instance data.")
								 .append(writer.newline());

		acwriter.append(writer.indent(1) + "   Changes during the machine execution are done on the copy ")
							      .append(writer.newline());

		acwriter.append(writer.indent(1) + "   while tests (e.g. isIn) must use the unmodified instance data */").append(writer.newline());

		acwriter.append(writer.indent(1) + "var smCopy *" + toGoName(machineName)+ "= sm.Copy();").append(writer.newline());
		acwriter.append(writer.newline());
		String addVars = CodegenConfig.getInstance().getUserProperties().getProperty("AdditionalLocalMachineVars", "");
		if (!addVars.isBlank()) {
			acwriter.append(writer.indentBlock(addVars,  1, false));
			acwriter.append(writer.newline());
		}
		
		if (statechart.hasActionCode() == true) {
			acwriter.append(writer.indent(indentLevel + 1) + "/* action code */")
					.append(writer.newline());

			String actionCode = statechart.getActionCode();
			acwriter.append(writer.indentBlock(actionCode, indentLevel + 1, false)).append(writer.newline());
			acwriter.append("").append(writer.newline());
		}
		
		writer.writeLine(acwriter.toString());
		// write code for transitions.
		super.writeMachineCode(writer, sourceName, 1, statechart);

		acwriter = new StringWriter();
		
		acwriter.append(writer.newline());
		acwriter.append(writer.indent(indentLevel + 1) + "// Copy state variables back")
				.append(writer.newline());
		if (CodegenConfig.getInstance().hasBaseClassMachine()) {
			acwriter.append(writer.indent(indentLevel + 1) + "sm.copyBack(smCopy);")
				.append(writer.newline());
		} else {
			acwriter.append(writer.indent(indentLevel + 1) + "sm.copyBack(smCopy);")
				.append(writer.newline());
		}
		
		acwriter.append("");
		if (statechart.hasPostActionCode()) {
			String actionCode = statechart.getPostActionCode();
			acwriter.append(writer.newline());
			acwriter.append(writer.indent(1) + "// Post Action Code").append(writer.newline());
			acwriter.append(writer.indentBlock(actionCode, 2, false)).append(writer.newline());
			acwriter.append(writer.newline());
		}

		// end event handler
		acwriter.append(writer.indent(1)).append("return eventConsumed, err").append(writer.newline());
		acwriter.append("}").append(writer.newline()) ;
		writer.write(acwriter.toString());
	}

	/**
	 * Declares an eventConsumed variable for each region below the given root state.
	 */
	private String writeEventVars(RootState state) {
		StringWriter acwriter = new StringWriter();
		List<String> regions = statechart.getRegionLabels(state);
		for(int i = 0; i< regions.size(); i++) {
			acwriter.append(writer.indent(1)).append("var eventConsumed"+regions.get(i)).append(" int = 0").append(writer.newline());
		}
		return acwriter.toString();
	}

	/**
	 * Writes one event processing function per region.
	 */
	private void writeRegionFunctions() throws CodeGenException {
		writer.writeLine("");
		writer.writeLine("");
		
		for (Transition region : statechart.getRegions()) {
			writer.writeLine("");
			writer.writeLine("");
			String baseClassMachineSpecifier = "";
			if (context.hasBaseClassMachine()) {
				baseClassMachineSpecifier = ", smBase *" + context.getBaseClassMachineName();
			}
			writer.writeLine(writer.indent(indentLevel) + "// Region code for state " + region.getName());
			writer.writeLine("func (sm *"+toGoName(machineName)+") processEvent" + region.getName() + "(msg "+toGoName(machineName) +"Event, smCopy* " + toGoName(machineName) + baseClassMachineSpecifier +") (int, error) {");
			writer.writeLine(writer.indent(indentLevel + 1) + "var eventConsumed int = 0");
			writer.writeLine(writeEventVars(region.getHierarchy().getRootState()));
			writer.writeLine(writer.indent(indentLevel + 1) + "var err error = nil");
			writeMachineCode(writer, this.sourceName, indentLevel + 1, region);
			writer.writeLine("");
			writer.writeLine(writer.indent(indentLevel + 1) + "return eventConsumed, err");			
			writer.writeLine(writer.indent(indentLevel) + syntax.handlerBodyEnd());
			writer.writeLine("");
			writer.writeLine("");
		}
	}

	private void writeCopyFunction() throws CodeGenException {
		String machineNameCamelCase = toGoName(machineName);
		int indent = 1;
		StringWriter acwriter = new StringWriter();
		acwriter.append("// Copy function of state machine data").append(writer.newline());		
		acwriter.append("func (o *"+machineNameCamelCase +") Copy() *"+machineNameCamelCase+" {").append(writer.newline());
		acwriter.append(writer.indent(indent) + "return &" + machineNameCamelCase + " {").append(writer.newline());
		acwriter.append(writer.indent(indent + 1) +syntax.stateVarName() + " : o." + syntax.stateVarName() + "," + writer.newline());
		String initCode 
			= this.stateVarCopyCode(statechart.getHierarchy().getRootState(), statechart);
		acwriter.append(writer.indentBlock(initCode, 2, false)).append(writer.newline());
		acwriter.append(writer.indent(indent + 1) + "isInit : o.isInit,").append(writer.newline());
		acwriter.append(writer.indent(indent + 1) + "}").append(writer.newline());
		acwriter.append(writer.indent(indent) + "}").append(writer.newline());

		writer.write(acwriter.toString());
		writer.writeLine("");
	}

	private void writeCopyBackFunction() throws CodeGenException {
		String machineNameCamelCase = toGoName(machineName);		
		StringWriter acwriter = new StringWriter();

		acwriter.append("// Copy back function of state machine data").append(writer.newline());		
		acwriter.append("func (sm *"+machineNameCamelCase +") copyBack(copy *"+machineNameCamelCase+") {").append(writer.newline());
		acwriter.append(writer.indent(1) + "sm." + syntax.stateVarName() + " = " + "copy." + syntax.stateVarName() + writer.newline());
		String initCode 
			= this.stateVarCopyBackCode(statechart.getHierarchy().getRootState(), statechart);
		acwriter.append(writer.indentBlock(initCode, 1, false)).append(writer.newline());
		acwriter.append(writer.indent(1) + "sm.isInit = copy.isInit").append(writer.newline());

		acwriter.append(writer.indent(0) + "}").append(writer.newline());

		writer.write(acwriter.toString());
		writer.writeLine("");
	}

	private void writeInit() throws CodeGenException {
		StringWriter acwriter = new StringWriter();
		acwriter.append("// Initialize state machine").append(writer.newline());
		
		String baseMachinePrefix = context.getBaseClassMachineName(); 
		if (context.hasBaseClassMachine()) {
			acwriter.append("func (smBase *"+baseMachinePrefix + ")");
		} else {
			acwriter.append("func (sm *"+toGoName(machineName) +")");
		}
		acwriter.append(" Init() (error) {").append(writer.newline());
		if (context.hasBaseClassMachine()) {
			acwriter.append(writer.newline());
			acwriter.append(writer.indent(1) + "var sm = smBase.Statemachine").append(writer.newline());
			acwriter.append(writer.newline());
		}
		
		acwriter.append(writer.indent(1)).append("var err error = nil").append(writer.newline());

		acwriter.append(writer.indent(1) + "// Set state vars to default states" + "\n");
		acwriter.append(writer.indent(1) + "sm." + syntax.stateVarName() + " = " + syntax.stateConstPrefix() + toGoName(statechart.getInitialSubstate(statechart.getHierarchy().getRootState()).getName()) + " /* set init state of top state */"  + "\n");
		String initCode 
			= this.stateVarInitCode(statechart.getHierarchy().getRootState(), statechart);		
		acwriter.append(writer.indentBlock(initCode, 1, false)).append(writer.newline());
		acwriter.append(writer.indent(1) + "sm.isInit = true").append(writer.newline());

		String initCodeSubstates 
				= this.getInitialEntryCode(statechart.getHierarchy().getRootState(), statechart, 0);	
		if (!(initCodeSubstates.length() == 0)) {
			acwriter.append(writer.indentBlock(initCodeSubstates, 1, false)).append(writer.newline());
		}
		acwriter.append(writer.indent(1)).append("return err").append(writer.newline());
		acwriter.append("}");
		writer.write(acwriter.toString());
		writer.writeLine("");
	}

	/**
	 * Generates the isIn functions for the states of every region.
	 * @throws CodeGenException 
	 */
	private void writeIsInFunctions() throws CodeGenException {

		// looping over all regions of the main machine
		for (Transition state : statechart.getRegions()) {
			// generate the guard conditions for "Is In" testing
			writeStateGuards(state, true);
		}
	}

	private void writeStateGuards(StateMachine sm, boolean prefixedWithRegion) throws CodeGenException {
		
		String guardCode = "";
		
		for (State state : sm.getHierarchy().getAllStates()) {

			// guards are not generated for excluded states
			if (state.isPseudoState()) {
				continue;
			}

			// generate test (guard) functions
			guardCode += this.writeIsInFunction(state, sm, prefixedWithRegion);
		}

		writer.write(guardCode);
	}

	/**
	 * Construct the isIn function for a given state. The assumption is that
	 * there is only one hierarchy. I.e. the code assumes that every state
	 * appears only once in the whole state machine.
	 * @param state						State to create isIn method for
	 * @param sm						Statemachine/region
	 * @param prefixedWithRegionName	Prefix function name with region name
	 * @return							Generated code string
	 * @throws CodeGenException			
	 */
	String writeIsInFunction(State state, StateMachine sm, boolean prefixedWithRegionName) throws CodeGenException {
		String inStateTestCode = "";

		// get path to top level
		List<State> tranitionPath = new ArrayList();

		sm.getHierarchy().collectPath(state, tranitionPath);

		// generate code for each path element		
		String guardCode = "func (sm *"+toGoName(machineName)+") IsIn" + state.getName() + "() (bool) {";
		String declCode = guardCode + " return ";
		StateMachine theSM = null;
		for (int i = 0; i < tranitionPath.size() - 1; i++) {
			String prefix = "sm." + syntax.stateVarName();
			theSM = sm.getStateMachineOf(tranitionPath.get(i));
			if (prefixedWithRegionName) { // must be in a machine
				State t = tranitionPath.get(i).getParent();
				if (t.getName().equals("root")) {
					prefix += ((Transition) sm).getName() + "";
				} else {
					// must only consider parents which are not root states
					if (tranitionPath.size()>2) {
						prefix += t;
					}
				}
			} else {
				if (tranitionPath.get(i).getParent() != theSM.getHierarchy().getRootState()) {
					prefix += tranitionPath.get(i).getParent().getName();
				}
			}
			
			declCode += "(" + prefix + " == " + syntax.stateConstPrefix() + toGoName(tranitionPath.get(i).getName()) + ")";
			if (i < tranitionPath.size() - 2) {
				declCode += "&&";
			}
		}
		
		if (prefixedWithRegionName) { // in region
			inStateTestCode += declCode + " && sm.IsIn" + ((Transition)theSM).getParent().getName() + "()}" + "\n";
		} else {
			inStateTestCode += declCode + "}" + "\n";
		}
		return inStateTestCode;
	}

	/**
	 * Create the maps for the lookup of state/event names from the enum values
	 */
	private void writeStringMaps() {
		StringWriter acwriter = new StringWriter();
		String machineCamelCase = toGoName(machineName);
		
		acwriter.append("// StateToString maps a state to the state name string").append(writer.newline());
		acwriter.append("func (sm *" + machineCamelCase +") StateToString(state " +  toGoName(machineName) + "State) (string, error) {").append(writer.newline());
		acwriter.append(writer.indent(1)).append("value, hasKey := stateLookup[state]").append(writer.newline())
		  .append(writer.indent(1)).append("if hasKey {").append(writer.newline())
		  .append(writer.indent(2)).append("return value, nil").append(writer.newline())
		  .append(writer.indent(1)).append("} else {").append(writer.newline())
		  .append(writer.indent(2)).append("return \"\", errors.New(\"requesting state name for unknown state\")").append(writer.newline())
		  .append(writer.indent(1)).append("}").append(writer.newline());
		acwriter.append("}").append(writer.newline());
		acwriter.append(writer.newline());
		
		acwriter.append("// EventToString maps an event to the event name string").append(writer.newline());
		acwriter.append("func (sm *" + machineCamelCase +") EventToString(event " +  toGoName(machineName) + "Event) (string, error) {").append(writer.newline());
		acwriter.append(writer.indent(1)).append("value, hasKey := eventLookup[event]").append(writer.newline())
		  .append(writer.indent(1)).append("if hasKey {").append(writer.newline())
		  .append(writer.indent(2)).append("return value, nil").append(writer.newline())
		  .append(writer.indent(1)).append("} else {").append(writer.newline())
		  .append(writer.indent(2)).append("return \"\", errors.New(\"requesting event name for unknown event\")").append(writer.newline())
		  .append(writer.indent(1)).append("}").append(writer.newline());
		acwriter.append("}").append(writer.newline());
		
		writer.writeLine(acwriter.toString());		
	}
	
	/**
	 * Define the struct containing all the state variables 
	 */
	private void writeStateType() {
		StringWriter acwriter = new StringWriter();
		
		acwriter.append("// Type of the state machine instance data" + "\n");
		String stateTypeName = toGoName(machineName)+"State";
		acwriter.append("type ").append(toGoName(machineName) + " struct {").append(writer.newline());
		acwriter.append(writer.indent(indentLevel + 1)).append("isInit bool").append(writer.newline());
		acwriter.append(writer.indent(indentLevel + 1)).append(syntax.stateVarName()+" ").append(stateTypeName).append(writer.newline());
			
		String struct = this.getStateVarDeclarations(machineName, statechart.getHierarchy().getRootState(), statechart, "", " " + stateTypeName + "\n");		
		acwriter.append(writer.indentBlock(struct, 1, false));	

		acwriter.append("}").append(writer.newline());
		acwriter.append(writer.newline());

		writer.write(acwriter.toString());
	}

	/**
	 * Create the lookup tables for the lookup of state/event names from the enum values
	 */	
	private void writeLookupTables() {
		// create all defined states
		StringWriter acwriter = new StringWriter();
		
		acwriter.append("// State lookup table" + "\n");
		acwriter.append("var stateLookup = map[").append(toGoName(machineName)).append("State").append("]string {").append(writer.newline());
		for (int i = 0; i < statechart.getStates(true).size(); i++) {
			State state = statechart.getStates(true).get(i);
			acwriter.append(writer.indent(indentLevel + 1) + toGoName(state.getName()) + ": \"" + state.getName() + "\",").append(writer.newline());
		}
		acwriter.append("}").append(writer.newline());
		acwriter.append(writer.newline());
		
		// create all defined messages
		acwriter.append("// Event lookup table" + "\n");
		acwriter.append("var eventLookup = map[").append(toGoName(machineName)).append("Event").append("]string {").append(writer.newline());

		boolean hasNoMsgEvent = false;
		List<String> eventList = collectEventNames(statechart);
		
		for (String message : eventList) {
			if (message.compareTo(machineName.toUpperCase() + "_NO_MSG") == 0) {
				hasNoMsgEvent = true;
			}

			acwriter.append(writer.indent(indentLevel + 1) + toGoName(message)  + ": \"" + message + "\"," ).append(writer.newline());
		}

		// add the no-message event, if it is not in the event list yet
		if (!hasNoMsgEvent) {
			String noMessageString = machineName.toUpperCase() + "_NO_MSG";
			acwriter.append(writer.indent(indentLevel + 1) +  noMessageString).append(": ").append("\""+noMessageString+"\"" + ",").append(writer.newline());
		}

		acwriter.append("}").append(writer.newline());
		acwriter.append(writer.newline());
		
		EventInfo eventInfo = getEventInfo();
		if (eventInfo.getCount() > 0) {
			acwriter.append("// Trace lookup table").append(writer.newline());
			acwriter.append("var TraceLookupSlice = []string{").append(writer.newline());

			for (String trace : eventInfo.getTraces()) {
				acwriter.append(writer.indent(1) + "\"" + StringEscaper.escape(trace) +  "\"," ).append(writer.newline());
			}

			acwriter.append(writer.indent(1) + "\"__INIT__\"," ).append(writer.newline());
			
			acwriter.append("}").append(writer.newline());
			acwriter.append(writer.newline());

			acwriter.append("// TraceLookup maps an index to a string representing the event and guard.").append(writer.newline());
			acwriter.append("// The intended use is in the user written trace function e.g. for logging purposes.").append(writer.newline());
			acwriter.append("func (sm *" + toGoName(machineName) +") TraceLookup(idx int) string {").append(writer.newline());
			acwriter.append(writer.indent(1) + "return TraceLookupSlice[idx]").append(writer.newline());
			acwriter.append("}").append(writer.newline());

		}

		writer.write(acwriter.toString());		
	}
	
	/**
	 * Define state and event constants.
	 */	
	private void writeConstants() {
		// create all defined states
		StringWriter acwriter = new StringWriter();
		
		acwriter.append("type ").append(toGoName(machineName)).append("Event int").append(writer.newline());
		acwriter.append("type ").append(toGoName(machineName)).append("State int").append(writer.newline());
		acwriter.append(writer.newline());
		
		acwriter.append("// States of the state machine " + "\n");
		acwriter.append("const (").append(writer.newline());
		
		for (int i = 0; i < statechart.getStates(true).size(); i++) {
			State state = statechart.getStates(true).get(i);
			if (i == 0) {
				acwriter.append(writer.indent(indentLevel + 1) + toGoName(state.getName()) + " "+ toGoName(machineName) + "State" + " = iota").append(writer.newline());
			} else {
				acwriter.append(writer.indent(indentLevel + 1) + toGoName(state.getName())).append(writer.newline());
			}
		}
		acwriter.append(")").append(writer.newline());
		acwriter.append(writer.newline());

		acwriter.append("// Events the state machine can process" + "\n");
		acwriter.append("const (").append(writer.newline());
		boolean hasNoMsgEvent = false;
		List<String> eventList = collectEventNames(statechart);
		Iterator ev = eventList.iterator();
		if (ev.hasNext()) {
			String message = (String)ev.next();
			acwriter.append(writer.indent(indentLevel + 1) + toGoName(message) + " "+ toGoName(machineName) + "Event" + " = iota").append(writer.newline());
			if (message.compareTo(machineName.toUpperCase() + "_NO_MSG") == 0) {
				hasNoMsgEvent = true;
			}
		}

		while (ev.hasNext()) {
			String message = (String)ev.next();			
			acwriter.append(writer.indent(indentLevel + 1) + toGoName(message)).append(writer.newline());
			if (message.compareTo(machineName.toUpperCase() + "_NO_MSG") == 0) {
				hasNoMsgEvent = true;
			}
		}

		// add the no-message event, if it is not in the event list yet
		if (!hasNoMsgEvent) {
			String noMessageString = machineName.toUpperCase() + "_NO_MSG";
			if (collectEventNames(statechart).size() >  0) {
				acwriter.append(writer.indent(indentLevel + 1) + toGoName(noMessageString)).append(writer.newline());				
			} else {
				acwriter.append(writer.indent(indentLevel + 1) + toGoName(noMessageString)).append(" = iota").append(writer.newline());
			}
		}
		acwriter.append(")").append(writer.newline());
		acwriter.append(writer.newline());

		writer.write(acwriter.toString());		
	}

	/**
	 * Write custom code verbatim after the preamble.
	 */
	private void writeCustomCode() {
		if (statechart.hasHeaderCode()) {
			writer.writeLine(statechart.getHeaderCode());
			writer.writeLine("");
		}
	}

	/**
	 * Write the package clause, if parameter namespace is set
	 */
	private void writePackageClause() {
		String namespace = context.getNamespace();
		if (!namespace.isBlank()) {
			writer.writeLine("package " + namespace);
			writer.writeLine("");
		}
	}

	/**
	 * Generate the copy statements for the state variables of all
	 * regions below the given state.
	 */
	private String stateVarCopyCode(State parentState, StateMachine sm) throws CodeGenException {
		String copyCode = "";

		for (State neighbor : sm.getHierarchy().getChildren(parentState, false)) {
			if (! neighbor.getChildren().isEmpty()) { // composite state
				copyCode += syntax.stateVarName() + neighbor.getName() + " :  o." + syntax.stateVarName() + neighbor.getName() + "," +  writer.newline();
				// recurse further down
				copyCode += this.stateVarCopyCode(neighbor, sm);
			} else if (neighbor.hasRegions()) { // no sub container
				for (Transition transitionRegion : neighbor.getRegions()) {
					if (neighbor.equals(transitionRegion.getParent())) {
						copyCode += syntax.stateVarName() + transitionRegion.getName() + " : o." + syntax.stateVarName() + transitionRegion.getName() + "," + writer.newline();		
					} else {
						System.out.println("Fatal Error getStateVarCopyCode. Issue a bug report with a simple statediagram.model causing this problem.");
						System.exit(1);
					}
					copyCode += stateVarCopyCode(transitionRegion.getHierarchy().getRootState(), transitionRegion);
				}
			}
		}

		return copyCode;
	}


	/**
	 * Generate the copy back statements for the state variables of all
	 * regions below the given state.
	 */
	private String stateVarCopyBackCode(State parentState, StateMachine sm) throws CodeGenException {
		String copyCode = "";

		for (State neighbor : sm.getHierarchy().getChildren(parentState, false)) {
			if (! neighbor.getChildren().isEmpty()) { // composite state
				copyCode += "sm." + syntax.stateVarName() + neighbor.getName() + " =  copy." + syntax.stateVarName() + neighbor.getName() + writer.newline();
				// recurse further down
				copyCode += this.stateVarCopyBackCode(neighbor, sm);
			} else if (neighbor.hasRegions()) { // no sub container
				for (Transition transitionRegion : neighbor.getRegions()) {
					if (neighbor.equals(transitionRegion.getParent())) {
						copyCode += "sm." + syntax.stateVarName() + transitionRegion.getName() + " = copy." + syntax.stateVarName() + transitionRegion.getName() + writer.newline();
					} else {
						System.out.println("Fatal Error getStateVarCopyCode. Issue a bug report with a simple statediagram.model causing this problem.");
						System.exit(1);
					}
					copyCode += stateVarCopyBackCode(transitionRegion.getHierarchy().getRootState(), transitionRegion);					
				}
			}
		}

		return copyCode;
	}

	/**
	 * Generate code for the initialization of all state variables.
	 * 
	 * @param parentState	State whose children are initialized
	 * @param sm			Statemachine/region
	 * @return				Generated code string
	 * @throws CodeGenException 
	 */
	private String stateVarInitCode(State parentState, StateMachine sm) throws CodeGenException {
		String initCode = "";		

		for (State neighbor : sm.getHierarchy().getChildren(parentState, false)) {
			if (! neighbor.getChildren().isEmpty()) { // composite state
				State initialNeighbor = sm.getInitialSubstate(neighbor);
				initCode += syntax.instanceVarName() + "." + syntax.stateVarName() + neighbor.getName() + " = " + syntax.stateConstPrefix() + toGoName(initialNeighbor.getName()) + "; /* set init state of " + neighbor.getName() + " */" + "\n";
				// recurse further down
				initCode += this.stateVarInitCode(neighbor, sm);
			} else if (neighbor.hasRegions()) { // no sub container
				for (Transition regionTransition : neighbor.getRegions()) {
					if (neighbor.equals(regionTransition.getParent())) {
						initCode += syntax.instanceVarName() + "." + syntax.stateVarName() + regionTransition.getName() + " = " + syntax.stateConstPrefix() + toGoName(regionTransition.getInitialSubstate(regionTransition.getHierarchy().getRootState()).getName()) + "; /* set init state of " + regionTransition.getName() + " */" + "\n";
					} else {
						System.out.println("Fatal Error getStateVarInitCode. Issue a bug report with a simple statediagram.model causing this problem.");
						System.exit(1);
					}
					initCode += stateVarInitCode(regionTransition.getHierarchy().getRootState(), regionTransition);
				}
			}
		}

		return initCode;
	}
		
	private String toGoName(String in) {
		KeywordScanner ksc = new KeywordScanner();
		in = ksc.escapeKeywords(in);
		
		return in;
	}
}
