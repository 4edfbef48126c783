/*
 * Runs timer commands embedded in text and keeps the named timers between calls. Each line with
 * the timer marker has its tail parsed as one XML element; the element name picks the command and
 * the id attribute picks the timer in the shared map. Commands report what they did as text lines
 * gathered into the result, and a line that fails to parse, or lacks timeout_ms, value_ms or
 * event, adds nothing.
 */
package statediagram.runtime;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class TimerCommandProcessor extends ParserBase {

	public Map<String, Timer> timers = new HashMap<String, Timer>();

	/**
	 * Element names that need an id attribute; any other name passes the check with id null and
	 * matches no branch below.
	 */
	private Set<String> timerCommands = new HashSet<String>(
	        Arrays.asList("TimerIncrement", "TimerDecrement", "TimerCreate", "TimerStartCyclic", "TimerStartOnce",
	                "TimerStop", "TimerSetTimeout", "TimerPause", "TimerResume"));

	public String runTimerCommands(String timerCommands) {
		String result = "";

		Scanner scanner = new Scanner(timerCommands);
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			line = textAfterTimerMarker(line);
			if (!line.isEmpty()) {
				try {
					// Any exception from one line is swallowed, so that line's messages are lost
					// but later lines still run.
					result += executeTimerCommand(line);
				} catch (Exception e) {
				}
			}
		}
		scanner.close();
		return result;
	}

	private String executeTimerCommand(String line) throws JDOMException, IOException {
		String result = "";
		SAXBuilder jdomBuilder = new SAXBuilder();
		jdomBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document jdomDocument;

		Element rootElement;
		jdomDocument = jdomBuilder.build(new StringReader(xmlHeader + line));
		rootElement = jdomDocument.getRootElement();

		String id = null;

		if (timerCommands.contains(rootElement.getName())) {
			try {
				id = rootElement.getAttribute("id").getValue();
				// A blank id is reported but not rejected: execution continues and the command
				// runs against that id.
				if (id.isBlank()) {
					result += "Timer id must be non empty\n";
				}

			} catch (Exception e) {
				// A missing id makes JDOM's getAttribute return null, so getValue throws and the
				// command stops here with this message, which has no trailing newline.
				result += "Timer id must be present";
				return result;
			}
		}

		if (rootElement.getName().compareTo("TimerCreate") == 0) {
			// getIntValue throws on a non-integer value, which drops the whole line in
			// runTimerCommands.
			int timeout = rootElement.getAttribute("timeout_ms").getIntValue();
			String event = rootElement.getAttribute("event").getValue();
			// Creating an id that already exists keeps the old timer and its state.
			if (timers.containsKey(id)) {
				result += "Timer " + id + " already exists. Check your design.\n";
			} else {
				timers.put(id, new Timer(timeout, event));
				result += "Created timer: timerId=" + id + " timeout=" + timeout + " event=" + event + "\n";

			}
		} else if (rootElement.getName().compareTo("TimerStartCyclic") == 0) {
			if (timers.containsKey(id)) {
				result += "start timer cyclic: timerId=" + id + "\n";
				timers.get(id).startCyclic();
			} else
				result += "Timer " + id + "started does not exist.\n";
		} else if (rootElement.getName().compareTo("TimerStartOnce") == 0) {
			if (timers.containsKey(id)) {
				result += "start timer single shot: timerId=" + id + "\n";
				timers.get(id).startOnce();
			} else
				result += "Timer started does not exist.\n";
		} else if (rootElement.getName().compareTo("TimerStop") == 0) {
			if (timers.containsKey(id)) {
				result += "stop timer: timerId=" + id + "\n";
				timers.get(id).stop();
			} else
				result += "Timer " + id + " stopped does not exist.\n";
		} else if (rootElement.getName().compareTo("TimerSetTimeout") == 0) {
			// Unknown ids for SetTimeout, Increment, Decrement, Pause and Resume are skipped
			// without a message, unlike Start and Stop.
			Timer theTimer = timers.get(id);
			if (theTimer != null) {
				int timeout = rootElement.getAttribute("timeout_ms").getIntValue();
				// A new timeout affects the tick count only at the next start, since setTimeout
				// leaves the ticks as they are.
				theTimer.setTimeout(timeout);
				result += "Set timeout: timerId=" + id + " timeout_ms=" + timeout + "\n";
			}
		} else if (rootElement.getName().compareTo("TimerIncrement") == 0) {
			Timer theTimer = timers.get(id);
			if (theTimer != null) {
				int value = rootElement.getAttribute("value_ms").getIntValue();
				theTimer.increment(value);
				result += "Increment timeout: timerId=" + id + " value_ms=" + value + ". New timeout ="
				        + theTimer.getTimeout() + "\n";
			}
		} else if (rootElement.getName().compareTo("TimerDecrement") == 0) {
			Timer theTimer = timers.get(id);
			if (theTimer != null) {
				int value = rootElement.getAttribute("value_ms").getIntValue();
				theTimer.decrement(value);
				result += "Decrement timeout: timerId=" + id + " value_ms=" + value + ". new Timeout = "
				        + theTimer.getTimeout() + "\n";
			}
		} else if (rootElement.getName().compareTo("TimerPause") == 0) {
			Timer theTimer = timers.get(id);
			if (theTimer != null) {
				// pause succeeds only from TimerOn, so pausing a stopped or already paused timer
				// reports failure.
				if (theTimer.pause()) {
					result += "Timer paused: timerId=" + id + "\n";
				} else {
					result += "Timer paused not possible. Timer not started?: timerId=" + id + "\n";
				}
			}
		} else if (rootElement.getName().compareTo("TimerResume") == 0) {
			Timer theTimer = timers.get(id);
			if (theTimer != null) {
				if (theTimer.resume()) {
					result += "Timer resume: timerId=" + id + "\n";
				} else {
					result += "Timer could not be resumed. Not paused before?: timerId=" + id + "\n";
				}
			}
		}

		return result;
	}
}
