package statediagram.emit.lua;

import statediagram.emit.ExprEmitter;
import statediagram.emit.SyntaxEmitter;
import util.CodeWriter;

/**
 * Builds the Lua if / elseif chain that selects the branch for the current event and guard.
 */
public class LuaExprEmitter implements ExprEmitter {

	CodeWriter w = new CodeWriter();

	SyntaxEmitter syntax;

	public LuaExprEmitter(SyntaxEmitter syntax) {
		this.syntax = syntax;
	}

	/**
	 * Index 0 opens the chain, index len closes it (with an empty else when defElse is set), an
	 * empty condition between is the else branch.
	 */
	@Override
	public String formatSlice(String cond, int index, int len, boolean defElse, boolean regionEnd) {
		// With no slices there is no chain at all, not even an if.
		if (len == 0) {
			return "";
		} else if (index == 0) {
			// Index 0 always opens the chain, even with an empty condition.
			return "if " + cond + " then";
		} else if (index == len) {
			// Index len closes the chain: with defElse an empty else precedes the end, otherwise
			// only end.
			return defElse ? "else\n" + w.indent(1) + "-- Intentionally left blank\nend" : "end";
		} else if (cond.isEmpty()) {
			// For len 3 with an empty condition at 2: "if a then", "elseif b then", "else", "end".
			return "else";
		}
		return "elseif " + cond + " then";
	}

	@Override
	public String formatFlag(String event, boolean raw, String machineName) {
		// "Start" becomes "msg == Events.Start", the module's local Events table, which the
		// generated functions can see.
		return raw ? event : syntax.eventParamName(machineName) + " == Events." + event;
	}

	@Override
	public String formatValue(String guard) {
		return guard;
	}

	@Override
	public String formatOperand(String code) {
		return code;
	}
}
