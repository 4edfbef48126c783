package statediagram.emit.swift;

import statediagram.emit.AbstractMachineGen.StateVarScope;
import statediagram.emit.IdentifierEmitter;
import statediagram.emit.SyntaxEmitter;
import util.CodeWriter;

/**
 * Builds the Swift if / else-if chain that compares a state variable with the States cases; the
 * last index closes it.
 */
public class SwiftIdentifierEmitter implements IdentifierEmitter {

	protected SyntaxEmitter s;

	public SwiftIdentifierEmitter(CodeWriter w, SyntaxEmitter s) {
		this.s = s;
	}

	@Override
	public String formatIdentifier(String suffix, String state, int index, int last) {
		// The last index only closes the chain. For example, with last = 3, indices 0, 1 and 2
		// give "if", "} else if" and "} else if", and index 3 gives "}".
		if (index == last) {
			return getSeparator();
		}
		String var = s.renderAccess(StateVarScope.NONE) + suffix;
		// Only index 0 opens the chain with a bare "if".
		return index == 0 ? joinPair(var, state) : combineNames(var, state);
	}

	@Override
	public String joinPair(String var, String state) {
		return "if " + var + " == " + s.stateConstPrefix() + state + " {";
	}

	@Override
	public String combineNames(String var, String state) {
		return "} else " + joinPair(var, state);
	}

	@Override
	public String getSeparator() {
		return "}";
	}
}
