package statediagram.parser;

import java.util.List;

/**
 * Reads the XMI export of StarUML. Without -t it takes the first state machine of the file.
 */
public class StarUmlModelReader extends XmiModelReader {

	/** the words of the AdditionalMachineImplementationInclude setting */
	private List<String> keywords;

	/**
	 * This keeps the caller's list itself, so later changes to it show here.
	 */
	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
	}
}
