/*
 * Splits and joins file-system path strings using the platform separator: base name without
 * extension, last path segment, parent directory, and a two-part join.
 */
package statediagram.paths;

import java.io.File;

public class PathHelper {

	public static String baseName(String s) {
		if (s == null)
			return "";
		String temp;
		temp = fileName(s);
		// fileName keeps the leading separator, so it is stripped here.
		if (temp.startsWith(File.separator))
			temp = temp.substring(1, temp.length());
		// Only the last dot splits the name, so "b.tar.gz" gives "b.tar".
		if (temp.contains("."))
			return temp.substring(0, temp.lastIndexOf("."));
		else
			return temp;
	}

	public static String fileName(String path) {
		String result = null;
		try {
			// With no separator, lastIndexOf gives -1, substring throws, and the catch leaves
			// result null so the whole path is returned; otherwise the segment keeps its
			// separator, e.g. "/a/b.txt" gives "/b.txt".
			result = path.substring(path.lastIndexOf(java.io.File.separator), path.length());
		} catch (Exception e) {
		}
		if (result == null)
			return path;
		return result;
	}

	public static String parentDirectory(String path) {
		if (path == null)
			return "";
		return path.substring(0, path.lastIndexOf(java.io.File.separator));
	}

	public static String joinPath(String a, String b) {
		if (a == null || b == null)
			return "";
		else
			return a + File.separator + b;
	}

}
