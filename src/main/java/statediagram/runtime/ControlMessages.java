/*
 * Reserved control strings; ALL marks the receiver of broadcast actions, and PORT_PREFIX and
 * LIST_PREFIX end in a colon as prefixes.
 */
package statediagram.runtime;

public class ControlMessages {

	public static String INIT = "__INIT__";

	public static String RESET = "__RESET__";

	public static String ALL = "__ALL__";

	public static String STACK = "__STACK__";

	public static String PORT_PREFIX = "__PORT__:";
	
	public static String ANNOUNCE = "__ANNOUNCE__";
	
	public static String DUMP = "__DUMP__";
	
	public static String LIST_PREFIX = "__LIST__:";
}
