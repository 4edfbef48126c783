using System;
using System.Linq;
using System.Reflection;

/* Sends the events named after the class name to a generated machine; prints states and actions. */
public static class Driver {
	public static void Main(string[] args) {
		Type c = Type.GetType(args[0]);
		object m = Activator.CreateInstance(c);
		c.GetMethod("initialize").Invoke(m, null);
		Show(c, m, "init");
		MethodInfo process = c.GetMethod("processEvent");
		Type type = process.GetParameters()[0].ParameterType;
		for (int i = 1; i < args.Length; i++) {
			object r = process.Invoke(m, new object[] { Enum.Parse(type, args[i]) });
			Show(c, m, args[i] + " " + r);
		}
	}

	static void Show(Type c, object m, string head) {
		var inStates = c.GetMethods().Where(p => p.Name.StartsWith("isIn") && (bool) p.Invoke(m, null))
				.Select(p => p.Name.Substring(4)).OrderBy(n => n, StringComparer.Ordinal);
		Console.WriteLine(head + " " + string.Join(",", inStates) + " " + Log.buf);
		Log.buf = "";
	}
}

public static class Log {
	public static int count;
	public static string buf = "";

	public static void trace(string s) {
		buf += s + ";";
	}
}

public class Base {
}

public class StateBase {
}
