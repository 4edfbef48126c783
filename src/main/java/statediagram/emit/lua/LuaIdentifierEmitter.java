package statediagram.emit.lua;

import statediagram.emit.SyntaxEmitter;
import statediagram.emit.swift.SwiftIdentifierEmitter;
import util.CodeWriter;

/**
 * Builds the Lua if / elseif chain that compares a state variable with the States table: the
 * chain of the Swift emitter, with then, elseif and end.
 */
public class LuaIdentifierEmitter extends SwiftIdentifierEmitter {

	public LuaIdentifierEmitter(CodeWriter w, SyntaxEmitter s) {
		super(w, s);
	}

	@Override
	public String joinPair(String var, String state) {
		// Compares with the module's States table, as in "if v == States.Idle then".
		return "if " + var + " == " + s.stateConstPrefix() + state + " then";
	}

	@Override
	public String combineNames(String var, String state) {
		// "else" plus "if" yields Lua's one-word elseif; a space here would open a nested if
		// needing its own end.
		return "else" + joinPair(var, state);
	}

	@Override
	public String getSeparator() {
		// Lua closes an if chain with end instead of a brace.
		return "end";
	}
}
