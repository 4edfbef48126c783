package statediagram.emit.swift;

import codegen.CodegenConfig;
import statediagram.emit.AbstractMachineGen.StateVarScope;
import statediagram.emit.LabelEmitter;
import statediagram.javascript.JsStateCodeGenerator;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import statediagram.model.Transition2;
import statediagram.simulator.EventInfo;
import util.CodeWriter;

/**
 * Supplies the Swift syntax pieces: the switch, cases, comments and actions of the JavaScript
 * back end, with the state variables of the machine object, enum cases and region handlers whose
 * parameters come from the Swift settings.
 */
public class SwiftSyntaxEmitter extends JsStateCodeGenerator {

	/**
	 * Used here only to indent the default case in switchEnd.
	 */
	CodeWriter w = new CodeWriter();

	public SwiftSyntaxEmitter() {
		super(null);
	}

	@Override
	public String stateDeclaration(State st, StateMachine sm) {
		return "case ." + st.getName() + ":";
	}

	/**
	 * The default case makes the switch over the states exhaustive.
	 */
	@Override
	public String switchEnd(String name) {
		return "default:\n" + w.indent(1) + "break\n} " + commentStart() + " end switch " + name + " " + commentEnd();
	}

	/**
	 * The live state variables are read; every other scope is the copy the event writes to.
	 */
	@Override
	public String renderDefinition(StateVarScope scope) {
		return scope == StateVarScope.NONE ? "stateVars." : "stateVarsCopy.";
	}

	@Override
	public String renderAccess(StateVarScope scope) {
		return renderDefinition(scope) + stateVarName();
	}

	@Override
	public StateVarScope resolveAccess(StateMachine sm, State state, boolean region) {
		// Every scope a transition resolves to is COPY, so generated assignments always go to
		// stateVarsCopy, never to the live stateVars.
		return StateVarScope.COPY;
	}

	@Override
	public String stateConstPrefix() {
		return "States.";
	}

	@Override
	public String eventHandler(Transition2 t, String state, EventInfo info) {
		return null;
	}

	@Override
	public String handlerPrefix() {
		return "private func ";
	}

	@Override
	public String toSafeIdentifier(String name) {
		return "";
	}

	@Override
	public String toTypeName(String name) {
		return "";
	}

	/**
	 * The parameters of a region handler, SwiftRegionEventHandlerParameters if set, and its
	 * result type.
	 */
	@Override
	public String formatParam(String name, Transition region) {
		String params = CodegenConfig.getInstance().getSwiftRegionEventHandlerParameters();
		// The result also closes the parameter list and adds the return type, e.g. "_ <event
		// parameter>: Events) -> Int"; a setting replaces only the parameters.
		return (params.isBlank() ? "_ " + eventParamName(name) + ": Events" : params) + ") -> Int";
	}

	/**
	 * The arguments of a region handler call, SwiftRegionEventHandlerCallingParameters if set.
	 */
	@Override
	public String formatOptionalParam(String name, Transition region, boolean inRegion) {
		String params = CodegenConfig.getInstance().getSwiftRegionEventHandlerCallingParameters();
		// These arguments must match the parameters that formatParam declares, or the generated
		// call will not compile.
		return params.isBlank() ? eventParamName(name) : params;
	}

	@Override
	public String invocation(StateMachine sm, Transition region, String name) {
		// "|=" merges the results of all regions, so one region taking the event does not hide
		// another region's result.
		return "evConsumed |= " + name + region.getName() + "(" + formatOptionalParam(name, region, false) + ")";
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
	public String consumedFlagDecl(String name, LabelEmitter labels) {
		// The flag starts as "not consumed" (0), which notConsumedStart tests for.
		return "var evConsumed: Int = " + labels.initialValue();
	}
}
