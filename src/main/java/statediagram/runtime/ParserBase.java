package statediagram.runtime;

import codegen.CodegenConfig;

public class ParserBase {

	/**
	 * Each action line carries these markers before its XML payload.
	 */
	protected String timerMarker = CodegenConfig.getInstance().getTimerFunctionsMagicSequence();

	protected String eventMarker = CodegenConfig.getInstance().getEventFunctionsMagicSequence();

	String xmlHeader = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

	/**
	 * The text after the marker, or "" when the line holds no marker. The marker may start the
	 * line or follow code.
	 */
	protected String textAfterTimerMarker(String s) {
		int pos = s.indexOf(timerMarker);
		if (pos >= 0)
			return s.substring(pos + timerMarker.length());
		else
			return "";
	}

	protected String textAfterEventMarker(String s) {
		int pos = s.indexOf(eventMarker);
		if (pos >= 0) {
			return s.substring(pos + eventMarker.length());
		} else
			return "";
	}

}
