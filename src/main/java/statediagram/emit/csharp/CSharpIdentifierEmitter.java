package statediagram.emit.csharp;

import statediagram.emit.SyntaxEmitter;
import statediagram.emit.javalang.JavaIdentifierEmitter;
import util.CodeWriter;

/**
 * The state comparison chain of C#, the same as Java's with enums.
 */
public class CSharpIdentifierEmitter extends JavaIdentifierEmitter {

	/**
	 * The chain compiles unchanged as C#, since the if / else-if and == syntax of both languages
	 * match and the constants come qualified from stateConstPrefix().
	 */
	public CSharpIdentifierEmitter(CodeWriter w, SyntaxEmitter syntax) {
		super(w, syntax);
	}
}
