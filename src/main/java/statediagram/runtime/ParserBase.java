package statediagram.runtime;

import codegen.CodegenConfig;

public class ParserBase {

	/**
	 * Each action line carries these markers before its XML payload.
	 */
	protected String prefix = CodegenConfig.getInstance().getTimerFunctionsMagicSequence();

	protected String suffix = CodegenConfig.getInstance().getEventFunctionsMagicSequence();

	String xmlHeader = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

	/**
	 * The text after the marker, or "" when the line holds no marker. The marker may start the
	 * line or follow code.
	 */
	protected String textAfterPrefix(String s) {
		int pos = s.indexOf(prefix);
		if (pos >= 0)
			return s.substring(pos + prefix.length());
		else
			return "";
	}

	protected String textAfterSuffix(String s) {
		int pos = s.indexOf(suffix);
		if (pos >= 0) {
			return s.substring(pos + suffix.length());
		} else
			return "";
	}

}
