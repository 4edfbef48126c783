/*
 * Supplies the JavaScript pieces that the shared machine generator joins into a switch-based state
 * machine: switch, case and default text, block comments, access to this.stateVars or
 * this.stateVarsCopy, keys of this.states, and trace calls. Settings are read from the
 * CodegenConfig singleton on every call, so trace and prefix options apply to whatever is emitted
 * after them. The machine name passed to the constructor is used only as the prefix for state
 * constants. Many hooks return null or empty text where JavaScript needs no such element.
 */
package statediagram.javascript;

import util.CodeWriter;
import codegen.CodegenConfig;
import statediagram.emit.AbstractMachineGen.StateVarScope;
import statediagram.emit.LabelEmitter;
import statediagram.emit.SyntaxEmitter;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import statediagram.model.Transition2;
import statediagram.simulator.EventInfo;

public class JsStateCodeGenerator implements SyntaxEmitter
{

    CodeWriter x = new CodeWriter();
    String dataMachineName = null;

    public JsStateCodeGenerator(String machineName) {
        this.dataMachineName = machineName;
        x = new CodeWriter();
    }


    @Override
    public String switchStart(String name) {
        if( name.isBlank()) {
            // A blank name switches on the top-level this.stateVars.stateVar; otherwise the name
            // is appended, so Run gives switch (this.stateVars.stateVarRun) {.
            return "switch ("+renderAccess(StateVarScope.NONE)+") {";
        } else {
            return "switch ("+renderAccess(StateVarScope.NONE)+name+") {";
        }
    }


    @Override
    public String stateDeclaration(State st, StateMachine sm) {
        return "case "+stateConstPrefix()+st.getName()+ ":";
    }


    @Override
    public String caseEnd(String sum) {
        return "break; "+commentStart()+" end of case "+sum+" "+commentEnd();
    }



    @Override
    public String switchEnd(String sum) {
        String result = "";

        result += x.indent(1)+"default:\n";
        // The default branch holds the configured base-class machine code, indented two levels,
        // when one is set; otherwise it holds a blank comment. In both cases every switch ends
        // with a default and a break.
        if( CodegenConfig.getInstance().getBaseClassMachine()!=null ) {
            result += x.indentBlock(CodegenConfig.getInstance().getBaseClassMachine(), 2, false)+"\n";
        } else {
            result += x.indent(2) +  commentStart() + " Intentionally left blank"+commentEnd() + "\n";
        }

        result += x.indent(1)+"break;\n";
        result += "} "+commentStart()+ " end switch "+ sum +commentEnd();
        return result;
    }

    /**
     * entryAction, exitAction and doAction follow the same pattern: a null state, or a state
     * without that action, yields an empty string; otherwise the action text is returned followed
     * by a newline.
     */
    @Override
    public String entryAction(State s) {
        String result = "";
        if( s != null && s.hasEntryAction()) {
            result += s.getEntryAction()+"\n";
        }
        return result;
    }

    @Override
    public String exitAction(State s) {
        String result = "";
        if( s != null && s.hasExitAction()) {
            result += s.getExitAction()+"\n";
        }
        return result;
    }

    @Override
    public String renderAccess(StateVarScope scope) {
        // NONE reads the live this.stateVars. Every other scope, COPY and AMPERSAND_COPY alike,
        // reads this.stateVarsCopy, which processEvent fills when the machine has regions.
        if( scope.equals(StateVarScope.NONE)) {
            return("this.stateVars."+stateVarName());
        } else {
            return("this.stateVarsCopy."+stateVarName());
        }
    }
    @Override
    public String handlerBodyStart(String type) {
        return null;
    }
    @Override
    public String renderDefinition (StateVarScope t) {
        return "this.";
    }
    @Override
    public String instanceArg(boolean b) {
        return "";  // No boolean type used
    }
    @Override
    public String validationHandlerCall(String stateLValue, String stateName, String ctxName) {
        return "// not implemented yet";
    }

    @Override
    public String traceCall(int value) {
        // renderDefinition always returns this., so a value of 3 gives TraceEvent(this.instId,3);.
        return "TraceEvent("+ renderDefinition(StateVarScope.NONE) +"instId,"+value+");";
    }

    @Override
    public String transitionCall(State s, State tgt, Transition2 t2) {
        // like the other languages, only a traced machine gets the call
        return CodegenConfig.getInstance().isTraceEnabled() ? "// trace not yet implemented" : null;
    }

