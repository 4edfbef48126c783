package statediagram.parser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Element;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.model.Junction;
import statediagram.model.NameValuePair;
import statediagram.model.OrderedTransitions;
import statediagram.model.RootState;
import statediagram.model.State;
import statediagram.model.StateMachine2;
import statediagram.model.Transition2;
import util.KeywordScanner;

/**
 * Base of the model readers. A reader builds the state tree and the transitions of a model file;
 * the code generator copies them, and the rest the reader found, into the diagram.
 */
public abstract class ModelReader {

	/**
	 * The diagram header: the text of a "header:" note, code the generated files start with.
	 */
	public static class DiagramHeader {
		/**
		 * This is static and so shared by all readers. Every constructor clears it, so the header
		 * comes from the last reader made.
		 */
		public static String text = null;
	}

	/** a line of state text that starts a new part: "entry/", "exit/", "do/" or "event[guard]/" */
	private static final Pattern TEXT_PART = Pattern.compile("^\\s*(\\w+)\\s*(\\[[^\\]]*\\])?\\s*/(.*)$");

	/**
	 * Subclasses may replace the whole machine; CadifraModelReader does so on each parse.
	 */
	protected StateMachine2 diagram = new StateMachine2();
	protected List<Transition2> transitions = new ArrayList<Transition2>();
	/** action code of the diagram, from an "action:" note */
	protected String action = null;
	/** post-action code of the diagram, from a "postAction:" note */
	protected String postAction = null;
	/**
	 * Events keep their first-seen order, and duplicates are dropped.
	 */
	protected Set<String> events = new LinkedHashSet<String>();
	protected String comments = null;
	protected String includes = null;
	protected String machineName = null;
	protected List<InstanceVariable> variables = new ArrayList<InstanceVariable>();

	protected ModelReader() {
		// This clears the header so that one from an earlier reader does not leak into this model.
		DiagramHeader.text = null;
	}

	/** the children of e whose name, without namespace, is name */
	protected static List<Element> children(Element e, String name) {
		List<Element> list = new ArrayList<Element>();
		if (e != null) {
			for (Element c : e.getChildren()) {
				// getName is the local name, so a prefix or namespace never affects the match.
				if (c.getName().equals(name)) {
					list.add(c);
				}
			}
		}
		return list;
	}

