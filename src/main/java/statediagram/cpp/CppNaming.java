/*
 * Produces the C++ text fragments that the state machine generator stitches together: switch and
 * case lines over the state variable, entry, exit and do action calls, handler signatures, trace
 * calls and the calls that dispatch an event into a state handler. Nearly every method reads the
 * CodegenConfig singleton at call time, so one instance yields different text when the
 * configuration changes between calls. Several fragments share conventions that must stay in step:
 * stateConstPrefix qualifies state names in labels and comparisons, and invocation ORs handler
 * results into the evConsumed flag that consumedFlagDecl declares.
 */
package statediagram.cpp;

import codegen.CodegenConfig;
import statediagram.emit.AbstractMachineGen.StateVarScope;
import statediagram.emit.LabelEmitter;
import statediagram.emit.SyntaxEmitter;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import statediagram.model.Transition2;
import statediagram.simulator.EventInfo;

/**
 * C++ syntax for the state machine generator: a switch per state variable, case labels scoped
 * with UseEnumBaseTypes, and with SeparateStateClasses the actions called on the state objects.
 */
public class CppNaming implements SyntaxEmitter {

    util.CodeWriter indenter;

    public CppNaming() {
        this.indenter = new util.CodeWriter();
    }

    @Override
    public String stateVarName() {
        return "stateVar";
    }

    @Override
    public String switchStart(final String baseName) {
        // Opens the switch on stateVars.stateVar followed by baseName. switchEnd writes the
        // matching default branch and closing brace.
        return "switch (" + this.renderAccess(StateVarScope.NONE) + baseName + ") {";
    }

    @Override
    public String switchEnd(final String baseName) {
        final String LF = "\n";
        String result;

        // Standard Switch Statement default
        result = "" + this.indenter.indent(1) + "default:" + LF;
        String baseclass = CodegenConfig.getInstance().getBaseClassMachine();
        if (baseclass != null) {
            result += this.indenter.indentBlock(baseclass, 2, false) + LF;
        } else {
            result += this.indenter.indent(2) + this.commentStart() + " Intentionally left blank" + this.commentEnd() + LF;
        }

        result += this.indenter.indent(1) + "break;" + LF;
        result += "} " + this.commentStart() + " end switch " + baseName + this.commentEnd();

        return result;
    }

    @Override
    public String memberPrefix() {
        return "";
    }

    @Override
    public String stateDeclaration(final State state, final StateMachine sm) {
        // With UseEnumBaseTypes a state named Idle gives "case States::Idle:", otherwise "case
        // Idle:". The machine argument is never read, which is why stateHeader can pass null.
        if (CodegenConfig.getInstance().isUseEnumBaseTypes()) {
            return "case " + stateConstPrefix() + state.getName() + ":";
        } else {
            return "case " + state.getName() + ":";
        }
    }

    @Override
    public String caseEnd(final String varName) {
        return "break; " + this.commentStart() + " end of case " + varName + " " + this.commentEnd();
    }

    @Override
    public String commentStart() {
        return "/*";
    }

    @Override
    public String commentEnd() {
        return " */";
    }

    @Override
    public String blockEnd() {
        return " ";
    }

    @Override
    public String validationHandlerCall(final String first, final String second, final String third) {
        return "validationHandler(" + stateConstPrefix() + first + ", " + stateConstPrefix() + second + ");";
    }

    @Override
    public String renderAccess(final StateVarScope scope) {
        // Scope NONE reads the stateVars struct and every other scope reads stateVarsCopy. Since
        // resolveAccess always answers COPY, callers that take their scope from it get the copy.
        if (scope.equals(StateVarScope.NONE)) {
            return "stateVars" + "." + stateVarName();
        } else {
            return "stateVarsCopy" + "." + stateVarName();
        }
    }

    @Override
    public String renderDefinition(final StateVarScope scope) {
        return "";
    }

    @Override
    public String instanceArg(final boolean state) {
        return "";
    }

    @Override
    public String newline() {
        return "";
    }

