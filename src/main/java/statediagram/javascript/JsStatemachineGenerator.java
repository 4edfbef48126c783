package statediagram.javascript;

import util.CodeBuffer;
import util.CodeWriter;
import util.KeywordScanner;
import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.emit.AbstractMachineGen;
import statediagram.model.RootState;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.StateWrapper;
import statediagram.model.Transition;
import statediagram.paths.StringEscaper;
import statediagram.simulator.EventInfo;
import statediagram.traversal.MachineStateVisitor;
import statediagram.traversal.Traverser;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JsStatemachineGenerator extends AbstractMachineGen
{
    JsStateCodeGenerator stateCodeGen;

    String className;
    CodeBuffer x;
    StateMachine d;
    int level = 0;
    CodegenConfig cgCfg;

    public JsStatemachineGenerator(StateMachine machine, String outputFile) {
        super(machine, outputFile);
        this.d = machine;
        this.stateCodeGen = new JsStateCodeGenerator(outputFile);
        this.className = new KeywordScanner().toClassName(outputFile);
    }

    public String getOutput() {
        return x.getContent();
    }

    public void generateModule(String name, String modelFilename) throws CodeGenException{
        sourceName = modelFilename;
        cgCfg = CodegenConfig.getInstance();
        String versionHeader = cgCfg.getVersionHeaderSuffix();
        x = new CodeBuffer();

        x.setChangeCheckCode(changeCheckCode);

        CodeWriter.setFileName(name);
        writeFileHeader(x, stateCodeGen);
        x.writeLine("");
        writeStartCode();
        x.writeLine("");
        x.writeLine("/**");
        x.writeLine(" * " + name + " statemachine implementation ");
        x.writeLine(" * This file is generated from " + modelFilename + " - do not edit manually ");
        x.writeLine(" * Generated: "+CodegenConfig.getInstance().getDateHeaderSuffix()+versionHeader);
        x.writeLine(" * @constructor");
        x.writeLine("*/");
        x.writeLine("export function " + name + "() {");
        x.writeLine("");
        level++;
        x.writeLine(x.indent(level)+"this.init =  false;");
        x.writeLine(x.indent(level)+"this.instId = 0;");

        writeStateVars();
        writeStatesAndEvents();
        writeTraceStrings();
        writeInitialize();
        writeIsInChecks(d, false);
        writeRegionStateChecks();
        writeStateToStringHelpers();
        writeInnermostActiveStates();
        writeEventHandler();
        writeRegionHandlers();
        x.writeLine("}");
        x.writeLine(x.newline());
    }

    private void writeStartCode() {
        // Write optional preamble code
        if( d.hasHeaderCode()) {
            x.writeLine(d.getHeaderCode());
            x.writeLine("");
        }
    }

    private void writeStateToStringHelpers() {
        final StringBuilder sb = new StringBuilder();
        sb.append(x.newline());

        sb.append(x.indent(level)+"/** Return the state name string based on the state value */"+ x.newline());
        sb.append(x.indent(level)+"this.stateToString = function(stateValue) {").append(x.newline());
        sb.append(x.indent(level+1)+"const value = Object.keys(this.states).find(key => this.states[key] === stateValue);").append(x.newline());
        sb.append(x.indent(level+1)+"return value || `UnknownState(${stateValue})`;").append(x.newline());
        sb.append(x.indent(level)+"}").append(x.newline());
        sb.append(x.newline());
        sb.append(x.indent(level)+"/** Return the event name string based on the event value */"+ x.newline());
        sb.append(x.indent(level)+"this.eventToString = function(eventValue) {").append(x.newline());
        sb.append(x.indent(level+1)+"const value = Object.keys(this.events).find(key => this.events[key] === eventValue);").append(x.newline());
        sb.append(x.indent(level+1)+"return value || `UnknownEvent(${eventValue})`;").append(x.newline());
        sb.append(x.indent(level)+"}").append(x.newline());
        sb.append(x.newline());

        x.write( sb.toString() );
    }

    private void writeInnermostActiveStates() throws CodeGenException {
        final ArrayList<State> activeStates = new ArrayList<State>();
        final class StateCollector implements MachineStateVisitor {
            @Override
            public boolean visit(State s, StateMachine sm) throws CodeGenException {
                if( !activeStates.contains(s) &&
                    !(s instanceof StateWrapper) &&
                    !s.isInitialState() &&
                    !s.getName().equals("root") &&
                    !s.isPseudoState() &&
                    !s.hasRegions())
                {
                    activeStates.add(s);
                }
                return true;
            }

        };
        final StateCollector v = new StateCollector();

        StringBuilder sb = new StringBuilder();

        sb.append(x.newline());
        sb.append(x.indent(level)+"/** "+x.newline());
        sb.append(x.indent(level)+" * Return of a map with the states in which the state machine is currently in "+x.newline());
        sb.append(x.indent(level)+" * @returns {Map} Map with more or more states"+x.newline());
        sb.append(x.indent(level)+" */ "+x.newline());
        sb.append(x.indent(level)+"this.innermostActiveStates = function() {").append(x.newline());
        sb.append(x.indent(level+1)+"var statesMap = new Map();").append(x.newline());
        new Traverser(v).traverse(d.getHierarchy().getRootState(), d);
        for (State state : activeStates) {
            sb.append(x.indent(level+1)+"if ( this.isIn"+state.getName()+"() ) {");
            sb.append("statesMap.set("+stateCodeGen.stateConstPrefix()+state.getName()+",\""+state.getName()+"\");}").append(x.newline());
        }
        sb.append(x.indent(level+1)+"return statesMap;").append(x.newline());
        sb.append(x.indent(level)+"}").append(x.newline());
        sb.append(x.newline());

        x.write(sb.toString());
    }

    private void writeRegionStateChecks() throws CodeGenException {
        for (Transition t : d.getRegions()) {
            writeIsInChecks(t, true);
        }
    }

    private void writeIsInChecks(StateMachine dm, boolean isRegion) throws CodeGenException {
        // Print machine state checks
        // for whole machine and for each region
        String result = "";
        for (State s : dm.getHierarchy().getAllStates()) {
            if (s.isInitialState()) continue;
            result += buildIsInFunction(s, dm, isRegion);
        }
        x.write(result);
    }



    String buildIsInFunction(State s, StateMachine dm, boolean isRegion) throws CodeGenException {
        String result;
        StateMachine subMachine = null;
        List<State> trace = new ArrayList<State>();
        dm.getHierarchy().collectPath(s, trace);

        result = "" + x.indent(level) + "/** " + x.newline();
        result += x.indent(level) + " * Find out if the machine is in a certain state" + x.newline();
        result += x.indent(level) + " * @returns {boolean} true if the machine is in this state. False otherwise" + x.newline();
        result += x.indent(level) + " */ " + x.newline();
        result += x.indent(level) + "this.isIn" + s.getName() + " = function() {";
        result += " return ";
        for (int z = 0; z < trace.size() - 1; z++) {
                        String transParentStateVar = "this.stateVars." + stateCodeGen.stateVarName();
            subMachine = dm.getStateMachineOf(trace.get(z));
            if( isRegion ) {
                State parentState = trace.get(z).getParent();
                if( parentState.getName().equals("root") ) {
                    transParentStateVar = transParentStateVar + ((Transition)(dm)).getName();

                } else if( trace.size()>2 ) {
                    transParentStateVar = transParentStateVar + parentState;
                }
            } else {
                if( trace.get(z).getParent() != subMachine.getHierarchy().getRootState() ) { // Skip if transParentState is a top state
                    transParentStateVar = transParentStateVar + trace.get(z).getParent().getName();
                }
            }

            result = result + "(" + transParentStateVar+ " === " + stateCodeGen.stateConstPrefix() + trace.get(z).getName() + ")";
            if (z < trace.size() - 2) {
                result += "&&";
            }

        }
        if( isRegion ) {
            result += " && " + "this.isIn" + ((Transition)(subMachine)).getParent().getName() + "();}\n";
        } else {
            result += ";}\n";
        }

        return result;
    }

    private String declareEventConsumedVars(RootState rootState) {
        StringWriter region_stringWriter = new StringWriter();
        List<String> region_labels = d.getRegionLabels(rootState);
        int nbr_regions = region_labels.size();

        for (int rob = 0; rob < nbr_regions; rob++) {
            region_stringWriter.append(x.indent(1)).append("var eventConsumed" + region_labels.get(rob)).append(" = 0").append(x.newline());
        }
        return region_stringWriter.toString();
    }

    private void writeEventHandler() throws CodeGenException  {
        StringWriter sb = new StringWriter();

        // Generate event handler
        sb.append(x.newline());
        sb.append(x.indent(level)+"/** " + x.newline());
        sb.append(x.indent(level)+" * State machine event handler" + x.newline());
        sb.append(x.indent(level)+" * @param {events} "+stateCodeGen.eventParamName(machineName)+" is the event from the available events to be processed by the state machine" + x.newline());
        sb.append(x.indent(level)+" * @param {object} userData can be any user provided data for use in the state machine (e.g. as guard)" + x.newline());
        sb.append(x.indent(level)+" * @returns {number} Value indicates whether the event could be processed." + x.newline());
        sb.append(x.indent(level)+" * 0=not processed" + x.newline());
        sb.append(x.indent(level)+" * 1=processed" + x.newline());
        sb.append(x.indent(level)+" * 16=conditional event processed" + x.newline());
        sb.append(x.indent(level)+" */ " + x.newline());

        sb.append(x.indent(level)+"this.processEvent = function("+stateCodeGen.eventParamName(machineName)+", userData) {").append(x.newline());
        sb.append(x.indent(2)).append("var evConsumed=0;").append(x.newline());
        sb.append(x.indent(2)+"if (this.init === false) {").append(x.newline());
        sb.append(x.indent(3)+"this.initialize()").append(x.newline());
        sb.append(x.indent(2)+"}").append(x.newline());

        // Generate State context copy
        if( d.getRegions().size() != 0) {
            sb.append(""+x.indent(2)).append(x.newline());
            sb.append(x.indent(2)+"// Copy stateVar to ensure regions have same view on machine").append(x.newline());
            sb.append(x.indent(2)+"this.stateVarsCopy = Object.assign({}, this.stateVars);");
            sb.append(""+x.indent(2)).append(x.newline());
        }

        // Add any additional local vars at start of method
        String localVars = CodegenConfig.getInstance().getUserProperties().getProperty("AdditionalLocalMachineVars", "");
        if( localVars.isBlank() == false) {
            sb.append(x.indentBlock(localVars, 2, false));
            sb.append(x.newline());
        }

        // Generate action block for machine
        if( d.hasActionCode() ) {
            sb.append(x.indent(level+2)+"// Action code ").append(x.newline());
            sb.append(x.indentBlock(d.getActionCode(), level+2, false)).append(x.newline() );
            sb.append("").append(x.newline());
        }
        x.writeLine(sb.toString());

        // Generate root state
        super.writeMachineCode(x, sourceName, 2, d);

        // Write ending code
        StringWriter sb2 = new StringWriter();
        if (d.hasPostActionCode()) {
            String postActionCode = d.getPostActionCode();
            sb2.append(x.newline());
            sb2.append(x.indent(1)+"// Post Action Code").append(x.newline());
            sb2.append(x.indentBlock( postActionCode, 2, false)).append(x.newline());
            sb2.append(x.newline());
        }

        // Copy back local state var
        if( d.getRegions().size() != 0) {
            sb2.append(""+x.indent(2)).append(x.newline());
            sb2.append(x.indent(2)+"this.stateVars = Object.assign({}, this.stateVarsCopy);");
            sb2.append(""+x.indent(2)).append(x.newline());
        }

        // Write end of method
        sb2.append(x.indent(2)).append("return evConsumed").append(x.newline());
        sb2.append(x.indent(level)+"}").append(x.newline());
        x.write(sb2.toString());
    }

    private void writeInitialize() throws CodeGenException {
        StringWriter sb = new StringWriter();
        sb.append(x.indent(level)+"/** Initialize state machine one after creation */").append(x.newline());
        sb.append(x.indent(level)+"this.initialize = function(){").append(x.newline());
        if( CodegenConfig.getInstance().isTraceEnabled() ) {
            sb.append(x.indent(level+1)+stateCodeGen.traceCall(getInitEventId() ) ).append(x.newline());
        }
        sb.append(x.indent(level+1) + "this.init = true;").append(x.newline());
        sb.append(x.indent(level + 1) + "// Set state vars to default states\n");
        sb.append(x.indent(level + 1) + stateCodeGen.instanceVarName() + stateCodeGen.stateVarName() + " = "+ stateCodeGen.stateConstPrefix() + d.getInitialSubstate(d.getHierarchy().getRootState()).getName() + " /* set init state of top state */\n");

        // Find state vars for all nested states containing regions too
        State topState = d.getHierarchy().getRootState();
        String stateVarModelBlocks = initStateVarCode(topState, d); // Is used for initialization of all state var blocks
        sb.append(x.indentBlock(stateVarModelBlocks, level + 1, false)).append(x.newline());

        String entryCode = getInitialEntryCode(d.getHierarchy().getRootState(), d, 0);
        if (entryCode.length() != 0) {
            sb.append(x.indentBlock(entryCode, 2, false)).append(x.newline());
        }

        sb.append(x.indent(level)+"}").append(x.newline());
        x.write(sb.toString());
        x.writeLine("");
    }

    private void writeTraceStrings() {
        StringWriter sb = new StringWriter();
        EventInfo ev = getEventInfo();

        sb.append(x.indent(level)+"/** Strings to be used for lookup in trace code for example \n");
        sb.append(x.indent(level)+" * @example\n");
        sb.append(x.indent(level)+" * myMachine.traceFunction(instId, ev){\n");
        sb.append(x.indent(level)+" *   console.log(\"trace event =\" + myMachine.traceEventStrings[ev]);\n");
        sb.append(x.indent(level)+" * }\n");
        sb.append(x.indent(level)+" */\n");
        sb.append(x.indent(level)+"this.traceEventStrings = Object.freeze([").append(x.newline());
        if (ev.getCount() > 0) {
            for (String s : ev.getTraces()) {
                sb.append(x.indent(level+1)+"\"" + StringEscaper.escape(s) + "\",").append(x.newline());
            }
            sb.append(x.indent(level+1)+"\"__INIT__\"").append(x.newline());
        }
        sb.append(x.indent(level)+"]);").append(x.newline());
        sb.append(x.newline());
        x.write(sb.toString());
    }

    private void writeStatesAndEvents() {
        String prepend = "";
        if( cgCfg.isPrefixStateNamesWithMachineName() ) {
            prepend = machineName;
        }

        StringWriter sb = new StringWriter();
        // Generate list of all states
        sb.append(x.indent(level)+"/** States of the state machine */\n");
        sb.append(x.indent(level)+"this.states = Object.freeze({").append(x.newline());
        sb.append(x.indent(level+2) + "none: 0," + x.newline());
        List<State> states = d.getStates(true);
        for (int i = 0; i < d.getStates(true).size(); i++) {
            State st = states.get(i);
            sb.append(x.indent(level+2)+prepend+st.getName() + ": " + (i + 1) + ",").append(x.newline());
        }
        sb.append(x.indent(level+1)+"})").append(x.newline());
        sb.append(x.newline());

        // Generate list of all events
        sb.append(x.indent(level)+"/** Events the state machine can process */\n");
        sb.append(x.indent(level)+"this.events = Object.freeze({").append(x.newline());
        Iterator<String> it = collectEventNames(d).iterator();
        int i = 0;
        sb.append(x.indent(level+2)+"none: 0," + x.newline());
        while (it.hasNext()) {
            String eventName = it.next();
            sb.append(x.indent(level+2)+eventName + ": " + (i + 1) + ",").append(x.newline());
            i++; // One by one
        }
        sb.append(x.indent(level+1)+"})").append(x.newline());
        sb.append(x.newline());
        sb.append(x.newline());
        x.write(sb.toString());
    }

    private void writeStateVars() throws CodeGenException {
        StringWriter sb = new StringWriter();
        sb.append(x.indent(level)+"/* State machine state data */").append(x.newline());
        sb.append(x.indent(level)+"this.stateVars = {").append(x.newline());
        sb.append(x.indent(level+1)+"stateVar: null,").append(x.newline());
            State topState = d.getHierarchy().getRootState();
            String topstateVarModelBlocks = stateVarDeclarations(topState, d);
            sb.append(x.indentBlock(topstateVarModelBlocks, level + 1, false));
        sb.append(x.indent(level)+"};").append(x.newline());
        sb.append(x.newline());
        x.write(sb.toString());
    }

    private void writeRegionHandlers() throws CodeGenException {
        x.writeLine("");
        x.writeLine("");
        for (Transition t : d.getRegions()) {
            x.writeLine("");
            x.writeLine(x.indent(level)+"/**");
            x.writeLine(x.indent(level)+" * Region code for region used internally by the event handler" + t.getName());
            x.writeLine(x.indent(level)+" * @private");
            x.writeLine(x.indent(level)+" */");
            x.writeLine(x.indent(level)+"this.processEvent" + t.getName() + " = function("+stateCodeGen.eventParamName(machineName)+", userData) {");
            x.writeLine(x.indent(level+1)+"var evConsumed = 0;");
            x.writeLine(declareEventConsumedVars(t.getHierarchy().getRootState()));
            writeMachineCode(x, sourceName, level + 1, t);


            x.writeLine("");
            x.writeLine(x.indent(level+1)+"return evConsumed;");
            x.writeLine(x.indent(level)+"}");
            x.writeLine("");
            x.writeLine("");
        }
    }

    private String initStateVarCode(State parentState, StateMachine p) throws CodeGenException {
        String result = "";
        List<State> childrenStates = p.getHierarchy().getChildren(parentState, false);
        for (State currChildState : childrenStates) {
            if (currChildState.getChildren().isEmpty() == false) {
                State autoChildState = p.getInitialSubstate(currChildState);
                result += stateCodeGen.instanceVarName() + stateCodeGen.stateVarName() + currChildState.getName() + " = " + stateCodeGen.stateConstPrefix() + autoChildState.getName() + "; /* set init state of " + currChildState.getName() + " */\n";
                // Process any children states
                result += initStateVarCode(currChildState, p);
            } else if (currChildState.hasRegions()) {
                for ( Transition t : currChildState.getRegions()) {
                    if (currChildState.equals(t.getParent())) {
                        result += stateCodeGen.instanceVarName() + stateCodeGen.stateVarName() + t.getName() + " = " + stateCodeGen.stateConstPrefix() + t.getInitialSubstate(t.getHierarchy().getRootState()).getName()
                                       + "; /* set init state of "+t.getName()+" */\n";
                    } else {
                        System.out.println("Fatal Error getStateVarInitCode. Issue a bug report with a simple statediagram.model causing this problem.");
                        System.exit(1);
                    }

                    result += initStateVarCode(t.getHierarchy().getRootState(), t );
                }
            }
        }
        return result;
    }

    private String stateVarDeclarations(State parentState, StateMachine p) throws CodeGenException {
        String result = "";
        List<State> childrenStates = p.getHierarchy().getChildren(parentState, false);
        for (State currChildState : childrenStates) {
            if (currChildState.getChildren().isEmpty() == false) {
                result += stateCodeGen.stateVarName() + currChildState.getName() + " : null,\n";
                // Process any children states
                result += stateVarDeclarations(currChildState, p);
            } else if (currChildState.hasRegions()) {
                for ( Transition t : currChildState.getRegions()) {
                    if (currChildState.equals(t.getParent())) {
                        // add this current substate also
                        result += stateCodeGen.stateVarName() + t.getName() + " : null,\n";
                    } else {
                        System.out.println("Fatal Error getStateVarInitCode. Issue a bug report with a simple statediagram.model causing this problem.");
                        System.exit(1);
                    }

                    result += stateVarDeclarations(t.getHierarchy().getRootState(), t);
                }
            }
        }
        return result;
    }


}