    @Override
    public String stateHeader(State s, StateMachine sm) {
        return stateDeclaration(s, null);
    }
    /**
     * Returns the comment opener, and commentEnd() returns the closer; callers place text between
     * them.
     */
    @Override
    public String commentStart() {
        return "/*";
    }
    @Override
    public String commentEnd() {
        return "*/";
    }


    @Override
    public String newline() {
        return("this.");
    }
    @Override
    public String eventParamName(String machineName) {
        // A missing PrefixMsgWithMachineName property is read as "no".
        if( CodegenConfig.getInstance().getUserProperties().getProperty("PrefixMsgWithMachineName", "no").equalsIgnoreCase("yes") ) {
            // For a machine named Door this gives DoorMsg, the parameter name used by processEvent
            // and the region handlers.
            return machineName+"Msg";
        } else {
            return "msg";
        }
    }
    @Override
    public String memberPrefix() {
        return("this.");
    }

    @Override
    public String instanceVarName() {
        return("this.stateVars.");
    }

    @Override
    public String stateVarName() {
        return("stateVar");
    }

    @Override
    public String closingBrace() {
        return "";
    }

    /**
     * With prefixing on and machine name Door, state Open is referenced as this.states.DoorOpen;
     * with it off, as this.states.Open.
     */
    @Override
    public String stateConstPrefix() {
        // the keys of this.states carry the machine name when the setting asks for it
        return "this.states."+(CodegenConfig.getInstance().isPrefixStateNamesWithMachineName() ? dataMachineName : "");
    }

    @Override
    public String blockEnd() {
        return " ";
    }

    @Override
    public String eventHandler(Transition2 t2, String stateEventVariable, EventInfo ev) {
        // The event number for this transition comes from EventInfo; when tracing is off the
        // method returns null.
        if( CodegenConfig.getInstance().isTraceEnabled() ) {
            return "TraceEvent("+renderDefinition(StateVarScope.NONE)+"instId, " + ev.getEventNumber(t2,stateEventVariable) +");";
        } else {
            return null;
        }
    }

    @Override
    public String doAction(State s) {
        String result = "";
        if( s != null && s.hasDoAction()) {
            result = s.getDoAction()+"\n";
        }
        return result;
    }
    @Override
    public String formatParam(String tr, Transition t) {
        System.out.println("Missing code in getRegionHandlerSignatureDefinition for JS;");
        System.exit(1);
        return null;
    }

    @Override
    public String formatOptionalParam(String transitionClassName, Transition transition, boolean autoEventParamRequired) {
        System.out.println("Missing code in getRegionHandlerSignatureCaller for JS;");
        System.exit(1);
        return null;
    }


    @Override
    public String toSafeIdentifier(String inputDef) {
        return null;
    }

    @Override
    public String toTypeName(String eventDefType) {
        return "null";
    }


    @Override
    public String invocation(StateMachine dataMachine, Transition t, String region_label) {
        // The results of the region handlers are OR-ed into evConsumed, so the 1 and 16 codes from
        // several regions combine. Under default settings, region Upper gives evConsumed |=
        // this.processEventUpper(msg, userData);.
        return "evConsumed |= "+memberPrefix()+"processEvent"+t.getName()+"("+eventParamName(region_label)+", userData);";
    }

    public String stateConst(String s) {
        return s;
    }


    @Override
    public StateVarScope resolveAccess(StateMachine dataMachine, State state, boolean remoteState) {
        // Without regions the live variables are always used; with regions the states are written
        // to the copy that processEvent stores at its end, so all regions read the same pre-event
        // state.
        if( dataMachine.hasRegions() == false ) {
            return StateVarScope.NONE;
        } else {
            // A true remoteState yields COPY and a false one AMPERSAND_COPY. renderAccess prints
            // both as this.stateVarsCopy, so here they differ only for callers that inspect the
            // scope itself.
            if( remoteState == true ) {
                return StateVarScope.COPY;
            } else {
                return StateVarScope.AMPERSAND_COPY;
            }
        }
    }


    @Override
    public String handlerPrefix() {
        return null;
    }


    @Override
    public String handlerBodyEnd() {
        return null;
    }


    @Override
    public String consumedFlagDecl(String eventName, LabelEmitter ss) {
        return null;
    }

}
