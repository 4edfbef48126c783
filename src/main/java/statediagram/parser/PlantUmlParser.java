package statediagram.parser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import org.jdom2.Element;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.model.OrderedTransitions;
import statediagram.model.RootState;
import statediagram.model.State;
import statediagram.model.State.HistoryMode;
import statediagram.model.StateMachine2;
import statediagram.model.Transition2;

/**
 * Parses a PlantUML state diagram line by line into a StateMachine2. The counters and the line
 * number are instance fields, so they keep growing across parseFile calls on the same instance.
 */
public class PlantUmlParser extends ModelReader{

	
	int initCounter = 0;
	int finalCounter = 0;
	int lineNumber = 0;

	@Override
	public void parseElement(Element statemachine) throws CodeGenException {
		// Only file input is supported. XML elements are always rejected.
		throw new CodeGenException("Plantuml statediagram.parser does not support this method.");
	}

	@Override 
	public final void parseFile(String filename) throws CodeGenException {
		if(CodegenConfig.getInstance().isVerbose()) {
			System.out.println("Open project: " + filename);
		}
		diagram = new StateMachine2();
		try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
			String line=readLine(reader);
			if(line!=null) {
				if(isStartUml(line)) { 
					String msg = parseStates(reader, null);
					System.out.println(msg);
				} else {
					System.err.println("File does not start with @startuml");
				}
			}
			// Runs after the whole file is read, so transitions that refer to a choice node are
			// linked whether they appear before or after its declaration.
			linkTransitions(diagram);
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including runtime ones such as a missing token index, is printed and
			// then rethrown as a CodeGenException.
			throw new CodeGenException("Exception in PlantUML parser. Send minimual example reproducing the issue.");
		}
	}
	
	/**
	 * Counts only lines actually read, including note body lines, so the messages point at the
	 * physical file line.
	 */
	private String readLine(BufferedReader reader) throws IOException {
		String line = reader.readLine();
		if(line!=null) {
			lineNumber++;
		}
		return line;
	}
	
	
	/**
	 * Recursive method for parsing the file
	 * @param reader
	 * @param state
	 * @throws Exception 
	 */
	private String parseStates(BufferedReader reader, State state) throws Exception {
		String line;
		List<String> tokens;
		State label;
		State source;
		State target;
		String event;
		
		if(CodegenConfig.getInstance().isVerbose()) {
			System.out.println("On state hierarchy = " + state);
		}

		while((line=readLine(reader))!=null) {
			line = line.strip();
			if(isEndUml(line)) {
				break;
			}
			if(isBlank(line)) {
				continue;
			}
			if(line.startsWith("scale")) {
				continue;
			}
			
			tokens = tokenize(line);
			// Called for every line. It returns empty unless the line opens a note, and for a
			// multi-line note it consumes lines up to "end note" from the same reader.
			String note = readNote(reader, line);
			if(!note.isEmpty()) {
				// For "note left of X", token 3 is the state name X that the note attaches to (a colon
				// attached to it is no part of the name). A floating note ("note as N1",
				// "note "text" as N1") attaches to no state.
				label = tokens.size()>3 && tokens.get(2).equals("of") ? getOrCreateState(tokens.get(3).replaceFirst(":$", ""), state) : null;
				if(label!=null) {
					label.appendNotes(note);
				}
				if(CodegenConfig.getInstance().isVerbose()) {
					System.out.print("\nNote one line " + lineNumber + ": " + note + "\n\n");
				}
				applyNote(note);
				continue;
			} else if(isLabelLine(tokens)) {
				label = getOrCreateState(tokens.get(0), state);
				int splitIndex = line.indexOf(":");
				String text = "";
				// If there is no colon, indexOf gives -1 and the whole line is taken from index 0.
				if(line.length()>splitIndex) {
					text = line.substring(splitIndex+1);
					text = text.strip();
					applyText(label, text, false);
				}
			}
			// Three tokens cover choice, end and nested-state declarations as well as "A --> B".
			// The checks run in this order, so "state X {" never reaches the transition test.
			if(tokens.size() == 3) {
				if(isChoiceDeclaration(tokens)) {
					OrderedTransitions t = new OrderedTransitions();
					t.setName(tokens.get(1));
					t.setId(tokens.get(1));
					diagram.getChoices().add(t);
					if(CodegenConfig.getInstance().isVerbose()) {
						System.out.println("Line " + lineNumber + ": Add choice state " + t.getName());
					}
				} else if(isEndState(tokens)) {
					getOrCreateFinalState(tokens.get(1), state);
				} else if(isNestedStateStart(tokens)) {
					State newState = getOrCreateState(tokens.get(1), state);
					String msg = parseStates(reader, newState);
					// Only a "}" result means the nested block closed. Any other result ends this
					// level with an error message.
					if(msg.contains("}")) {
						// Parsing of nested state successfully finished
						continue;
					}
					// Something went wrong
					return "Error on line " + lineNumber + ": could not find closing braces of nested state";
				} else if(isSimpleTransition(tokens)) {
					// "[*]" as the source means the initial state of the current parent, and as
					// the target it means a final state.
					if(tokens.get(0).equalsIgnoreCase("[*]")) {
						// Transition from init state
						source = getOrCreateInitState(tokens.get(0), state);
						target = getOrCreateState(tokens.get(2), state);
						addTransition(source, target, "");
						if(CodegenConfig.getInstance().isVerbose()) {
							System.out.println("Line " + lineNumber + ": Transition from init state to " + tokens.get(2));
						}
					} else if(tokens.get(2).equalsIgnoreCase("[*]")) {
						// Transition to final state
						source = getOrCreateState(tokens.get(0), state);
						target = getOrCreateFinalState(null, state);
						addTransition(source, target, "");
						if(CodegenConfig.getInstance().isVerbose()) {
							System.out.println("Line " + lineNumber + ": Transition from state " + tokens.get(0) + "final state");
						}
					} else {
						source = getOrCreateState(tokens.get(0), state);
						target = getOrCreateState(tokens.get(2), state);
						addTransition(source, target, "");
						if(CodegenConfig.getInstance().isVerbose()) {
							System.out.println("Line " + lineNumber + ": Transition from state " + tokens.get(0) + " to state " + tokens.get(2));
						}
					}
				}
			} else if(tokens.size()==2) {
				if(CodegenConfig.getInstance().isVerbose()) {
					System.out.println("Line " + line + " contains 2 tokens\n");
				}
			} else if(tokens.size()==1) {
				// A closing brace ends this nesting level.
				if(line.strip().startsWith("}")) {
					if(CodegenConfig.getInstance().isVerbose()) {
						System.out.println("Line " + line + ": Parsing state " + state + " finished");
					}
					return "}";
				} else {
					if(CodegenConfig.getInstance().isVerbose()) {
						System.out.println("Line " + line + ": contains 1 token\n");
					}
				}
			} else if(tokens.size()>=4) {
				if(isTransitionArrow(tokens)) {
					// a colon attached to the target ("A --> B: event") is no part of its name
					tokens.set(2, tokens.get(2).replaceFirst(":$", ""));
					event="";
					if(tokens.size()>=4) {
						// Line corresponds to transition
						int splitIndex = line.indexOf(":");
						if(line.length()>splitIndex) {
							event = line.substring(splitIndex+1);
						}
					}
					if(tokens.get(0).equals("[*]")) {
						source = getOrCreateInitState(tokens.get(0), state);
					} else {
						source = getOrCreateState(tokens.get(0), state);
					}
					target=null;
					if(tokens.get(2).equalsIgnoreCase("[*]")) {
						// Transition to final state
						target = getOrCreateFinalState(null, state);
					} else {
						target = getOrCreateState(tokens.get(2), state);
					}
					addTransition(source, target, event);
					if(CodegenConfig.getInstance().isVerbose()) {
						System.out.println("Line " + lineNumber + ": Transition from state " + tokens.get(0) + " to state " + tokens.get(2) + "  " + event);
					}
				} else {
					// A transition is expected, but not found
					if(CodegenConfig.getInstance().isVerbose()) {
						System.out.println("Error - Line " + lineNumber + ": contains 5 token\n");
					}
				}
			}
			
		}
		return "PlantUML File successfully parsed";
	}
	
	private boolean isStartUml(String line) {
		if(line.trim().startsWith("@startuml")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Create new transition
	 */
	private Transition2 addTransition(State source, State target, String event) {
		// Transitions get random ids because the diagram gives them no names.
		Transition2 transition = new Transition2(UUID.randomUUID().toString());
		transition.setSourceId(source.getId());
		transition.setTargetId(target.getId());
		if(!event.isEmpty()) {
			applyTransitionLabel(event, transition);
			
		}
		this.transitions.add(transition);
		return transition;
	}
	
	private State getOrCreateState(String stateName, State parentState) throws CodeGenException {
		// A bare "[H]" or "[H*]" does not create a state. It marks the enclosing state's history
		// mode and returns that state.
		if(stateName.strip().equalsIgnoreCase("[H]")) {
			if(parentState==null) {
				throw new CodeGenException("Line " + lineNumber + ": Exxxx: History should be set in an undefined state");
			}
			parentState.setHistoryMode(HistoryMode.FLAT);
			return parentState;
		} else if(stateName.strip().equalsIgnoreCase("[H*]")) {
			if(parentState==null) {
				throw new CodeGenException("Line " + lineNumber + ": Exxxx: Deep History should be set in an undefined state");
			}
			parentState.setHistoryMode(HistoryMode.DEEP);
			return parentState;
		}
		State state = null;
		String newStateName = "";
		// History suffixes are stripped from the id, e.g. "Door[H]" and "Door_H" both map to
		// "Door". The history mode is set only for the bracket forms, on a new state or on the one
		// that exists.
		if(stateName.endsWith("[H]")) {
			newStateName = stateName.substring(0, stateName.length()-3);
		} else if(stateName.endsWith("_H")) {
			newStateName = stateName.substring(0, stateName.length()-2);
		} else if(stateName.endsWith("[H*]")) {
			newStateName = stateName.substring(0, stateName.length()-4);
		} else if(stateName.endsWith("_HH")) {
			newStateName = stateName.substring(0, stateName.length()-3);
		} else {
			newStateName = stateName;
		}
		// Lookup is by id across the whole diagram, so a name already used in another parent
		// returns the existing state and is not re-parented.
		state = this.diagram.getStateById(newStateName);
		if(state==null) {
			state = new RootState(newStateName, newStateName, false);
			if(parentState!=null) {
				parentState.addChild(state);
				this.diagram.addState(state);
				System.out.println("Line " + lineNumber + ": Add state " + state.getName() + " in parent " + parentState.getName());
			} else {
				this.diagram.getRootState().addChild(state);
				this.diagram.addState(state);
				System.out.println("Line " + lineNumber + ": Add state " + state.getName() + " to root");
			}
		}
		if(stateName.endsWith("[H]")) {
			state.setHistoryMode(HistoryMode.FLAT);
		} else if(stateName.endsWith("[H*]")) {
			state.setHistoryMode(HistoryMode.DEEP);
		}
		return state;
	}
	

	/**
	 * Returns the last initial state among the top states or the children of the given parent.
	 */
	private State findInitState(State parentState) {
		State initState = null;
		// Returns the last matching child, so later initial states win.
		if(parentState==null) {
			for(State child: this.diagram.getTopStates()) {
				if(child.isInitialState()) {
					initState = child;
				}
			}
		} else {
			for(State child: this.diagram.getChildren(parentState, true)) {
				if(child.isInitialState()) {
					initState = child;
				}
			}
		}
		return initState;
	}

	private State getOrCreateInitState(String stateName, State parentState) throws CodeGenException {
		State initState = null;
		initState = findInitState(parentState);
		// At most one initial state is created per parent. Names run Init0, Init1, … across the
		// whole file.
		if(initState==null) {
			// Create new init state	
			String name = "Init" + initCounter++;
			initState = new RootState(name, name, true);
			if(parentState!=null) {
				parentState.addChild(initState);
				if(CodegenConfig.getInstance().isVerbose()) {
					System.out.println("Line " + lineNumber + ": Add init state " + initState.getName() + " to parent state " + parentState.getName());
				}
			} else {
				if(CodegenConfig.getInstance().isVerbose()) {
					System.out.println("Line " + lineNumber + ": Add init state " + initState.getName());
				}
				this.diagram.addRootState(initState);
			}
		}
		return initState;
	}
	
	
	/**
	 * Checks only the first final state found: returns it if no name is given
	 * or if its name matches, otherwise null.
	 */
	private State findFinalState(String stateName, State parentState) {
		// Only the first final state in the scope is checked. If a name is given and does not
		// match it, null is returned, even if a later final state matches.
		State finalState = null;
		if(parentState==null) {
			for(State child: diagram.getNamedTopStates()) {
				if(child.isFinal() && stateName!=null) {
					if(child.getName().equals(stateName)) {
						finalState = child;
					}
					break;
				} else if(child.isFinal()) {
					finalState = child;
					break;
				}
			}
		} else {
			for(State child: parentState.getChildren()) {
				if(child.isFinal() && stateName!=null) {
					if(child.getName().equals(stateName)) {
						finalState = child;
					}
					break;
				} else if(child.isFinal()) {
					finalState = child;
					break;
				}
			}
		}
		return finalState;
	}

	private String readNote(BufferedReader reader, String line ) throws IOException {
		String note = "";
		// The single-line note form takes the text between the prefix and the trailing "note".
		if(line.startsWith("note left of") && line.endsWith("note")) {
			note = line.substring("note left of".length(), line.length()-"note".length());
		} else if(line.startsWith("note right of") && line.endsWith("note")) {
			note = line.substring("note right of".length(), line.length()-"note".length());
		} else if(line.startsWith("note \"")) {
			// one-line floating form "note "text" as N1"
			note = line.substring("note \"".length(), line.lastIndexOf("\""));
		} else if(line.startsWith("note") && line.contains(":")) {
			// one-line form "note right of X : text"
			note = line.substring(line.indexOf(":")+1).strip();
		} else if(line.startsWith("note") && !line.endsWith("note")) {
			String noteLine;
			while((noteLine=readLine(reader))!=null) {
				if(isEndUml(noteLine)) {
					// Note not terminated before the file ends
					break;
				}
				if(noteLine.strip().startsWith("end note")) {
					break;
				}
				note = note + noteLine + "\n";
			}
		}
		return note;
	}
	
	
	/**
	 * Returns the matching final state below the parent, or creates one.
	 * Without a name, the new final state is named "Final" plus a counter.
	 * @param stateName
	 * @param parentState
	 * @return
	 * @throws CodeGenException 
	 */
	private State getOrCreateFinalState(String stateName, State parentState) throws CodeGenException {
		RootState finalState = null;
		finalState = (RootState) findFinalState(stateName, parentState);
		if(finalState==null) {
			// Create new final state
			String name = stateName;
			if(stateName==null) {
				name = "Final" + finalCounter++;
			}
			finalState = new RootState(name, name, false);
			finalState.markTerminal();
			if(parentState!=null) {
				parentState.addChild(finalState);
			} else {
				this.diagram.addRootState(finalState);
			}
		}
		if(finalState!=null) {
			if(CodegenConfig.getInstance().isVerbose()) {
				System.out.println("Line " + lineNumber + ": Add final state " + finalState.getName());
			}
		}
		return finalState;
	}
	
	/**
	 * Split a line into its components. 
	 * - components are separated by whitespace
	 */
	private List<String> tokenize(String line) {
		// Splits on whitespace only, so "A-->B" without spaces is one token.
		StringTokenizer st = new StringTokenizer(line);
		List<String> list = new ArrayList<String>();
		while(st.hasMoreElements()) {
			list.add(st.nextToken());
		}
		return list;
	}
	
	/**
	 * Check whether transition arrow is in the line
	 * @param tokens
	 * @return
	 */
	private boolean isTransitionArrow(List<String> tokens) {
		// Requires at least four tokens when the arrow is "->". The caller only calls this with
		// four or more.
		if(tokens.get(1).equalsIgnoreCase("-->")) {
			return true;
		}
		// The short arrow counts only when the fourth token starts with ":" or the target ends with it.
		if(tokens.get(1).equalsIgnoreCase("->") && (tokens.get(3).startsWith(":") || tokens.get(2).endsWith(":"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Simple transition only consists of: Source => Arrow => Target
	 * @param tokens
	 * @return
	 */
	private boolean isSimpleTransition(List<String> tokens) {
		if(tokens.size()==3) {
			if(tokens.get(1).equalsIgnoreCase("-->")
					||tokens.get(1).equalsIgnoreCase("->")) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isNestedStateStart(List<String> tokens) {
		if(tokens.size()==3) {
			if(tokens.get(0).equalsIgnoreCase("state") 
					&& tokens.get(2).equalsIgnoreCase("{")) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isChoiceDeclaration(List<String> tokens) {
		if(tokens.size()==3) {
			if(tokens.get(0).equalsIgnoreCase("state") 
					&& tokens.get(2).equalsIgnoreCase("<<choice>>")) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isLabelLine(List<String> tokens) {
		if(tokens.size()>=3) {
			if(tokens.get(1).equals(":")) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isEndState(List<String> tokens) {
		if(tokens.size()==3) {
			if(tokens.get(0).equalsIgnoreCase("state") 
					&& tokens.get(2).equalsIgnoreCase("<<end>>")) {
				return true;
			}
		}
		return false;
	}

	private boolean isEndUml(String line) {
		if(line.trim().startsWith("@enduml")) {
			return true;
		}
		return false;
	}
	
	
	private boolean isBlank(String line) {
		if(line.trim().isEmpty()) {
			return true;
		}
		return false;
	}
	

}
