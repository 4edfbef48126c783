package statediagram.emit.javalang;

import statediagram.emit.SyntaxEmitter;
import statediagram.javascript.JsEventSelector;

/**
 * The if / else-if chain that selects the branch of an event in Java: the JavaScript chain, with
 * the event compared to its enum or int constant.
 */
public class JavaExprEmitter extends JsEventSelector {

	private final JavaSyntaxEmitter syntax;

	public JavaExprEmitter(SyntaxEmitter syntax) {
		super(syntax);
		this.syntax = (JavaSyntaxEmitter) syntax;
	}

	@Override
	public String formatFlag(String event, boolean raw, String machineName) {
		// A raw event passes through as it is; otherwise "Start" becomes "msg == Events.Start"
		// with enums, "msg == Start" with ints.
		return raw ? event : syntax.eventParamName(machineName) + " == " + syntax.eventPrefix() + event;
	}
}
