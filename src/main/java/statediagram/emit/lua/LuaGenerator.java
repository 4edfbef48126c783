/*
 * Generates a Lua module for a state machine: a table acting as class, numbered States and Events
 * tables, a constructor, initialize(), processEvent(msg), the region handlers and one isIn method
 * per state. initialize() must run before any event, since processEvent returns 0 until the
 * initialized flag is set. Each event is handled on a shallow copy of self.stateVars, which
 * becomes the live table once handling ends.
 */
package statediagram.emit.lua;

import java.io.FileWriter;
import java.util.List;

import codegen.CodeGenException;
import statediagram.emit.AbstractMachineGen;
import statediagram.emit.EmitterFactory;
import statediagram.emit.SyntaxEmitter;
import statediagram.model.State;
import statediagram.model.StateMachine;
import util.CodeWriter;

/**
 * Writes a state machine as a Lua module: a table with the States and Events tables, new(), and
 * the methods initialize(), processEvent(msg), one handler per region and an isIn method per
 * state. The module returns the table.
 */
public class LuaGenerator extends AbstractMachineGen {

	public LuaGenerator(StateMachine machine, String name) {
		super(machine, name);
	}

	public void write(String name, FileWriter writer, String modelName, StateMachine machine) throws CodeGenException {
		SyntaxEmitter se = syntax;
		CodeWriter w = openFile(name, writer, modelName, "--");
		w.writeLine("local " + name + " = {}");
		// Lets instances made by setmetatable in new() find the module's functions as methods.
		w.writeLine(name + ".__index = " + name);
		w.writeLine("");
		w.writeLine("local States = {");
		List<State> states = machine.getStates(false);
		for (int i = 0; i < states.size(); i++) {
			// Constants are numbered from 1 in list order, so a machine with states Idle and Run
			// gets Idle = 1 and Run = 2.
			w.writeLine(w.indent(1) + states.get(i).getName() + " = " + (i + 1) + ",");
		}
		w.writeLine("}");
		w.writeLine("local Events = {");
		List<String> events = collectEventNames(machine);
		for (int i = 0; i < events.size(); i++) {
			w.writeLine(w.indent(1) + events.get(i) + " = " + (i + 1) + ",");
		}
		w.writeLine("}");
		w.writeLine(name + ".States = States");
		w.writeLine(name + ".Events = Events");
		w.writeLine("");

		w.writeLine("-- A new machine, its state variables set to the initial states");
		w.writeLine("function " + name + ".new()");
		w.writeLine(w.indent(1) + "local self = setmetatable({}, " + name + ")");
		w.writeLine(w.indent(1) + "self.initialized = false");
		w.writeLine(w.indent(1) + "self.stateVars = {");
		w.write(w.indentBlock(getStateVarInits(machine, machine.getHierarchy().getRootState(), "", " = ", ",\n"), 2, false));
		w.writeLine(w.indent(1) + "}");
		w.writeLine(w.indent(1) + "return self");
		w.writeLine("end");
		w.writeLine("");

		w.writeLine("-- Runs the entry actions of the initial states, once");
		w.writeLine("function " + name + ":initialize()");
		w.writeLine(w.indent(1) + "if self.initialized then return end");
		w.writeLine(w.indent(1) + "self.initialized = true");
		w.writeLine(w.indentBlock(getInitialEntryCode(machine.getHierarchy().getRootState(), machine, 0), 1, false));
		w.writeLine("end");
		w.writeLine("");

		w.writeLine("-- Handles an event; returns 0 if no transition took it, 1 if one did, 16 if an internal one did");
		w.writeLine("function " + name + ":processEvent(" + se.formatParam(name, null));
		w.writeLine(w.indent(1) + se.consumedFlagDecl(name, new EmitterFactory().createLabelEmitter()));
		w.writeLine(w.indent(1) + "if not self.initialized then return 0 end");
		w.writeLine(w.indent(1) + "self.stateVarsCopy = {}");
		// The copy is flat because state variables hold only numbers; transitions write to
		// stateVarsCopy while the tests still read the unchanged stateVars.
		w.writeLine(w.indent(1) + "for k, v in pairs(self.stateVars) do self.stateVarsCopy[k] = v end");
		// The assignment that makes the copy live is passed without a terminator, as Lua
		// statements need none.
		writeEventHandling(w, 1, "self.stateVars = self.stateVarsCopy", "");
		w.writeLine("end");

		// Handlers are written as top-level functions, hence level 0.
		writeRegionHandlers(name, modelName, machine, se, null, w, 0);

		for (State s : orderStates(machine.getStates(false), machine)) {
			// A state counts as active only when every test from getActiveTests holds, checked
			// against the live variables.
			w.writeLine("function " + name + ":isIn" + s.getName() + "() return "
					+ String.join(" and ", getActiveTests(s, se.renderAccess(StateVarScope.NONE))) + " end");
		}
		w.writeLine("");
		w.writeLine("return " + name);
	}
}
