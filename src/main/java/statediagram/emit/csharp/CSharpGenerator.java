package statediagram.emit.csharp;

import statediagram.emit.java.JavaGenerator;
import statediagram.model.State;
import statediagram.model.StateMachine;
import util.CodeWriter;

/**
 * Writes a machine as one C# class named after the output file, the Java class in C# form: in
 * the namespace Namespace, partial with PartialClass, and with SeparateStateClasses one class per
 * state holding its entry, exit and do actions, derived from BaseClassStates.
 */
public class CSharpGenerator extends JavaGenerator {

	public CSharpGenerator(StateMachine machine, String name) {
		super(machine, name);
	}

	@Override
	protected int openNamespace(CodeWriter w, StateMachine sm) {
		// Header code is written before the namespace line, so it stays at file level.
		writeHeaderCode(w, sm);
		if (cfg.getNamespace().isBlank()) {
			// The returned level is what closeNamespace receives: 0 means there is no brace to
			// close.
			return 0;
		}
		w.writeLine("namespace " + cfg.getNamespace() + " {");
		return 1;
	}

	@Override
	protected void closeNamespace(CodeWriter w, int level, StateMachine sm) {
		if (cfg.isSeparateStateClasses()) {
			// The state classes are written before the namespace's closing brace, so they share
			// its namespace.
			writeStateClasses(w, level, sm);
		}
		if (level > 0) {
			w.writeLine("}");
		}
	}

	@Override
	protected String classHead(String name) {
		return "public " + (cfg.isPartialClass() ? "partial " : "") + "class " + name
				+ (cfg.hasBaseClassMachine() ? " : " + cfg.getBaseClassMachineName() : "");
	}

	@Override
	protected String stateVarsHead() {
		return "class StateVars";
	}

	@Override
	protected String copyBody(String tab) {
		// MemberwiseClone copies shallowly, so reference fields are shared between the copy and
		// the original.
		return "return (StateVars) MemberwiseClone();";
	}

	@Override
	protected String localVars() {
		// Without the property, no extra local variables are written.
		return cfg.getUserProperties().getProperty("AdditionalLocalMachineVars", "");
	}

	/** with separate state classes, the machine holds an object of each */
	@Override
	protected void writeStateVars(CodeWriter w, int level, StateMachine sm) {
		super.writeStateVars(w, level, sm);
		if (cfg.isSeparateStateClasses()) {
			for (State s : activeStates(sm)) {
				// The type name must match the class name written in writeStateClasses,
				// "<name>State".
				w.writeLine(w.indent(level) + s.getName() + "State " + CSharpSyntaxEmitter.stateObject(s) + " = new " + s.getName() + "State();");
			}
			w.writeLine("");
		}
	}

	/** a class per state with its entry, exit and do actions */
	private void writeStateClasses(CodeWriter w, int level, StateMachine sm) {
		// A blank BaseClassStates setting gives no base clause.
		String base = cfg.getBaseClassStates().isBlank() ? "" : " : " + cfg.getBaseClassStates();
		for (State s : activeStates(sm)) {
			w.writeLine("");
			w.writeLine(w.indent(level) + "public class " + s.getName() + "State" + base + " {");
			// A missing action gives an empty method, so every state class has entry, exit and
			// action.
			writeStateMethod(w, level + 1, "entry", s.hasEntryAction() ? s.getEntryAction() : "");
			writeStateMethod(w, level + 1, "exit", s.hasExitAction() ? s.getExitAction() : "");
			writeStateMethod(w, level + 1, "action", s.hasDoAction() ? s.getDoAction() : "");
			w.writeLine(w.indent(level) + "}");
		}
	}

	private void writeStateMethod(CodeWriter w, int level, String name, String code) {
		w.writeLine(w.indent(level) + "public void " + name + "() {");
		if (!code.isBlank()) {
			w.writeLine(w.indentBlock(code, level + 1, false));
		}
		w.writeLine(w.indent(level) + "}");
	}
}