    @Override
    public String eventParamName(final String machineName) {

        // The user property is compared case-insensitively with "yes" and defaults to "no", so
        // machine "door" gives "doorMsg" only when the property is set. formatParam,
        // formatOptionalParam and invocation write the fixed name msg.
        if (CodegenConfig.getInstance().getUserProperties().getProperty("PrefixMsgWithMachineName", "no").equalsIgnoreCase("yes")) {
            return machineName + "Msg";
        } else {
            return "msg";
        }
    }

    @Override
    public String eventHandler(final Transition2 transition, final String transitionName, EventInfo eventInfo) {
        // Returns null rather than an empty string when tracing is off. With the standard library,
        // event number 5 becomes "TraceEvent(static_cast<uint16_t>(5U));", otherwise
        // "TraceEvent(5U);".
        if (CodegenConfig.getInstance().isTraceEnabled()) {
            if (CodegenConfig.getInstance().isUseStdLibrary()) {
                return "TraceEvent(" + "static_cast<uint16_t>(" + eventInfo.getEventNumber(transition, transitionName) + "U));";
            } else {
                return "TraceEvent(" + eventInfo.getEventNumber(transition, transitionName) + "U);";
            }
        } else {
            return null;
        }
    }

    @Override
    public String closingBrace() {
        return "";
    }

    @Override
    public String exitAction(final State targetState) {
        // A null target or a state without an exit action yields an empty string. With separate
        // state classes the call goes through a member named from the lowercased state name, so
        // Idle gives "m_idle->exit();". Otherwise the state's own exit action text is inlined.
        String result = "";
        if (targetState != null) {
            if (CodegenConfig.getInstance().isSeparateStateClasses()) {
                if (targetState.hasExitAction()) {
                    String varname = targetState.getName().toLowerCase();
                    result = "m_" + varname + "->exit();" + "\n";
                }
            } else if (targetState.hasExitAction()) {
                result = targetState.getExitAction() + "\n";
            }
        }

        return result;
    }

    /**
     * Entry counterpart of exitAction, with the same null and missing-action rules.
     */
    @Override
    public String entryAction(final State targetState) {
        String result = "";
        if (targetState != null) {
            if (CodegenConfig.getInstance().isSeparateStateClasses()) {
                if (targetState.hasEntryAction()) {
                    String varname = targetState.getName().toLowerCase();
                    result = "m_" + varname + "->entry();" + "\n";
                }
            } else if (targetState.hasEntryAction()) {
                result = targetState.getEntryAction() + "\n";
            }
        }
        return result;
    }

    /**
     * Action counterpart of exitAction, with the same null and missing-action rules.
     */
    @Override
    public String doAction(final State targetState) {
        String result = "";
        if (targetState != null) {
            if (CodegenConfig.getInstance().isSeparateStateClasses()) {
                if (targetState.hasDoAction()) {
                    String varname = targetState.getName().toLowerCase();
                    result = "m_" + varname + "->action();" + "\n";
                }
            } else if (targetState.hasDoAction()) {
                result = targetState.getDoAction() + "\n";
            }
        }

        return result;
    }

    @Override
    public String stateConstPrefix() {
        // This prefix is shared by case labels, validationHandlerCall and the if chains built from
        // a SyntaxEmitter, so toggling UseEnumBaseTypes changes all of them together.
        if (CodegenConfig.getInstance().isUseEnumBaseTypes()) {
            return "States::";
        } else {
            return "";
        }
    }

    @Override
    public String formatParam(final String baseName, final Transition transition) {
        // Closes a handler parameter list. For baseName "door": template plus event parameter
        // gives "DOOR_EVENT_T msg, <param> )", template only gives "<param> )", event parameter
        // only gives "DOOR_EVENT_T msg)", and neither gives " )".
        String result = " )";
        if (CodegenConfig.getInstance().isCppxTemplateUse()) {
            String param = CodegenConfig.getInstance().getCppxTemplateParameter();
            if (CodegenConfig.getInstance().isCppHsmFunctionWithEventParameter()) {
                result = baseName.toUpperCase() + "_EVENT_T msg, " + param + " )";
            } else {
                result = param + " )";
            }
            return result;
        }
        if (CodegenConfig.getInstance().isCppHsmFunctionWithEventParameter()) {
            result = baseName.toUpperCase() + "_EVENT_T msg)";
        }
        return result;
    }

