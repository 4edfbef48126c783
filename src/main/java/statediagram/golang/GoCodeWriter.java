/*
 * Supplies the Go text fragments a state-machine code generator asks for through SyntaxEmitter: a
 * switch over the state variable with case labels and a default case, block comments, entry, exit
 * and do action text, trace and validation calls, and the signature and call of per-event
 * processEvent functions. Several methods return null, an empty string or a fixed value whatever
 * their arguments. Trace, validation and base class machine settings are read from the
 * CodegenConfig singleton on each call, so the output follows the configuration at the time of the
 * call. The shared indenter supplies indentation and newlines for switchEnd and invocation.
 */
package statediagram.golang;

import codegen.CodegenConfig;
import statediagram.emit.AbstractMachineGen.StateVarScope;
import statediagram.emit.LabelEmitter;
import statediagram.emit.SyntaxEmitter;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import statediagram.model.Transition2;
import statediagram.simulator.EventInfo;
import util.CodeWriter;
import util.KeywordScanner;

public class GoCodeWriter implements SyntaxEmitter {
    /**
     * Creates indentation strings and newlines. switchEnd indents case bodies one or two levels
     * with it, and invocation uses it to lay out the error check.
     */
    CodeWriter indenter;
    String machineName = "";

    public GoCodeWriter(String s) {
        machineName = s;
        indenter = new CodeWriter();
    }

    @Override
    public String stateConstPrefix() {
        // An empty prefix leaves state constants and validation arguments as bare escaped names.
        return "";
    }

    @Override
    public String closingBrace() {
        return null;
    }

    @Override
    public String stateVarName() {
        // Joined to the prefix from renderDefinition. renderAccess(COPY) gives "smCopy.stateVar"
        // and renderAccess(NONE) gives "sm.stateVar".
        return "stateVar";
    }

    @Override
    public String switchStart(String s) {
        // renderAccess(NONE) gives "sm.stateVar", so switchStart("Main") yields "switch
        // sm.stateVarMain {".
        return "switch " + renderAccess(StateVarScope.NONE) + s + " {";
    }

    @Override
    public String switchEnd(String s) {
        // Emits the default case and closes the switch.
        String retVal = "";
        retVal += indenter.indent(1) + "default" + ":\n";
        // Configured base class machine text fills the default case. Without it, a placeholder
        // comment keeps the case body from being empty.
        String superclassText = CodegenConfig.getInstance().getBaseClassMachine();
        if(superclassText != null) {
            retVal += indenter.indentBlock(superclassText, 2, false) + "\n";
        } else {
            retVal += indenter.indent(2) + commentStart() + " Intentionally left blank" + commentEnd() + "\n";
        }
        retVal += indenter.indent(1) + "break;" + "\n";
        // commentStart and commentEnd return the Go block-comment delimiters, so the trailing label
        // becomes a comment.
        retVal += "} " + commentStart()  + " end switch " + s + commentEnd();
        return retVal;
    }

    @Override
    public String stateDeclaration(State state, StateMachine machine) {
        // Uses the same escapeKeywords call as stateConst, so case labels match the constant names
        // the generator writes.
        return "case " + new KeywordScanner().escapeKeywords(state.getName()) + ":";
    }

    @Override
    public String caseEnd(String s) {
        return "break; " + commentStart() + " end of case " + s + " " + commentEnd();
    }

    @Override
    public String stateHeader(State state, StateMachine machine) {
        // The header is only the case label. The machine argument is not passed on.
        return stateDeclaration(state, null);
    }

    @Override
    public String commentStart() {
        return "/*";
    }

    @Override
    public String commentEnd() {
        return "*/";
    }

    @Override
    public String blockEnd() {
        // A single space, not a closing brace.
        return " ";
    }

    @Override
    public String renderAccess(StateVarScope scope) {
        return renderDefinition(scope) + stateVarName();
    }

    @Override
    public String renderDefinition(StateVarScope scope) {
        // Only NONE yields "sm."; AMPERSAND_COPY, COPY and any other scope all yield "smCopy.".
        if (scope.equals(StateVarScope.AMPERSAND_COPY)) {
            return instanceVarName() + "Copy" + ".";
        } else if (scope.equals(StateVarScope.NONE)) {
            return instanceVarName() + ".";
        } else {
            return instanceVarName() + "Copy" + ".";
        }
    }

    @Override
    public String instanceArg(boolean value) {
        return null;
    }

    @Override
    public String transitionCall(State state, State otherState, Transition2 trans) {
        return null;
    }

    @Override
    public String newline() {
        return null;
    }

    @Override
    public String eventParamName(String machineName) {
        // The argument is ignored. "msg" is also the first argument that invocation passes to each
        // processEvent function.
        return "msg";
    }

    @Override
    public String memberPrefix() {
        // Matches instanceVarName plus a dot.
        return "sm" + ".";
    }

    /**
     * Emits a ValidationHandler call for the given assignee and assigned value
     * when validation calls are enabled, otherwise returns null.
     */
    @Override
    public String validationHandlerCall(String assignee, String assigned, String metaType) {
        CodegenConfig cfg = CodegenConfig.getInstance();
        if (cfg.isValidationCall()) {
            String smName = "sm.";
            // With a base class machine the handler is called on smBase instead of sm.
            // stateConstPrefix is empty, so the output is, for example, sm.ValidationHandler(x, y).
            if (cfg.hasBaseClassMachine()) {
                smName = "smBase.";
            }
            KeywordScanner scanner = new KeywordScanner();
            return  smName + "ValidationHandler(" + stateConstPrefix() + scanner.escapeKeywords(assignee) + ", " +
                    stateConstPrefix() + scanner.escapeKeywords(assigned) + ")";
        } else {
            return null;
        }
    }

