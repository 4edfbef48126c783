package util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;

import codegen.CodegenConfig;

/**
 * Writes generated code to a file. Indentation follows the Realtab and Tabsize settings: real
 * tabs, or Tabsize spaces per level.
 */
public class CodeWriter {

	/** name of the file being generated; later writers of the same run may rely on it */
	private static String fileName = "";

	/**
	 * Stays null until setWriter is called; write before that throws NullPointerException.
	 */
	private FileWriter writer = null;

	/** text of one indentation level */
	private final String unit;

	public CodeWriter() {
		CodegenConfig cfg = CodegenConfig.getInstance();
		// Realtab must be set, and Tabsize too unless Realtab is yes in any case.
		if (cfg.getUserProperties().getProperty("Realtab").equalsIgnoreCase("yes")) {
			unit = "\t";
		} else {
			// Tabsize=2 gives two spaces per level, so indent(3) is six spaces.
			unit = " ".repeat(Integer.parseInt(cfg.getUserProperties().getProperty("Tabsize").trim()));
		}
	}

	public static void setFileName(String name) {
		fileName = name;
	}

	public void setWriter(FileWriter w) {
		writer = w;
	}

	/**
	 * The text written at the start of a generated line that calls a guard or action function:
	 * the name of the file being generated.
	 */
	public String lineStart() {
		return fileName;
	}

	public String indent(int level) {
		// A negative level gives no indentation instead of an exception.
		return unit.repeat(Math.max(level, 0));
	}

	public String newline() {
		return "\n";
	}

	/**
	 * Indents every line of text by level; trim first strips each line. Empty lines stay empty,
	 * so a trailing newline is kept.
	 */
	public String indentBlock(String text, int level, boolean trim) {
		StringBuilder result = new StringBuilder();
		// Limit -1 keeps trailing empty lines. With Realtab set to yes, " x\r\n\n" at level 1 with
		// trim gives "\tx\n\n".
		String[] lines = text.split("\\r?\\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				result.append(newline());
			}
			String line = trim ? lines[i].strip() : lines[i];
			if (!line.isEmpty()) {
				result.append(indent(level)).append(line);
			}
		}
		return result.toString();
	}

	public void write(String text) {
		try {
			writer.write(text);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void writeLine(String text) {
		write(text + newline());
	}

	public void writeIndented(String text, int level) {
		writeLine(indent(level) + text);
	}
}
