package statediagram.emit.csharp;

import statediagram.emit.SyntaxEmitter;
import statediagram.emit.javalang.JavaExprEmitter;

/**
 * The event selection chain of C#, the same as Java's with enums.
 */
public class CSharpExprEmitter extends JavaExprEmitter {

	/**
	 * Only hands syntax on; every expression is formatted as in JavaExprEmitter.
	 */
	public CSharpExprEmitter(SyntaxEmitter syntax) {
		super(syntax);
	}
}
