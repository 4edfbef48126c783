package util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import statediagram.paths.PathHelper;

/**
 * Text helpers for model notes, labels, paths and identifiers.
 */
public class KeywordScanner {

	/** directives a model note may hold */
	private static final String[] DIRECTIVES = { "header:", "unknownStateHandler:", "AdditionalLocalMachineVars:",
			"postAction:", "action:", "Compartment:", "compartment:" };

	private static final Set<String> GO_KEYWORDS = Set.of("break", "case", "chan", "const", "continue", "default",
			"defer", "else", "fallthrough", "for", "func", "go", "goto", "if", "import", "interface", "map",
			"package", "range", "return", "select", "struct", "switch", "type", "var");

	/**
	 * Returns the directive text starts with, or else the text up to the next directive (all of it
	 * when none follows). The result is never empty for non-empty text.
	 */
	public static String nextKeyword(String text) {
		int next = text.length();
		for (String directive : DIRECTIVES) {
			if (text.startsWith(directive)) {
				return directive;
			}
			int index = text.indexOf(directive);
			// A match at index 0 was already returned as a start match. For example, "abc header:
			// x" gives "abc ".
			if (index > 0 && index < next) {
				next = index;
			}
		}
		return text.substring(0, next);
	}

	/**
	 * Replaces the HTML character references of a label by the characters they stand for.
	 */
	public static String unescapeLabel(String label) {
		StringBuilder result = new StringBuilder();
		int i = 0;
		while (i < label.length()) {
			int end = label.indexOf(';', i);
			// At least one character must stand between & and the first ; after it.
			if (label.charAt(i) == '&' && end > i + 1) {
				String name = label.substring(i + 1, end);
				String character = null;
				if (name.startsWith("#x") || name.startsWith("#X")) {
					character = codePoint(name.substring(2), 16);
				} else if (name.startsWith("#")) {
					character = codePoint(name.substring(1), 10);
				} else if (name.equals("lt")) {
					character = "<";
				} else if (name.equals("gt")) {
					character = ">";
				} else if (name.equals("amp")) {
					character = "&";
				} else if (name.equals("quot")) {
					character = "\"";
				} else if (name.equals("apos")) {
					character = "'";
				} else if (name.equals("nbsp")) {
					character = " ";
				}
				// An unknown or invalid reference is kept as written, one character at a time.
				if (character != null) {
					result.append(character);
					// Scanning resumes after the ;, so "&amp;lt;" gives "&lt;", not "<".
					i = end + 1;
					continue;
				}
			}
			result.append(label.charAt(i));
			i++;
		}
		return result.toString();
	}

	private static String codePoint(String digits, int radix) {
		try {
			return new String(Character.toChars(Integer.parseInt(digits, radix)));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The words of text, separated by white space or commas.
	 */
	public static List<String> parse(String text) {
		List<String> words = new ArrayList<String>();
		for (String word : text.split("[\\s,]+")) {
			// A separator at the start yields an empty first piece, so " a, b" gives [a, b].
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		return words;
	}

	public static int countLines(String text) {
		// Limit -1 counts a trailing newline: "a\n" is two lines and "" is one.
		return text.split("\\r?\\n", -1).length;
	}

	/**
	 * The machine name a path of generated files stands for: its file name without extension.
	 */
	public static String normalizePath(String path) {
		return PathHelper.baseName(path);
	}

	/**
	 * The directory part of a path with its trailing separator, or "" when the path names no
	 * directory.
	 */
	public static String prefixFor(String path) {
		// Only File.separator counts. When there is no separator, lastIndexOf gives -1, so a bare
		// name gets "".
		return path.substring(0, path.lastIndexOf(File.separator) + 1);
	}

	/**
	 * Makes a name usable as, or as part of, a Go identifier: a Go keyword gets a trailing
	 * underscore.
	 */
	public String escapeKeywords(String name) {
		// The match is exact and case-sensitive, so "Type" stays unchanged.
		if (GO_KEYWORDS.contains(name)) {
			return name + "_";
		}
		return name;
	}

	/**
	 * The file name of a path without extension, starting with a capital letter.
	 */
	public String toClassName(String path) {
		String name = PathHelper.baseName(path);
		// Guards charAt(0) when the base name is empty.
		if (name.isEmpty()) {
			return name;
		}
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
}
