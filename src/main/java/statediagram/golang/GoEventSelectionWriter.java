package statediagram.golang;

import statediagram.emit.ExprEmitter;
import statediagram.emit.SyntaxEmitter;
import util.CodeWriter;
import util.KeywordScanner;

public class GoEventSelectionWriter implements ExprEmitter {

	/**
	 * Supplies the comment delimiters and the message variable name.
	 */
	SyntaxEmitter writer;

	public GoEventSelectionWriter(SyntaxEmitter writer) {
		this.writer = writer;
	}

	/**
	 * Used to indent the code.
	 */
	private CodeWriter indenter = new CodeWriter();

	/**
	 * Returns the value unchanged.
	 */
	@Override
	public String formatValue(String s) {
		return s;
	}

	/**
	 * Returns the operand unchanged.
	 */
	@Override
	public String formatOperand(String s) {
		return s;
	}

	/**
	 * Formats a flag check. When noFlag is true the flag is returned as is,
	 * otherwise it is compared with the message variable.
	 */
	@Override
	public String formatFlag(String flag, boolean noFlag, String prefix) {
		if (noFlag) {
			return flag;
		}
		// The writer's eventParamName supplies the left operand, for example "msg == A" when it
		// returns "msg".
		return writer.eventParamName(prefix) + " == " + new KeywordScanner().escapeKeywords(flag);
	}

	/**
	 * Formats one part of a chain of if-statements. Position 0 opens the
	 * chain, position equal to count closes it (with an empty else block when
	 * hasDefault is true), other positions continue it with an else branch.
	 */
	@Override
	public String formatSlice(String ifs, int currentPosition, int count,
			boolean hasDefault, boolean hasTrueFalseAssignments) {
		// Some transitions do not have "ifs" at all, resort to trivial answer
		if (count == 0) {
			// With count 0 every position yields an empty string, so no brace is opened or closed.
			return "";
		}
		// If this is the first if in the series
		if (currentPosition == 0) {
			return "if " + ifs + " {";
			// if this is the last if, close it with an empty else block
		} else if ((currentPosition == count) && hasDefault) {
			String endif = "}else{\n" + indenter.indent(1);
			endif += writer.commentStart() + " Intentionally left blank"
					+ writer.commentEnd() + "\n";
			return (endif + "} " + writer.commentStart()
					+ "end of event selection" + writer.commentEnd());
			// if this is the last if, just close it
		} else if ((currentPosition == count) && !hasDefault) {
			return "} " + writer.commentStart() + "end of event selection"
					+ writer.commentEnd();
			// An empty condition becomes a plain else
		} else if (ifs.length() == 0) {
			return "}else {";
			// Nested if-statements
		} else {
			return "}else if " + ifs + " {";
		}

	}
}
