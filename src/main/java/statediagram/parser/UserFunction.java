/*
 * Holds one user function for the generated code; XmiModelReader.addOperation builds one per class
 * operation, with "void" and "" standing in for a missing return type or body.
 */
package statediagram.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A function the user adds to the generated state machine code.
 */
public class UserFunction {

	private String returnType;
	private String name;
	private String body;
	private boolean enabled = true;
	private final List<InstanceVariable> parameters = new ArrayList<InstanceVariable>();

	public UserFunction(String returnType, String name, String body) {
		this.returnType = returnType;
		this.name = name;
		this.body = body;
	}

	public String getReturnType() {
		return returnType;
	}

	public String getName() {
		return name;
	}

	public String getBody() {
		return body;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Returns the list itself rather than a copy, so addOperation fills in the parameters through
	 * it.
	 */
	public List<InstanceVariable> getParameters() {
		return parameters;
	}
}
