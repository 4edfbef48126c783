/*
 * Collects event actions from text: each line carrying the event marker has its tail parsed as one
 * XML element behind the shared XML header. EventBroadcast becomes an action addressed to
 * ControlMessages.ALL, EventSend one addressed to its receiver, and other element names are
 * ignored. Actions build up in the public list across calls until clearActions empties it;
 * problems come back as returned text.
 */
package statediagram.runtime;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class ActionTextParser extends ParserBase {

	public class ParsedAction {
		public ParsedAction(String type, String event, String receiver) {
			this.event = event;
			this.receiver = receiver;
			this.type = type;
		}

		public String event;
		public String receiver;
		public String type;
	}

	public List<ParsedAction> actions = new ArrayList<ActionTextParser.ParsedAction>();

	public void clearActions() {
		actions.clear();
	}

	public String parseActions(String text) {
		StringBuilder result = new StringBuilder();

		Scanner scanner = new Scanner(text);
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			line = textAfterEventMarker(line);
			if (!line.isEmpty()) {

				SAXBuilder jdomBuilder = new SAXBuilder();
				// DOCTYPE declarations are refused, so the line cannot declare or expand entities.
				jdomBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document jdomDocument;

				try {
					jdomDocument = jdomBuilder.build(new StringReader(xmlHeader + line));
					Element rootElement = jdomDocument.getRootElement();

					if (rootElement.getName().compareTo("EventBroadcast") == 0) {
						String event = null;
						try {
							// A missing event attribute leaves event null, yet the broadcast is
							// still recorded.
							event = rootElement.getAttribute("event").getValue();
						} catch (Exception e) {
						}
						actions.add(new ParsedAction("EventBroadcast", event, ControlMessages.ALL));
					} else if (rootElement.getName().compareTo("EventSend") == 0) {
						String event = null;
						String receiver = null;
						try {
							event = rootElement.getAttribute("event").getValue();
							receiver = rootElement.getAttribute("receiver").getValue();
						} catch (Exception e) {
						}
						// A missing event throws before receiver is read, so a missing event or a
						// missing or blank receiver ends in the error message.
						if (receiver != null && !receiver.isBlank()) {
							actions.add(new ParsedAction("EventSend", event, receiver));
						} else {
							result.append("Error in ActionTextParser - no event/receiver specified\n");
						}
					}

				} catch (Exception e) {
					// A line that is not well-formed XML is reported with its text and skipped;
					// later lines still run.
					result.append ("Error in ActionTextParser: " + line + "\n");
				}
			}
		}
		scanner.close();

		return result.toString();

	}

}
