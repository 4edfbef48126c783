package codegen;

import java.util.logging.Logger;

/**
 * Holds the named logger of the program.
 */
public class Log {

	/**
	 * null until initialize runs. Logging before that throws a NullPointerException.
	 */
	public static Logger logger = null;

	/**
	 * Must run before the first log call.
	 */
	public static void initialize() {
		logger = Logger.getLogger("sinelabore_log");
	}
}
