package statediagram.emit.csharp;

import codegen.CodegenConfig;
import statediagram.emit.javalang.JavaSyntaxEmitter;
import statediagram.model.State;
import statediagram.model.StateMachine;

/**
 * C# syntax for the state machine generator: the Java syntax with enums always, qualified case
 * labels, and with SeparateStateClasses the actions called on the state objects, as the C++
 * back end does.
 */
public class CSharpSyntaxEmitter extends JavaSyntaxEmitter {

	@Override
	public boolean useEnums() {
		// Enums regardless of the UseJavaEnums setting, so state and event types are always States
		// and Events.
		return true;
	}

	@Override
	public String boolType() {
		// C# spells the boolean type bool; Java's boolean would not compile.
		return "bool";
	}

	@Override
	public String stateDeclaration(State state, StateMachine sm) {
		// Unlike Java, a C# case label on an enum needs the qualified member, as in "case
		// States.Idle:".
		return "case " + stateConstPrefix() + state.getName() + ":";
	}

	/** the field holding the object of a state's class */
	public static String stateObject(State state) {
		// State "Idle" gives field "m_idle"; names differing only in case map to the same field.
		return "m_" + state.getName().toLowerCase();
	}

	/** the call of a state object's method, or the inlined action */
	private String action(State state, boolean has, String method, String code) {
		// No action means no text, even with SeparateStateClasses, so no empty method is called.
		if (!has) {
			return "";
		}
		// With SeparateStateClasses the entry action of "Idle" becomes "m_idle.entry();\n";
		// without it, the model's code followed by a newline.
		return (CodegenConfig.getInstance().isSeparateStateClasses() ? stateObject(state) + "." + method + "();" : code) + "\n";
	}

	@Override
	public String entryAction(State state) {
		return action(state, state.hasEntryAction(), "entry", state.getEntryAction());
	}

	@Override
	public String exitAction(State state) {
		return action(state, state.hasExitAction(), "exit", state.getExitAction());
	}

	@Override
	public String doAction(State state) {
		// The do action is called through the method named action, not do.
		return action(state, state.hasDoAction(), "action", state.getDoAction());
	}
}
