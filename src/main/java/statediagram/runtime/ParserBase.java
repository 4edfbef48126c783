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
	 * Skips exactly three characters after the marker, so both markers are taken to be three
	 * characters long. A marker at position 0 also yields "".
	 */
	protected String textAfterPrefix(String s) {
		int pos = s.indexOf(prefix);
		if (pos > 0)
			return s.substring(pos + 3);
		else
			return "";
	}

	protected String textAfterSuffix(String s) {
		int pos = s.indexOf(suffix);
		if (pos > 0) {
			return s.substring(pos + 3);
		} else
			return "";
	}

}
