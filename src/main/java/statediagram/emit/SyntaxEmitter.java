/*
 * Declares every piece of target-language text the state-machine generator needs: comments, switch
 * and case blocks, state constants and declarations, entry, do and exit actions, event handlers,
 * transition, validation and trace calls. Each method returns a string for the caller to write
 * out. EmitterFactory picks one implementation for the configured language.
 */
package statediagram.emit;

import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import statediagram.model.Transition2;
import statediagram.simulator.EventInfo;

/**
 * Interface for target-language syntax rendering for the code generation
 * pipeline.
 */
public interface SyntaxEmitter {

	/**
	 * Shared keyword text that implementations can use when naming state types or constants.
	 */
	public static final String STATE_KEYWORD = "State";

	public static final String USER_INSTANCE_VAR = "userInstanceVar";

	String commentEnd();

	String switchStart(String suffix);

	String switchEnd(String suffix);

	String stateDeclaration(State state, StateMachine sm);

	String stateConst(String stateName);

	String stateHeader(State state, StateMachine sm);

	String handlerBodyEnd();

	String blockEnd();

	String stateConstPrefix();

	/**
	 * Turns a scope chosen by resolveAccess into the text that reads the state variable;
	 * renderDefinition renders the same scope as its declaration.
	 */
	String renderAccess(AbstractMachineGen.StateVarScope scope);

	String renderDefinition(AbstractMachineGen.StateVarScope scope);

	String instanceArg(boolean comma);

	String transitionCall(State src, State dest, Transition2 trans);

	String closingBrace();

	String handlerBodyStart(String machineName);

	String stateVarName();

	String validationHandlerCall(String from, String to, String machineName);

	String exitAction(State state);

	String doAction(State state);

	String entryAction(State state);

	String eventHandler(Transition2 event, String stateEventLabel, EventInfo info);

	String memberPrefix();

	/** the variable holding the instance data; in Java and JavaScript the path to the state variables */
	String instanceVarName();

	String commentStart();

	String formatParam(String lhs, Transition event);

	String formatOptionalParam(String lhs, Transition event, boolean negate);

	String eventParamName(String machineName);

	String caseEnd(String stateName);

	/**
	 * selfTransition lets an implementation pick a different scope when the source and target
	 * states of a transition are the same.
	 */
	AbstractMachineGen.StateVarScope resolveAccess(StateMachine sm,
			State s, boolean selfTransition);

	String handlerPrefix();

	String toSafeIdentifier(String rhs);

	String toTypeName(String rhs);

	String traceCall(int eventId);

	String newline();

	String invocation(StateMachine sm, Transition initial, String name);

	/**
	 * Links this interface to LabelEmitter: the declaration of the consumed flag is rendered with
	 * the label emitter that is passed in.
	 */
	String consumedFlagDecl(String machineName, LabelEmitter labels);
}
