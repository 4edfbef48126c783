package util;

/**
 * A CodeWriter that collects the generated code in memory.
 */
public class CodeBuffer extends CodeWriter {

	private final StringBuilder content = new StringBuilder();

	/** code a generated machine runs to check for changes made from outside */
	private String changeCheckCode = null;

	/**
	 * Appends instead of writing to a file, so a buffer needs no writer and never throws
	 * IOException.
	 */
	@Override
	public void write(String text) {
		content.append(text);
	}

	public String getContent() {
		return content.toString();
	}

	public void setChangeCheckCode(String code) {
		changeCheckCode = code;
	}
}
