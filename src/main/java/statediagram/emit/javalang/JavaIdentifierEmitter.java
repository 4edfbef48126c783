package statediagram.emit.javalang;

import statediagram.emit.AbstractMachineGen.StateVarScope;
import statediagram.emit.IdentifierEmitter;
import statediagram.emit.SyntaxEmitter;
import util.CodeWriter;

/**
 * The if / else-if chain that compares a state variable with state constants, as the entry of
 * a history state does.
 */
public class JavaIdentifierEmitter implements IdentifierEmitter {

	private final SyntaxEmitter syntax;
	private final CodeWriter helper = new CodeWriter();

	public JavaIdentifierEmitter(CodeWriter w, SyntaxEmitter syntax) {
		this.syntax = syntax;
	}

	/**
	 * Index 0 opens the chain, last closes it with an empty else, every other index adds an
	 * else-if.
	 */
	@Override
	public String formatIdentifier(String suffix, String state, int index, int last) {
		// Tested before index 0, so with last 0 the result is only the closing else block.
		if (index == last) {
			return "} else {\n" + helper.indent(1) + "/* Intentionally left blank */\n}";
		}
		// The live variable "stateVars.stateVar" plus the suffix of the region or composite state.
		String test = syntax.renderAccess(StateVarScope.NONE) + suffix;
		// For last 3: index 0 gives "if (...) {", 1 and 2 give "} else if (...) {", 3 the empty
		// else.
		return index == 0 ? joinPair(test, state) : combineNames(test, state);
	}

	@Override
	public String joinPair(String variable, String state) {
		return "if (" + variable + " == " + syntax.stateConstPrefix() + state + ") {";
	}

	@Override
	public String combineNames(String variable, String state) {
		return "} else if (" + variable + " == " + syntax.stateConstPrefix() + state + ") {";
	}

	@Override
	public String getSeparator() {
		// Each branch opened above ends with a brace, so the separator closes it.
		return "}";
	}
}