    @Override
    public String entryAction(State state) {
        String retVal = "";
        // A null state, or one without an entry action, yields an empty string, not null.
        // exitAction and doAction follow the same rule.
        if (state != null && state.hasEntryAction()) {
            // Action text is copied as written, with a newline appended so consecutive actions
            // stay on separate lines.
            retVal += state.getEntryAction() + "\n";
        }
        return retVal;
    }

    @Override
    public String exitAction(State state) {
        String retVal = "";
        if (state != null && state.hasExitAction()) {
            retVal += state.getExitAction() + "\n";
        }
        return retVal;
    }

    @Override
    public String doAction(State state) {
        String retVal = "";
        if (state != null && state.hasDoAction()) {
            retVal += state.getDoAction() + "\n";
        }
        return retVal;
    }

    @Override
    public String eventHandler(Transition2 trans, String s, EventInfo eventInfo) {
        // Returns null when tracing is off. When it is on, the number comes from eventInfo; if
        // getEventNumber returns 3 and there is no base class machine, the result is
        // "sm.TraceEvent(3)".
        if (CodegenConfig.getInstance().isTraceEnabled()) {
            String smName = "sm.";
            if (CodegenConfig.getInstance().hasBaseClassMachine()) {
                smName = "smBase.";
            }
            return smName + "TraceEvent" + "(" + eventInfo.getEventNumber(trans, s) + ")";
        } else {
            return null;
        }
    }

    // Log trace events numerically.
    @Override
    public String traceCall(int i) {
        // traceCall(5) with a base class machine configured gives "smBase.TraceEvent(5)".
        if (CodegenConfig.getInstance().isTraceEnabled()) {
            String smName = "sm.";
            if (CodegenConfig.getInstance().hasBaseClassMachine()) {
                smName = "smBase.";
            }
            return smName + "TraceEvent" + "(" + i + ")";
        } else {
            return null;
        }
    }

    @Override
    public String formatParam(String s, Transition e) {
        return null;
    }

    @Override
    public String formatOptionalParam(String methodSuffix, Transition e, boolean appendSmBase) {
        KeywordScanner scanner = new KeywordScanner();

        // The escaped suffix is used three times: in the function name, the event type and the
        // copy parameter name.
        methodSuffix = scanner.escapeKeywords(methodSuffix);

        StringBuilder result = new StringBuilder();

        // With suffix "Foo", event "Start" and appendSmBase false, this builds "func sm
        // FooprocessEventStart(evt FooEvent, smCopyFoo)(int, error) {".
        result.append("func sm ");
        result.append(methodSuffix);
        result.append("processEvent");
        result.append(e.getName());
        result.append("(");

        result.append("evt ");
        result.append(methodSuffix);
        result.append("Event, ");

        result.append("smCopy");
        result.append(methodSuffix);
        // the base class machine that invocation passes last
        if (appendSmBase) {
            result.append(", smBase *").append(CodegenConfig.getInstance().getBaseClassMachineName());
        }
        result.append(")");
        result.append("(int, error) {");

        return result.toString();
    }

    @Override
    public String toSafeIdentifier(String s) {
        // The input is ignored; the result is always "int".
        return "int";
    }

    @Override
    public String toTypeName(String s) {
        return "";
    }

    @Override
    public StateVarScope resolveAccess(StateMachine machine, State state, boolean flag) {
        // The arguments are ignored. Generated code therefore always reads and writes the state
        // variable through smCopy.
        return StateVarScope.COPY;
    }

    @Override
    public String instanceVarName() {
        return "sm";
    }

    @Override
    public String stateConst(String s) {
        // a state constant, named as writeConstants names it
        return new KeywordScanner().escapeKeywords(s);
    }

    @Override
    public String handlerBodyStart(String s) {
        return "{";
    }

    @Override
    public String handlerPrefix() {
        return "";
    }

    @Override
    public String handlerBodyEnd() {
        return "}";
    }

    @Override
    public String invocation(StateMachine machine, Transition e, String methodSuffix) {
        String superClassNameFull = "";
        // smBase is passed as a third argument only when a base class machine is configured.
        if (CodegenConfig.getInstance().hasBaseClassMachine()) {
            superClassNameFull = ", smBase";
        }

        String eventConsumedName = e.getName();
        StringBuilder result = new StringBuilder();

        // For event "Go" without a base class machine, this builds "eventConsumedGo, err =
        // sm.processEventGo(msg, smCopy)", then an error check that returns 0, err, then
        // "eventConsumed |= eventConsumedGo".
        result.append(GoEventGuard.EVENT_CONSUMED_VAR);
        result.append(eventConsumedName).append(", err = ").append("sm.");
        result.append("processEvent");
        result.append(e.getName());
        result.append("(").append("msg");
        result.append(", ").append("smCopy");
        result.append(superClassNameFull);

        result.append(")");
        result.append(indenter.newline());

        // A non-nil error from the event function stops the caller before later events are tried.
        result.append("if err != nil {");
        result.append(indenter.newline());
        result.append(indenter.indent(1));
        result.append("return 0, err");
        result.append(indenter.newline());
        result.append("}");
        result.append(indenter.newline());

        result.append(indenter.newline());
        // Each event's result is ORed into eventConsumed, so it stays non-zero once any event is
        // consumed; that is the value the GoEventGuard.notConsumedStart block tests.
        result.append(GoEventGuard.EVENT_CONSUMED_VAR).append(" |= ").append(GoEventGuard.EVENT_CONSUMED_VAR + eventConsumedName);
        result.append(indenter.newline());

        return result.toString();
    }

    @Override
    public String consumedFlagDecl(String text, LabelEmitter writer) {
        return null;
    }

}