	/** the first child of e whose name, without namespace, is name, or null */
	protected static Element child(Element e, String name) {
		List<Element> list = children(e, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Each reader overrides the one of the two entry points it supports; the other refuses.
	 */
	public void parseElement(Element root) throws CodeGenException {
		throw new CodeGenException("This model reader does not read XML documents.");
	}

	public void parseFile(String filename) throws CodeGenException {
		throw new CodeGenException("This model reader does not read files by name.");
	}

	public StateMachine2 getStates() {
		return diagram;
	}

	public List<Transition2> getTransitions() {
		return transitions;
	}

	/**
	 * The action code (first) and the post-action code (second) of the diagram.
	 */
	public NameValuePair getActions() {
		NameValuePair actions = new NameValuePair();
		actions.setFirst(action);
		actions.setSecond(postAction);
		return actions;
	}

	/**
	 * The public events of the model.
	 */
	public Set<String> getEvents() {
		return events;
	}

	public String getHeader() {
		return DiagramHeader.text;
	}

	public String getComments() {
		return comments;
	}

	public List<InstanceVariable> getVariables() {
		return variables;
	}

	public String getIncludes() {
		return includes;
	}

	/**
	 * The name of the state machine in the model, or null.
	 */
	public String getMachineName() {
		return machineName;
	}

	protected void handleUnknownStateHandler(String code) {
		// The handler code goes into the shared configuration, and a later note overwrites it.
		CodegenConfig.getInstance().getUserProperties().setProperty("UnknownStateHandler", code);
	}

	/**
	 * Reads the directives of a note: "header:" (the rest of the note is the header),
	 * "unknownStateHandler:", "AdditionalLocalMachineVars:", "action:" and "postAction:";
	 * "Compartment:" is refused with a message.
	 */
	protected void applyNote(String note) {
		String remaining = note;
		// Splits the note into keyword sections. The text after each keyword up to the
		// next one becomes that setting.
		while(remaining.length()!=0) {
			String keyword = KeywordScanner.nextKeyword(remaining);
			remaining = remaining.substring(keyword.length());
			// the text after the keyword up to the next one (the space keeps a keyword at the
			// start of remaining from being returned)
			String text = KeywordScanner.nextKeyword(" " + remaining).substring(1);
			// Keywords are matched by prefix. Order matters only where one keyword starts another.
			if(keyword.startsWith("header:")) {
				// Special case: Treat header as final node of text
				DiagramHeader.text = remaining;
				// "header:" takes all the remaining text, so any keyword after it is not
				// interpreted.
				break;
			} else if(keyword.startsWith("unknownStateHandler:") ) {
				handleUnknownStateHandler(text);
			} else if(keyword.startsWith("AdditionalLocalMachineVars:") ) {
				CodegenConfig.getInstance().setAdditionalLocalMachineVarsOverride(text);
			} else if(keyword.startsWith("action:")) {
				action = text;
			} else if(keyword.startsWith("postAction:")) {
				postAction = text;
			} else if(keyword.startsWith("Compartment:") || keyword.startsWith("compartment:")) {
				// Compartment sections change nothing; only the message is printed.
				System.err.println("Compartment: not supported for this parser. Use the normal way to specifiy entry/exit/action code or internal events.");
			} 
		}
	}

	/**
	 * Sets event, guard and action of t from a label "event[guard]/action"; each part may be
	 * missing.
	 */
	protected void applyTransitionLabel(String label, Transition2 t) {
		String text = label.strip();
		// the action starts at the first slash outside the guard
		int slash = -1;
		int depth = 0;
		// This stops at the first slash outside brackets. "ev[a/b]/x=1" has its slash at index 7,
		// giving action "x=1", guard "a/b" and event "ev".
		for (int i = 0; i < text.length() && slash < 0; i++) {
			char c = text.charAt(i);
			if (c == '[') {
				depth++;
			} else if (c == ']') {
				depth--;
			} else if (c == '/' && depth == 0) {
				slash = i;
			}
		}
		String trigger = slash < 0 ? text : text.substring(0, slash);
		// A trailing slash with nothing after it sets an empty action.
		if (slash >= 0) {
			t.setAction(text.substring(slash + 1).strip());
		}
		int open = trigger.indexOf('[');
		// Because the last ']' is used, a guard may itself hold brackets.
		int close = trigger.lastIndexOf(']');
		if (open >= 0 && close > open) {
			t.setGuard(trigger.substring(open + 1, close).strip());
			trigger = trigger.substring(0, open);
		}
		// A label with no event text leaves the event unset.
		if (!trigger.isBlank()) {
			t.setEvent(trigger.strip());
		}
	}

	/**
	 * Reads the text of a state line by line: "entry/", "exit/" and "do/" lines give its actions,
	 * "event[guard]/action" lines its inner transitions, and other lines continue the part before
	 * them or, before any part, the description. With clear set, the state's actions are replaced.
	 */
	protected void applyText(State s, String text, boolean clear) {
		// Without clear, the read code is appended to the state's existing actions.
		if (clear) {
			s.setEntryAction("");
			s.setExitAction("");
			s.setDoAction("");
		}
		String part = null;
		Transition2 inner = null;
		// Both LF and CRLF endings split, and blank lines are skipped.
		for (String line : text.split("\\r?\\n")) {
			if (line.isBlank()) {
				continue;
			}
			Matcher m = TEXT_PART.matcher(line);
			String code = line.strip();
			if (m.matches()) {
				part = m.group(1);
				code = m.group(3).strip();
				// A new part header ends the inner transition before it, so lines that follow go
				// to the new part.
				inner = null;
				if (!part.equals("entry") && !part.equals("exit") && !part.equals("do")) {
					// Any other word before the slash is an event. It makes an inner
					// self-transition of s, and the whole line is parsed as its label, so its
					// guard and action come from there.
					inner = new Transition2(UUID.randomUUID().toString());
					inner.setSourceId(s.getId());
					inner.setTargetId(s.getId());
					inner.setInner(true);
					applyTransitionLabel(line, inner);
					transitions.add(inner);
					continue;
				}
			}
			// Lines before the first part header form the description.
			if (part == null) {
				s.appendDescription(code);
			} else if (inner != null) {
				// A continuation line of an event part adds to that inner transition's action.
				inner.appendAction(code);
			} else if (part.equals("entry")) {
				s.setEntryAction(join(s.getEntryAction(), code));
			} else if (part.equals("exit")) {
				s.setExitAction(join(s.getExitAction(), code));
			} else {
				s.setDoAction(join(s.getDoAction(), code));
			}
		}
	}

	private static String join(String code, String line) {
		// A null or empty code gives the line alone. Otherwise the line is added after a line
		// break.
		return code == null || code.isEmpty() ? line : code + "\n" + line;
	}

	/**
	 * Cleans the HTML of a state label; its first line names the state, and the other lines are
	 * returned as the state's text.
	 */
	protected String buildStateText(RootState s, String label) {
		// The tags br, </div> and </p> become line breaks, and other tags are dropped.
		// "<b>Idle</b><br>entry/ x=0" names the state "Idle" and returns "entry/ x=0".
		String[] lines = label.replaceAll("(?i)<br\\s*/?>|</div>|</p>", "\n").replaceAll("<[^>]*>", "").split("\n", 2);
		s.setName(KeywordScanner.unescapeLabel(lines[0]).strip());
		return lines.length > 1 ? KeywordScanner.unescapeLabel(lines[1]) : "";
	}

	/**
	 * Registers the incoming and outgoing transitions of every choice node.
	 */
	protected void linkTransitions(StateMachine2 machine) throws CodeGenException {

		// A choice node's id is its declared name, so transitions are matched to it by comparing
		// their source and target with that name.
		for(OrderedTransitions transition : machine.getChoices()) {
			link(transition);
		}
	}

	/**
	 * Registers the transitions that leave or enter a pseudo-state with it.
	 */
	protected void link(Junction j) {
		for(Transition2 t : this.transitions) {
			// A transition from the junction to itself is recorded as both outgoing and incoming.
			if(t.getSourceId().equals(j.getId())) {
				j.addOutgoing(t.getId());
			}
			if(t.getTargetId().equals(j.getId())) {
				j.addIncoming(t.getId());
			}
		}
	}
}
