package statediagram.python;

import util.CodeWriter;
import codegen.CodegenConfig;
import statediagram.emit.ExprEmitter;
import statediagram.emit.SyntaxEmitter;

/**
 *         Used to format conditions of if statements, if-else if statements and
 *         switch cases depending on the target language
 */

public class PythonConditionFormatter implements ExprEmitter {
	/**
	 * Shared writer; only its indent() is used, to indent the "pass" line of a default else
	 * branch.
	 */
	CodeWriter formatter = new CodeWriter();

	SyntaxEmitter syntax;

	public PythonConditionFormatter(SyntaxEmitter m) {
		syntax = m;
	}

	@Override
	public String formatSlice(String text, int count, int len, boolean defElse, boolean endofRegion) {

		// An empty chain yields nothing, whatever count says.
		if (len == 0)
			return "";

		// The first slice opens the chain with "if". endofRegion does not change the output.
		if (count == 0) {
			if (!endofRegion)
				return "if " + text + ":";
			else // in region end case
				return "if " + text + ":";
		} else if ((count == len) && (defElse == true)) {
			// Python rejects an empty block, so the default branch gets a "pass" line.
			return "else:\n" + formatter.indent(1) + "pass  #Intentionally left blank\n";
		} else if ((count == len) && (defElse == false)) {
			return "";
		} else {

			// A middle slice with no condition becomes a bare "else:".
			if (text.length() == 0)
				return "else:";
			else {
				if (!endofRegion)
					return "elif " + text + ":";
				else // in region end case
					return "elif " + text + ":";

			}
		}

	}

	@Override
	public String formatFlag(String val, boolean param, String tag) {

		String ret;

		// For a PythonSyntax, eventParamName returns "event". So val "GO" gives
		// event==Events.GO with enums, or event=="GO" without.
		if (param)
			ret = val;
		else if (CodegenConfig.getInstance().isPythonUseEnums() == true)
			ret = syntax.eventParamName(tag) + "==Events." + val;
		else
			ret = syntax.eventParamName(tag) + "==\"" + val + "\"";

		return ret;
	}

	@Override
	public String formatValue(String event) {
		return event;
	}

	@Override
	public String formatOperand(String e1) {
		return e1;
	}


}
