package statediagram.emit.lua;

import statediagram.emit.AbstractMachineGen;
import statediagram.emit.AbstractMachineGen.StateVarScope;
import statediagram.emit.LabelEmitter;
import statediagram.emit.SyntaxEmitter;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import statediagram.model.Transition2;
import statediagram.simulator.EventInfo;

/**
 * Lua syntax for the shared machine generator. Lua has no switch, so the states are tested in an
 * if / elseif chain closed by end, as in the Python back end; the machine is a table whose methods
 * take self.
 */
public class LuaSyntaxEmitter implements SyntaxEmitter {

	/** closes a comment opened by commentStart() */
	@Override
	public String commentEnd() {
		// A Lua block comment ends at the first "]]", so comment text must not contain it.
		return "]]";
	}

	@Override
	public String commentStart() {
		return "--[[";
	}

	@Override
	public String switchStart(String name) {
		// Lua has no switch; stateDeclaration opens the if chain itself, so nothing precedes it.
		return "";
	}

	@Override
	public String switchEnd(String name) {
		// Closes the if / elseif chain the state tests opened.
		return "end";
	}

	@Override
	public String stateDeclaration(State s, StateMachine sm) {
		// Reads the live variable of the state's parent, as in "if self.stateVars.stateVar ==
		// States.Idle then" plus the suffix.
		return "if " + renderAccess(StateVarScope.NONE) + AbstractMachineGen.stateVarSuffix(sm, s.getParent()) + " == "
				+ stateConstPrefix() + s.getName() + " then";
	}

	@Override
	public String stateHeader(State s, StateMachine sm) {
		// Concatenates to elseif, one word in Lua; "else if" would need another end.
		return "else" + stateDeclaration(s, sm);
	}

	@Override
	public String caseEnd(String name) {
		// Branches of an if chain need no break.
		return "";
	}

	@Override
	public String stateConst(String text) {
		return text;
	}

	@Override
	public String handlerBodyEnd() {
		return "end";
	}

	@Override
	public String blockEnd() {
		return " ";
	}

	@Override
	public String stateConstPrefix() {
		return "States.";
	}

	@Override
	public String closingBrace() {
		return "";
	}

	/**
	 * The live state variables are read; every other scope is the copy the event writes to.
	 */
	@Override
	public String renderDefinition(StateVarScope scope) {
		// Only NONE reads the live table; any other scope writes the copy, which replaces it after
		// the event.
		return scope == StateVarScope.NONE ? "self.stateVars." : "self.stateVarsCopy.";
	}

	@Override
	public String renderAccess(StateVarScope scope) {
		return renderDefinition(scope) + stateVarName();
	}

	@Override
	public StateVarScope resolveAccess(StateMachine sm, State s, boolean region) {
		// Every transition writes the copy, whatever the state or region.
		return StateVarScope.COPY;
	}

	@Override
	public String stateVarName() {
		return "stateVar";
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
	public String eventHandler(Transition2 t, String state, EventInfo info) {
		return null;
	}

	@Override
	public String traceCall(int value) {
		return null;
	}

	@Override
	public String validationHandlerCall(String from, String to, String machineName) {
		return "-- validation not supported";
	}

	/** the entry action */
	@Override
	public String entryAction(State s) {
		// Empty when there is no action, so callers can concatenate unconditionally.
		return s.hasEntryAction() ? s.getEntryAction() + "\n" : "";
	}

	/** the exit action */
	@Override
	public String exitAction(State s) {
		return s.hasExitAction() ? s.getExitAction() + "\n" : "";
	}

	/** the do action */
	@Override
	public String doAction(State s) {
		return s.hasDoAction() ? s.getDoAction() + "\n" : "";
	}

	@Override
	public String memberPrefix() {
		// The colon passes self implicitly in calls of the machine's methods.
		return "self:";
	}

	@Override
	public String instanceVarName() {
		return "self";
	}

	@Override
	public String newline() {
		return ".";
	}

	@Override
	public String eventParamName(String machineName) {
		return "msg";
	}

	@Override
	public String handlerPrefix() {
		return "function ";
	}

	@Override
	public String toSafeIdentifier(String name) {
		return "";
	}

	/** the machine table a region handler is a method of */
	@Override
	public String toTypeName(String name) {
		// Defines handlers as "function Name:handler(msg)", so they receive self like the calls
		// made through memberPrefix().
		return name + ":";
	}

	@Override
	public String handlerBodyStart(String name) {
		return "";
	}

	@Override
	public String formatParam(String name, Transition region) {
		// The closing parenthesis is part of the result; the caller writes "processEvent(".
		return eventParamName(name) + ")";
	}

	@Override
	public String formatOptionalParam(String name, Transition region, boolean inRegion) {
		return eventParamName(name);
	}

	/**
	 * Calls a region handler and ORs its result in; Lua has no |= operator.
	 */
	@Override
	public String invocation(StateMachine sm, Transition region, String name) {
		// Needs Lua 5.3 or later for the bitwise |; evConsumed can then be 1, 16 or 17.
		return "evConsumed = evConsumed | " + memberPrefix() + name + region.getName() + "(" + formatOptionalParam(name, region, false) + ")";
	}

	@Override
	public String consumedFlagDecl(String name, LabelEmitter labels) {
		// local keeps the flag per call instead of a global shared between machines.
		return "local evConsumed = " + labels.initialValue();
	}
}
