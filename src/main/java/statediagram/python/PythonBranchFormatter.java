package statediagram.python;

import util.CodeWriter;
import codegen.CodegenConfig;
import statediagram.emit.AbstractMachineGen.StateVarScope;
import statediagram.emit.IdentifierEmitter;
import statediagram.emit.SyntaxEmitter;

/**
 *         Used to format conditions of if statements, if-else if statements and
 *         switch cases depending on the target language
 */

public class PythonBranchFormatter implements IdentifierEmitter {

	SyntaxEmitter f;
	CodeWriter w;

	public PythonBranchFormatter(CodeWriter o, SyntaxEmitter sn) {
		w = o;
		f = sn;
	}

	@Override
	public String formatIdentifier(String other, String state, int count, int len) {

		// Slice 0 opens with "if", slice len yields the "###" marker, and the others use "elif".
		// With enums, other "X" and state "S1" give: if self.stateVarX== States.S1:
		// A resumed state may have no entry code, so "pass" keeps the Python block valid.
		String pass = w.newline() + w.indent(1) + "pass";
		if (count == 0) {
			if (CodegenConfig.getInstance().isPythonUseEnums()) {
				return "if " + f.renderAccess(StateVarScope.NONE) + other + "== " + f.stateConstPrefix() + state + ":" + pass;
			} else {
				// Without enums, stateConstPrefix is empty, so the state name sits alone inside the
				// quotes.
				return "if " + f.renderAccess(StateVarScope.NONE) + other + "== \"" + f.stateConstPrefix() + state + "\":" + pass;
			}
		} else if (count == len) {
			return "###";
		} else {
			if (CodegenConfig.getInstance().isPythonUseEnums()) {
				return "elif " + f.renderAccess(StateVarScope.NONE) + other + "== " + f.stateConstPrefix() + state + ":" + pass;
			} else {
				return "elif " + f.renderAccess(StateVarScope.NONE) + other + "== \"" + f.stateConstPrefix() + state + "\":" + pass;
			}
		}

	}

	@Override
	public String joinPair(String other, String state) {
		if (CodegenConfig.getInstance().isPythonUseEnums()) {
			// Unlike formatIdentifier, other is used as given, with no "self.stateVar" prefix.
			return "if " + other + " == " + f.stateConstPrefix() + state + ":";
		} else {
			return "if " + other + " == \"" + f.stateConstPrefix() + state + "\":";
		}
	}

	@Override
	public String combineNames(String other, String state) {
		if (CodegenConfig.getInstance().isPythonUseEnums()) {
			return "elif " + other + " == " + f.stateConstPrefix() + state + ":";
		} else {
			return "elif " + other + " == \"" + f.stateConstPrefix() + state + "\":";
		}
	}

	@Override
	public String getSeparator() {
		return "";
	}
}
