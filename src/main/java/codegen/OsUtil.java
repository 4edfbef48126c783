package codegen;

/**
 * Questions about the operating system the program runs on.
 */
public class OsUtil {

	public static boolean isWindows() {
		// The prefix test ignores case, so a name like "Windows 10" matches.
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}
}
