package statediagram.python;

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

/**
 * 
 *         Python syntax for the state machine generator.
 *         
 *         Supports creating a python state machine class with using the enum (py 3) or not.
 * 
 */
public class PythonSyntax implements SyntaxEmitter {
	CodeWriter helper = new CodeWriter();

	@Override
	public String stateVarName() {
		// This is the base name of every state variable. Nested variables append the parent
		// identifier, e.g. stateVarP.
		return "stateVar";
	}

	@Override
	public String switchStart(String name) {
		return "";
	}

	@Override
	public String validationHandlerCall(String using, String other, String state) {
		return "#validation not supported";
	}

	@Override
	public String blockEnd() {
		return "";
	}

	@Override
	public String closingBrace() {
		return "";
	}
	
	@Override
	public String stateConstPrefix() {
		// Enum states are referenced as States.<name>. Without enums they are plain strings that
		// callers quote.
		if(CodegenConfig.getInstance().isPythonUseEnums()) {
			return "States.";
		}else {
			return "";
		}
	}

	@Override
	public String eventParamName(String line) {
		// The line argument is ignored. This is the parameter name of the generated processEvent
		// method.
		return "event";
	}

	@Override
	public String caseEnd(String name) {
		return "";
	}

	@Override
	public String commentStart() {
		return "'''";
	}

	@Override
	public String commentEnd() {
		return "'''";
	}

	@Override
	public StateVarScope resolveAccess(StateMachine m, State next, boolean inner) {
		return null;
	}

	@Override
	public String memberPrefix() {
		return "self.";
	}

	@Override
	public String stateConst(String stateName) {
		// Without enums, state and event names are string values and need quotes.
		if(CodegenConfig.getInstance().isPythonUseEnums() == true)
			return stateName;
		else
			return "\"" + stateName + "\"";
	}

	@Override
	public String newline() {
		return "";
	}

	@Override
	public String renderAccess(StateVarScope source) {
		return "self."+stateVarName();
	}

	@Override
	public String renderDefinition(StateVarScope source) {
		return "";
	}

	@Override
	public String instanceVarName() {
		return null;
	}

	@Override
	public String consumedFlagDecl(String string, LabelEmitter labels) {

		return null;
	}

	@Override
	public String switchEnd(String name) {
		return "";
	}

	@Override
	public String handlerBodyEnd() {

		return null;
	}

	@Override
	public String handlerPrefix() {
		return "";
	}

	@Override
	public String stateDeclaration(State s, StateMachine m) {
		String retVal = "";
		String pass = "";

		String parent;

		// Children of "root" use the plain stateVar, or in a region the region's variable. Others
		// use the parent's variable, e.g. parent "P" with child "S2": if self.stateVarP == States.S2:
		if (s.getParent().getName().equals("root"))
			parent = stateVarName() + regionName(m);
		else
			parent = stateVarName() + s.getParent().getName();

		// The case of a state may hold no code (a final state, or one without an exit action when
		// exits are written), so "pass" on the next line keeps the Python block valid.
		pass = helper.newline() + helper.indent(1) + "pass # pass automatically added";

		if (CodegenConfig.getInstance().isPythonUseEnums() == true)
			retVal = "if self." + parent + " == " + stateConstPrefix() + s.getName() + ": " + pass;
		else
			retVal = "if self." + parent + " == \"" + s.getName() + "\": " + pass;

		return retVal;
	}

	@Override
	public String instanceArg(boolean value) {
		return "";
	}

	/** the name of a region, whose top states have their own state variable; "" for a machine */
	private static String regionName(StateMachine m) {
		return (m instanceof Transition) ? ((Transition) m).getName() : "";
	}

	/**
	 * Calls the method handling a region; the result is or-ed into the consumed flag after it is
	 * read, as the method starts with the flag cleared.
	 */
	@Override
	public String invocation(StateMachine m, Transition t, String state) {

		return "self.eventConsumed = self.eventConsumed | self.processEvent" + t.getName() + "(" + eventParamName(state) + ")";
	}

	/**
	 * This is the same test as stateDeclaration, but it continues the chain with "elif".
	 */
	@Override
	public String stateHeader(State s, StateMachine m) {
		String retVal = "";
		String pass = "";

		String parent;

		if (s.getParent().getName().equals("root"))
			parent = stateVarName() + regionName(m);
		else
			parent = stateVarName() + s.getParent().getName();

		pass = helper.newline() + helper.indent(1) + "pass # pass automatically added";

		if (CodegenConfig.getInstance().isPythonUseEnums() == true)
			retVal = "elif self." + parent + " == "+ stateConstPrefix() + s.getName() + ": " + pass;
		else
			retVal = "elif self." + parent + " == \"" + s.getName() + "\": " + pass;

		return retVal;
	}

	@Override
	public String traceCall(int value) {
		// Returns a trace call only when flag U is set, otherwise null.
		if (CodegenConfig.getInstance().isTraceEnabled() == true)
			return "TraceEvent(\"" + value + "\");";
		else
			return null;
	}

	@Override
	public String handlerBodyStart(String currentTab) {

		return null;
	}

	@Override
	public String entryAction(State source) {
		String retVal = "";

		// Returns an empty string for a null state or a missing activity. The same holds for the
		// do and exit text below.
		if (source != null && source.hasEntryAction())
			retVal = source.getEntryAction() + helper.newline();

		return retVal;
	}

	@Override
	public String doAction(State parameter) {
		String ret = "";
		if (parameter != null && parameter.hasDoAction())
			ret = parameter.getDoAction() + helper.newline();

		return ret;
	}

	@Override
	public String exitAction(State s) {
		String retVal = "";

		if (s != null && s.hasExitAction())
			retVal = s.getExitAction() + helper.newline();

		return retVal;
	}

	@Override
	public String toSafeIdentifier(String name) {
		return "";
	}

	@Override
	public String toTypeName(String name) {

		return null;
	}

	@Override
	public String formatOptionalParam(String string, Transition source, boolean param) {

		return null;
	}

	@Override
	public String formatParam(String string, Transition source) {

		return null;
	}

	@Override
	public String transitionCall(State from, State m, Transition2 t) {

		return null;
	}

	@Override
	public String eventHandler(Transition2 t, String currentState, EventInfo ei) {
		if (CodegenConfig.getInstance().isTraceEnabled() == true) {
			// A null state is treated as empty. Event "E" in state "S" gives TraceEvent("E[S]");
			if (currentState == null)
				currentState = "";

			if (currentState.length() != 0)
				return "TraceEvent(\"" + t.getEvent() + "[" + currentState + "]\");";
			else
				return "TraceEvent(\"" + t.getEvent() + "\");";
		} else {
			return null;
		}
	}
}
