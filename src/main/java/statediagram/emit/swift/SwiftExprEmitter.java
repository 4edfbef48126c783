package statediagram.emit.swift;

import statediagram.emit.SyntaxEmitter;
import statediagram.javascript.JsEventSelector;

/**
 * The if / else-if chain that selects the branch of the current event; the JavaScript chain is
 * valid Swift, only the event test differs.
 */
public class SwiftExprEmitter extends JsEventSelector {

	SyntaxEmitter syntax;

	public SwiftExprEmitter(SyntaxEmitter syntax) {
		super(syntax);
		this.syntax = syntax;
	}

	@Override
	public String formatFlag(String event, boolean raw, String machineName) {
		// A raw event is used as it stands; otherwise the test compares the event parameter with
		// the Events case of that name.
		return raw ? event : syntax.eventParamName(machineName) + " == Events." + event;
	}
}