    @Override
    public String formatOptionalParam(final String baseName, final Transition tr, final boolean isCall) {
        String result = "";

        // Gives the argument name that matches the msg parameter formatParam declares when event
        // parameters are on.
        if (CodegenConfig.getInstance().isCppHsmFunctionWithEventParameter()) {
            result = "msg";
        }

        return result;
    }

    @Override
    public String toSafeIdentifier(final String typeName) {
        // The argument is never read. The result depends only on the configured return type, for
        // example "bool " when the bool option is set.
        String result;
        // The trailing space lets the type prefix a name directly, as consumedFlagDecl does.
        if (CodegenConfig.getInstance().isReturnAndProcessEventTypeBool()) {
            result = "bool ";
        } else {
            result = CodegenConfig.getInstance().getReturnAndProcessEventType() + " ";
        }
        return result;
    }

    @Override
    public String toTypeName(final String stateName) {
        String result;
        if (CodegenConfig.getInstance().isCppxTemplateUse()) {
            // template handlers are defined inside the class
            return "";
        }
        // Outside template mode the state name becomes a class qualifier, so Idle gives "Idle::".
        result = stateName + "::";
        return result;
    }

    @Override
    public StateVarScope resolveAccess(final StateMachine sm, final State dest, final boolean op) {
        return StateVarScope.COPY;
    }

    @Override
    public String instanceVarName() {
        return "";
    }

    @Override
    public String stateConst(final String stateName) {
        return stateName;
    }

    @Override
    public String stateHeader(final State state, final StateMachine machine) {
        return stateDeclaration(state, null);
    }

    @Override
    public String traceCall(final int value) {
        // Same text as eventHandler, but with the number supplied directly, and likewise null when
        // tracing is off.
        if (CodegenConfig.getInstance().isTraceEnabled()) {
            if (CodegenConfig.getInstance().isUseStdLibrary()) {
                return "TraceEvent(" + "static_cast<uint16_t>(" + value + "U));";
            } else {
                return "TraceEvent(" + value + "U);";
            }
        } else {
            return null;
        }
    }

    @Override
    public String handlerBodyStart(final String name) {
        return "{";
    }

    @Override
    public String handlerBodyEnd() {
        return "}";
    }

    @Override
    public String consumedFlagDecl(final String varName, final LabelEmitter snippets) {
        // With the bool return type and EventDispatchCall as snippets this gives "bool evConsumed
        // = false;". Otherwise it gives the configured type followed by "evConsumed = 0U;".
        return this.toSafeIdentifier(varName) + EventDispatchCall.CONSUMED_VARIABLE + " = " + snippets.initialValue() + ";";
    }

    @Override
    public String invocation(final StateMachine sm, final Transition transition, final String stateName) {

        String result = "";

        String msgParameter = "";

        if (CodegenConfig.getInstance().isCppxTemplateUse()) {
            String param = CodegenConfig.getInstance().getCppxTemplateParameter();
            if (CodegenConfig.getInstance().isCppHsmFunctionWithEventParameter()) {
                msgParameter = "msg" + ", ";
            }
            // Only the last word of the template parameter is passed on, keeping its leading
            // space. Param "T& obj" gives lastIndexOf 2 and " obj", so state Idle and transition
            // Timeout with event parameters yield "evConsumed |= IdleTimeout(msg,  obj);".
            int index = param.lastIndexOf(" ");
            result = EventDispatchCall.CONSUMED_VARIABLE + " |= " + memberPrefix() + stateName + transition.getName() + "(" + msgParameter + param.substring(index) + ");";
        } else {
            if (CodegenConfig.getInstance().isCppHsmFunctionWithEventParameter()) {
                msgParameter = "msg";
            }
            // The |= lets several handler calls in one dispatch accumulate into the same flag
            // instead of overwriting each other.
            result = EventDispatchCall.CONSUMED_VARIABLE + " |= " + this.memberPrefix() + stateName + transition.getName() + "(" + msgParameter + ");";
        }
        return result;
    }

    @Override
    public String handlerPrefix() {

        if (CodegenConfig.getInstance().isCppxTemplateUse()) {
            return "template <typename T> ";
        }
        return "";
    }

    @Override
    public String transitionCall(final State transSource, final State transDest, final Transition2 _trigger) {
        return null;
    }
}
