package statediagram.emit.javalang;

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

/**
 * Java syntax for the state machine generator: a switch per state variable, states and events as
 * enums or, with UseJavaEnums=no, as static final ints. The C# syntax differs only where it
 * overrides.
 */
public class JavaSyntaxEmitter implements SyntaxEmitter {

	protected CodeWriter helper = new CodeWriter();

	/** true when states and events are enums */
	public boolean useEnums() {
		// Read from the configuration on every call, so every type, prefix and constant follows
		// the current setting.
		return CodegenConfig.getInstance().isUseJavaEnums();
	}

	/** the type of a state variable */
	public String stateType() {
		return useEnums() ? "States" : "int";
	}

	/** the type of an event */
	public String eventType() {
		return useEnums() ? "Events" : "int";
	}

	/** the prefix of an event constant */
	public String eventPrefix() {
		return useEnums() ? "Events." : "";
	}

	/** the boolean type */
	public String boolType() {
		return "boolean";
	}

	@Override
	public String stateVarName() {
		return "stateVar";
	}

	@Override
	public String switchStart(String name) {
		// Switches on the live variable; transitions write only the copy, so a change cannot reach
		// a later case of the same event.
		return "switch (" + renderAccess(StateVarScope.NONE) + name + ") {";
	}

	@Override
	public String switchEnd(String name) {
		// the default branch runs the UnknownStateHandler code, when there is one
		String result = helper.indent(1) + "default:\n";
		String handler = CodegenConfig.getInstance().getBaseClassMachine();
		if (handler != null) {
			result += helper.indentBlock(handler, 2, false) + "\n";
		} else {
			result += helper.indent(2) + commentStart() + " Intentionally left blank" + commentEnd() + "\n";
		}
		result += helper.indent(1) + "break;\n";
		return result + "} " + commentStart() + " end switch " + name + commentEnd();
	}

	/**
	 * A case label: Java wants the bare constant, of an enum as of an int.
	 */
	@Override
	public String stateDeclaration(State state, StateMachine sm) {
		// A Java switch on an enum takes the unqualified constant, so no "States." prefix here.
		return "case " + state.getName() + ":";
	}

	@Override
	public String stateHeader(State state, StateMachine sm) {
		// stateDeclaration ignores the machine, so passing null is harmless here.
		return stateDeclaration(state, null);
	}

	@Override
	public String caseEnd(String name) {
		return "break; " + commentStart() + " end of case " + name + commentEnd();
	}

	@Override
	public String stateConst(String text) {
		return text;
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
	public String handlerBodyStart(String name) {
		return " {";
	}

	@Override
	public String handlerBodyEnd() {
		return "}";
	}

	@Override
	public String blockEnd() {
		return " ";
	}

	@Override
	public String stateConstPrefix() {
		// With enums "States." qualifies constants outside case labels; with ints the bare
		// constant name is used.
		return useEnums() ? "States." : "";
	}

	@Override
	public String closingBrace() {
		return "";
	}

	/**
	 * The live state variables are read; the transitions write the copy, which becomes the live
	 * one when the event is handled.
	 */
	@Override
	public String renderAccess(StateVarScope scope) {
		// With NONE this gives "stateVars.stateVar"; with any other scope
		// "stateVarsCopy.stateVar".
		return renderDefinition(scope) + stateVarName();
	}

	@Override
	public String renderDefinition(StateVarScope scope) {
		// Only NONE reads the live variables; every other scope goes to the copy, which replaces
		// them at the end of processEvent.
		return scope == StateVarScope.NONE ? "stateVars." : "stateVarsCopy.";
	}

	@Override
	public StateVarScope resolveAccess(StateMachine sm, State s, boolean region) {
		// Every transition writes the copy, whatever the state or region.
		return StateVarScope.COPY;
	}

	@Override
	public String instanceArg(boolean val) {
		return "";
	}

	@Override
	public String transitionCall(State src, State dest, Transition2 trans) {
		return null;
	}

	@Override
	public String validationHandlerCall(String from, String to, String machine) {
		return "/* validation not supported */";
	}

	@Override
	public String entryAction(State state) {
		// Empty when there is no action, so callers can concatenate the result unconditionally.
		return state.hasEntryAction() ? state.getEntryAction() + "\n" : "";
	}

	@Override
	public String exitAction(State state) {
		return state.hasExitAction() ? state.getExitAction() + "\n" : "";
	}

	@Override
	public String doAction(State state) {
		return state.hasDoAction() ? state.getDoAction() + "\n" : "";
	}

	@Override
	public String eventHandler(Transition2 event, String label, EventInfo info) {
		return null;
	}

	@Override
	public String traceCall(int value) {
		return null;
	}

	@Override
	public String memberPrefix() {
		return "this.";
	}

	@Override
	public String instanceVarName() {
		// Prefix of the live state variables in initialize() and isIn, giving "stateVars.stateVar"
		// plus a suffix.
		return "stateVars.";
	}

	@Override
	public String newline() {
		return ".";
	}

	/** the name of the event parameter */
	@Override
	public String eventParamName(String machineName) {
		return "msg";
	}

	@Override
	public String formatParam(String machineName, Transition region) {
		// The closing parenthesis is part of the result; the caller writes only "processEvent(".
		return eventType() + " " + eventParamName(machineName) + ")";
	}

	@Override
	public String formatOptionalParam(String machineName, Transition region, boolean call) {
		return eventParamName(machineName);
	}

	@Override
	public String handlerPrefix() {
		return "private ";
	}

	@Override
	public String toSafeIdentifier(String name) {
		return "int ";
	}

	@Override
	public String toTypeName(String name) {
		return "";
	}

	/** calls the handler of a region and adds what it consumed */
	@Override
	public String invocation(StateMachine sm, Transition region, String name) {
		// For machine "Ctrl" and region "R1" this is "evConsumed |= CtrlR1(msg);", so 1 and 16
		// from regions accumulate.
		return "evConsumed |= " + name + region.getName() + "(" + formatOptionalParam(name, region, true) + ");";
	}

	@Override
	public String consumedFlagDecl(String name, LabelEmitter labels) {
		// toSafeIdentifier() supplies the type, giving "int evConsumed = 0;".
		return toSafeIdentifier(name) + "evConsumed = " + labels.initialValue() + ";";
	}
}
