package statediagram.emit.java;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.emit.AbstractMachineGen;
import statediagram.emit.EmitterFactory;
import statediagram.emit.javalang.JavaSyntaxEmitter;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import util.CodeWriter;

/**
 * Writes a machine as one Java class named after the output file: its states and events, the
 * state variables with the copy an event changes, initialize(), processEvent() with one handler
 * per region, and an isIn method per state. The C# generator writes the same class through the
 * hooks it overrides.
 */
public class JavaGenerator extends AbstractMachineGen {

	protected final CodegenConfig cfg = CodegenConfig.getInstance();
	protected final JavaSyntaxEmitter se;

	public JavaGenerator(StateMachine machine, String name) {
		super(machine, name);
		se = (JavaSyntaxEmitter) syntax;
	}

	/**
	 * Writes the class of machine sm, generated from the model file modelName, to writer.
	 */
	public void write(String name, FileWriter writer, String modelName, StateMachine sm) throws CodeGenException {
		fileWriter = writer;
		sourceName = modelName;
		CodeWriter w = new CodeWriter();
		w.setWriter(writer);
		writeFileHeader(w, se);
		w.writeLine("/* This file is generated from " + modelName + " - do not edit manually */");
		w.writeLine("/* Generated on: " + cfg.getDateHeaderSuffix() + cfg.getVersionHeaderSuffix() + " */");
		w.writeLine("");
		int level = openNamespace(w, sm);
		w.writeLine(w.indent(level) + classHead(name) + " {");
		w.writeLine("");
		List<String> states = new ArrayList<String>();
		for (State s : activeStates(sm)) {
			states.add(s.getName());
		}
		writeConstants(w, level + 1, "States", states);
		writeConstants(w, level + 1, "Events", collectEventNames(sm));
		writeStateVars(w, level + 1, sm);
		writeInitialize(w, level + 1, sm);
		writeProcessEvent(w, level + 1, name, sm);
		writeRegionHandlers(name, modelName, sm, se, new EmitterFactory().createLabelEmitter(), w, level + 1);
		writeIsIn(w, level + 1, sm);
		w.writeLine(w.indent(level) + "}");
		closeNamespace(w, level, sm);
	}

	/** the header code of the model */
	protected void writeHeaderCode(CodeWriter w, StateMachine sm) {
		if (sm.hasHeaderCode()) {
			w.writeLine(sm.getHeaderCode());
			w.writeLine("");
		}
	}

	/**
	 * The package line, then the header code; returns the indentation level of the class.
	 */
	protected int openNamespace(CodeWriter w, StateMachine sm) {
		if (!cfg.getNamespace().isBlank()) {
			w.writeLine("package " + cfg.getNamespace() + ";");
			w.writeLine("");
		}
		writeHeaderCode(w, sm);
		return 0;
	}

	/** what follows the class */
	protected void closeNamespace(CodeWriter w, int level, StateMachine sm) {
	}

	protected String classHead(String name) {
		return "public class " + name + (cfg.hasBaseClassMachine() ? " extends " + cfg.getBaseClassMachineName() : "");
	}

	/** the head of the class of the state variables */
	protected String stateVarsHead() {
		return "static final class StateVars implements Cloneable";
	}

	/** the body of its copy method, indented by tab */
	protected String copyBody(String tab) {
		return "try {\n" + tab + "return (StateVars) clone();\n} catch (CloneNotSupportedException e) {\n" + tab
				+ "throw new IllegalStateException(e);\n}";
	}

	/** the local variables of the event handler */
	protected String localVars() {
		return "";
	}

	/** the states that can be active */
	protected static List<State> activeStates(StateMachine sm) {
		List<State> states = new ArrayList<State>();
		for (State s : sm.getStates(false)) {
			if (!s.isPseudoState()) {
				states.add(s);
			}
		}
		return states;
	}

	/** an enum of the names, or an int constant per name */
	private void writeConstants(CodeWriter w, int level, String type, List<String> names) {
		if (se.useEnums()) {
			w.writeLine(w.indent(level) + "public enum " + type + " {");
			w.writeLine(w.indent(level + 1) + String.join(", ", names));
			w.writeLine(w.indent(level) + "}");
		} else {
			w.writeLine(w.indent(level) + "/* " + type + " */");
			for (int i = 0; i < names.size(); i++) {
				w.writeLine(w.indent(level) + "public static final int " + names.get(i) + " = " + i + ";");
			}
		}
		w.writeLine("");
	}

