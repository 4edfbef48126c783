/*
 * A mutable pair of strings; both values are null until they are set.
 */
package statediagram.model;

public class NameValuePair {
	String first;
	String second;
	
	public String getFirst() {
		return first;
	}

	public void setSecond(String name) {
		second = name;
	}

	public String getSecond() {
		return second;
	}

	public void setFirst(String name) {
		first = name;
	}
	
}
