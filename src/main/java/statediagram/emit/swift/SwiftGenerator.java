/*
 * Writes the Swift source of a state machine as one class through the CodeWriter that openFile
 * returns. The output goes in a fixed order: the class header, the two enums, the state-variable
 * struct, initialize(), processEvent(), the region handlers, then one isIn function per state. The
 * generated processEvent copies stateVars into stateVarsCopy before any event handling runs. It
 * passes "stateVars = stateVarsCopy" to writeEventHandling as the statement that makes the changes
 * live. The generated initialize() and processEvent() share the initialized flag, so initialize()
 * must be called before events are handled.
 */
package statediagram.emit.swift;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.emit.AbstractMachineGen;
import statediagram.emit.EmitterFactory;
import statediagram.emit.SyntaxEmitter;
import statediagram.model.State;
import statediagram.model.StateMachine;
import util.CodeWriter;

/**
 * Writes a state machine as one Swift class: the States and Events enums, a struct of state
 * variables, initialize(), processEvent(), one handler per region and an isIn function per state.
 * BaseClassMachine, AdditionalLocalMachineVars and the Swift event handler parameters shape it.
 */
public class SwiftGenerator extends AbstractMachineGen {

	public SwiftGenerator(StateMachine machine, String name) {
		super(machine, name);
	}

	public void write(String name, FileWriter writer, String modelName, StateMachine machine) throws CodeGenException {
		CodegenConfig cfg = CodegenConfig.getInstance();
		SyntaxEmitter se = syntax;
		CodeWriter w = openFile(name, writer, modelName, "//");
		// The ": BaseClassMachineName" part is added to the class header only when a base class is
		// configured.
		w.writeLine("class " + name + (cfg.hasBaseClassMachine() ? ": " + cfg.getBaseClassMachineName() : "") + " {");
		w.writeLine("");
		// getStates(false) skips initial and unnamed states but includes those of regions, so the
		// enum has one case per named state.
		List<String> states = new ArrayList<String>();
		for (State s : machine.getStates(false)) {
			states.add(s.getName());
		}
		writeEnum(w, "States", states);
		writeEnum(w, "Events", collectEventNames(machine));

		w.writeLine(w.indent(1) + "/* State variables, set to the initial states */");
		w.writeLine(w.indent(1) + "struct StateVars {");
		w.write(w.indentBlock(getStateVarInits(machine, machine.getHierarchy().getRootState(), "var ", ": States = ", "\n"), 2, false));
		w.writeLine(w.indent(1) + "}");
		w.writeLine("");
		w.writeLine(w.indent(1) + "var stateVars = StateVars()");
		w.writeLine(w.indent(1) + "var stateVarsCopy = StateVars()");
		w.writeLine(w.indent(1) + "var initialized = false");
		w.writeLine("");

		w.writeLine(w.indent(1) + "/* Runs the entry actions of the initial states, once */");
		w.writeLine(w.indent(1) + "func initialize() {");
		w.writeLine(w.indent(2) + "if initialized { return }");
		w.writeLine(w.indent(2) + "initialized = true");
		w.writeLine(w.indentBlock(getInitialEntryCode(machine.getHierarchy().getRootState(), machine, 0), 2, false));
		w.writeLine(w.indent(1) + "}");
		w.writeLine("");

		String params = cfg.getSwiftEventHandlerParameters();
		w.writeLine(w.indent(1) + "/* Handles an event; returns 0 if no transition took it, 1 if one did, 16 if an internal one did */");
		// A blank SwiftEventHandlerParameters gives one unlabeled Events parameter named by
		// eventParamName; otherwise the configured text replaces the whole parameter list.
		w.writeLine(w.indent(1) + "func processEvent(" + (params.isBlank() ? "_ " + se.eventParamName(name) + ": Events" : params) + ") -> Int {");
		w.writeLine(w.indent(2) + se.consumedFlagDecl(name, new EmitterFactory().createLabelEmitter()));
		String localVars = cfg.getUserProperties().getProperty("AdditionalLocalMachineVars", "");
		if (!localVars.isBlank()) {
			w.writeLine(w.indentBlock(localVars, 2, false));
		}
		// An event that arrives before initialize() has run is reported as not consumed (0).
		w.writeLine(w.indent(2) + "if !initialized { return 0 }");
		w.writeLine(w.indent(2) + "stateVarsCopy = stateVars");
		writeEventHandling(w, 2, "stateVars = stateVarsCopy", "");
		w.writeLine(w.indent(1) + "}");

		writeRegionHandlers(name, modelName, machine, se, null, w, 1);

		for (State s : orderStates(machine.getStates(false), machine)) {
			w.writeLine(w.indent(1) + "func isIn" + s.getName() + "() -> Bool { return "
					+ String.join(" && ", getActiveTests(s, se.renderAccess(StateVarScope.NONE))) + " }");
		}
		w.writeLine("}");
	}

	/** an enum with one case per name */
	private void writeEnum(CodeWriter w, String type, List<String> names) {
		// No raw values are written, so Swift numbers the cases from 0 in list order.
		w.writeLine(w.indent(1) + "enum " + type + ": Int {");
		for (String n : names) {
			w.writeLine(w.indent(2) + "case " + n);
		}
		w.writeLine(w.indent(1) + "}");
		w.writeLine("");
	}
}