	/**
	 * The state variables: one for the top level, one per composite state and per region.
	 */
	protected void writeStateVars(CodeWriter w, int level, StateMachine sm) {
		String declaration = "public " + se.stateType() + " ";
		w.writeLine(w.indent(level) + "/* State variables: the live ones, and the copy an event changes */");
		w.writeLine(w.indent(level) + stateVarsHead() + " {");
		w.writeLine(w.indent(level + 1) + declaration + se.stateVarName() + ";");
		w.write(w.indentBlock(getStateVarDeclarations(machineName, sm.getHierarchy().getRootState(), sm, declaration, ";\n"),
				level + 1, false));
		w.writeLine(w.indent(level + 1) + "public StateVars copy() {");
		w.writeLine(w.indentBlock(copyBody(w.indent(1)), level + 2, false));
		w.writeLine(w.indent(level + 1) + "}");
		w.writeLine(w.indent(level) + "}");
		w.writeLine("");
		w.writeLine(w.indent(level) + "StateVars stateVars = new StateVars();");
		w.writeLine(w.indent(level) + "StateVars stateVarsCopy = new StateVars();");
		w.writeLine(w.indent(level) + se.boolType() + " initialized = false;");
		w.writeLine("");
	}

	/**
	 * initialize(): the state variables take their initial states, then the default states are
	 * entered.
	 */
	private void writeInitialize(CodeWriter w, int level, StateMachine sm) throws CodeGenException {
		w.writeLine(w.indent(level) + "/* Initializes the machine; call it once before the first event */");
		w.writeLine(w.indent(level) + "public void initialize() {");
		w.writeLine(w.indent(level + 1) + "if (initialized) {");
		w.writeLine(w.indent(level + 2) + "return;");
		w.writeLine(w.indent(level + 1) + "}");
		w.writeLine(w.indent(level + 1) + "initialized = true;");
		writeInitialStates(w, level + 1, sm, sm.getHierarchy().getRootState());
		String entry = getInitialEntryCode(sm.getHierarchy().getRootState(), sm, 0);
		if (!entry.isBlank()) {
			w.writeLine(w.indentBlock(entry.stripTrailing(), level + 1, false));
		}
		w.writeLine(w.indent(level) + "}");
		w.writeLine("");
	}

	/** sets the state variable of parent, and those below it, to their initial states */
	private void writeInitialStates(CodeWriter w, int level, StateMachine sm, State parent) {
		State initial = sm.getInitialSubstate(parent);
		if (initial != null) {
			w.writeLine(w.indent(level) + se.instanceVarName() + se.stateVarName() + stateVarSuffix(sm, parent) + " = " + se.stateConstPrefix()
					+ initial.getName() + ";");
		}
		for (State child : parent.getChildren()) {
			writeInitialStates(w, level, sm, child);
			for (Transition region : child.getRegions()) {
				writeInitialStates(w, level, region, region.getHierarchy().getRootState());
			}
		}
	}

	/**
	 * processEvent(): handles one event on a copy of the state variables and returns 0 when it
	 * was not processed, 1 when it was, 16 for an inner transition.
	 */
	private void writeProcessEvent(CodeWriter w, int level, String name, StateMachine sm) throws CodeGenException {
		w.writeLine(w.indent(level) + "/* Handles an event; returns 0 if it was not processed, 1 if it was, 16 for an inner transition */");
		w.writeLine(w.indent(level) + "public int processEvent(" + se.formatParam(name, null) + " {");
		w.writeLine(w.indent(level + 1) + se.consumedFlagDecl(name, new EmitterFactory().createLabelEmitter()));
		if (!localVars().isBlank()) {
			w.writeLine(w.indentBlock(localVars(), level + 1, false));
		}
		w.writeLine(w.indent(level + 1) + "if (!initialized) {");
		w.writeLine(w.indent(level + 2) + "return 0;");
		w.writeLine(w.indent(level + 1) + "}");
		w.writeLine(w.indent(level + 1) + "stateVarsCopy = stateVars.copy();");
		writeEventHandling(w, level + 1, "stateVars = stateVarsCopy", ";");
		w.writeLine(w.indent(level) + "}");
	}

	/**
	 * isIn per state: its state variable holds it, and the machine is in its parent.
	 */
	private void writeIsIn(CodeWriter w, int level, StateMachine sm) {
		for (State s : activeStates(sm)) {
			String test = se.instanceVarName() + se.stateVarName() + stateVarSuffix(sm.getStateMachineOf(s), s.getParent()) + " == "
					+ se.stateConstPrefix() + s.getName();
			State parent = parentOf(s);
			if (parent != sm.getHierarchy().getRootState()) {
				test += " && isIn" + parent.getName() + "()";
			}
			w.writeLine("");
			w.writeLine(w.indent(level) + "public " + se.boolType() + " isIn" + s.getName() + "() {");
			w.writeLine(w.indent(level + 1) + "return " + test + ";");
			w.writeLine(w.indent(level) + "}");
		}
	}
}
