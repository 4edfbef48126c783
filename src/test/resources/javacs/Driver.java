/*
 * Runs a generated machine class named by the first argument. It constructs the class, calls
 * initialize, then passes each later argument to processEvent as an enum constant when that
 * parameter is an enum, or otherwise as a static field of the machine class. After initialize and
 * after each event it prints the sorted names of states whose isIn methods return true, followed
 * by that step's trace.
 */
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Sends the events named after the class name to a generated machine; prints states and actions. */
public class Driver {
	public static void main(String[] args) throws Exception {
		Class<?> c = Class.forName(args[0]);
		Object m = c.getConstructor().newInstance();
		c.getMethod("initialize").invoke(m);
		show(c, m, "init");
		Method process = null;
		// When several methods share the name processEvent, the last one returned by getMethods is
		// used.
		for (Method p : c.getMethods()) {
			if (p.getName().equals("processEvent")) {
				process = p;
			}
		}
		Class<?> type = process.getParameterTypes()[0];
		for (int i = 1; i < args.length; i++) {
			Object ev = type.isEnum() ? type.getField(args[i]).get(null) : c.getField(args[i]).get(null);
			show(c, m, args[i] + " " + process.invoke(m, ev));
		}
	}

	static void show(Class<?> c, Object m, String head) throws Exception {
		List<String> in = new ArrayList<String>();
		for (Method p : c.getMethods()) {
			if (p.getName().startsWith("isIn") && (Boolean) p.invoke(m)) {
				// The four-letter isIn prefix is cut off, leaving the state name.
				in.add(p.getName().substring(4));
			}
		}
		Collections.sort(in);
		System.out.println(head + " " + String.join(",", in) + " " + Log.buf);
		// Cleared so each printed line shows only the trace of its own step.
		Log.buf.setLength(0);
	}
}

class Log {
	static int count;
	static StringBuilder buf = new StringBuilder();

	static void trace(String s) {
		buf.append(s).append(';');
	}
}

class Base {
}
