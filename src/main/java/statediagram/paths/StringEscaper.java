package statediagram.paths;

/**
 * Escapes text for use inside a double-quoted string literal of the generated code.
 */
public class StringEscaper {

	public static String escape(String text) {
		// The backslash goes first; otherwise the backslashes added for quotes and control
		// characters would be doubled again. Example: a"b becomes a\"b.
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n")
				.replace("\t", "\\t");
	}
}
