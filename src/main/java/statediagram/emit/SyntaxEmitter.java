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

	public static final String STATE_KEYWORD = "State";

	public static final String USER_INSTANCE_VAR = "userInstanceVar";

	String fileHeader();

	String escapeName(String nm);

	String wrapName(String nm);

	String stateDecl(State state, StateMachine sm);

	String lineComment(String text);

	String startBooleanForState(State state, StateMachine sm);

	String eventDispatchProlog();

	String eventDispatchEpilog();

	String openBlock();

	String scopeSuffix(AbstractMachineGen.StateVarScope scope);

	String scopePrefix(AbstractMachineGen.StateVarScope scope);

	String convert(boolean val);

	String callToTransition(State src, State dest, Transition2 trans);

	String closeBlock();

	String prefixName(String nm);

	String declareEnumOpen();

	String assignment(String varName, String value, String type);

	String resetStartBooleanForState(State state);

	String stateName(State state);

	String stateEnumValue(State state);

	String declareStateShorthandEvent(Transition2 event, String stateEventLabel, EventInfo info);

	String indent(int level);

	String declareEnumClose();

	String fileFooter();

	String eventEquality(String lhs, Transition event);

	String eventEquality(String lhs, Transition event, boolean negate);

	String testFlag(String lhs);

	String testNotFlag(String lhs);

	AbstractMachineGen.StateVarScope getStateVarScope(StateMachine sm,
			State s, boolean selfTransition);

	String assertion();

	String assignFlagFalse(String rhs);

	String assignFlagTrue(String rhs);

	String statementEnd();

	String newLine();

	String setInitialState(StateMachine sm, Transition initial, String name);

	String numberLiteral(String value, LabelEmitter labels);
}
