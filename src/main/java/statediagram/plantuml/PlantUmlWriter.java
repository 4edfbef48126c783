package statediagram.plantuml;

import util.CodeBuffer;
import util.CodeWriter;
import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.emit.AbstractMachineGen;
import statediagram.model.ChoiceState;
import statediagram.model.OrderedTransitions;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import statediagram.model.Transition2;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class PlantUmlWriter extends AbstractMachineGen {

	private StateMachine sm;
	private CodegenConfig context;
	
	CodeBuffer str;
	
	/**
	 * Creates the PlantUML writer.
	 * 
	 * @param m
	 *            ={@link StateMachine} state machine to be generated
	 * 
	 * @param fileName
	 *            = file name of the source of the input
	 */

	public PlantUmlWriter(StateMachine m, String fileName) {
		super(m, fileName);
		sm = m;
	}

	/**
	 * Builds the lines for the transitions outgoing from 'state' that end in a
	 * final state.
	 * 
	 * @param sm
	 *            ={@link StateMachine} to get the information from
	 * 
	 * @param state
	 *            ={@link State} to get the transitions from.
	 * 
	 * @param indentLevel
	 *            = indent for the output
	 * 
	 * @return String with one "state --> [*]" line per such transition, followed
	 *         by a line break
	 */

	private String finalTransitionsText(StateMachine sm, State state, int indentLevel) {
		// get transitions for 'state'
		String transitionInfo = "";

		for (Transition2 row : outgoing(sm, state)) {
			String label = row.toString();

			if (!label.isEmpty()) {
				label = " : " + oneLine(label);
			}

			if (sm.findState(row.getTargetId(), true).isFinal()) {
				transitionInfo = transitionInfo + str.indent(indentLevel) + state.getName() + " --> [*]" + label + "\n";
			}
		}

		return transitionInfo + "\n";
	}

	/**
	 * Text of a label or activity line as PlantUML reads it: as it is, a line break written as \n.
	 */
	private static String oneLine(String text) {
		return text.replace("\r", "").replace("\n", "\\n");
	}

	/** the transitions leaving state as the model holds them: one into a choice stays one */
	private static List<Transition2> outgoing(StateMachine sm, State state) {
		List<Transition2> result = new ArrayList<Transition2>();
		for (Transition2 t : sm.getEventTable().getTransitions()) {
			if (state.getId().equals(t.getSourceId())) {
				result.add(t);
			}
		}
		return result;
	}

	/**
	 * Builds the lines for the transitions outgoing from 'state'. With 'skipInitial'
	 * set nothing is built for an initial state; with 'skipFinals' set transitions into a
	 * final state are left out.
	 */

	private String transitionsText(StateMachine sm, State state, int indentLevel, boolean skipInitial, boolean skipFinals) {
		// get transitions for 'state'
		String transitionInfo = "";

		if (state.isInitialState() && skipInitial) {
			return transitionInfo;
		}

		for (Transition2 row : outgoing(sm, state)) {
			String label = row.toString();

			if (!label.isEmpty()) {
				label = " : " + oneLine(label);
			}

			ChoiceState cs = sm.getHistoryStates().getState(row.getTargetId());

			if (cs == null) {
				State child = sm.findState(row.getTargetId(), true);

				if (state.isInitialState()) {
					transitionInfo = transitionInfo + str.indent(indentLevel) + "[*] --> " + child.getName() + label;
				} else if (row.isInner()) {
					transitionInfo = transitionInfo + str.indent(indentLevel) + state.getName() + label;
				} else {
					if (child.isFinal() && skipFinals) {
						// skip (called on level up)
					} else {
						transitionInfo = transitionInfo + str.indent(indentLevel) + state.getName() + " --> " + child.getName() + label;
					}
				}
			} else {
				State target = sm.findState(row.getTargetId(), true);

				if (cs.isDeepHistory()) {
					transitionInfo = transitionInfo + str.indent(indentLevel) + state.getName() + " --> " + target.getName() + "[H*]" + label;
				} else {
					transitionInfo = transitionInfo + str.indent(indentLevel) + state.getName() + " --> " + target.getName() + "[H]" + label;
				}
			}

			transitionInfo = transitionInfo + "\n";
		}

		return transitionInfo + "\n";
	}

	/**
	 * Writes the opening of the block for <b>state</b> together with its entry, do
	 * and exit activities.
	 *
	 * @param state      ={@link State} to write the block for
	 * @param indentLevel = {@link Integer} to set the indentation for the output
	 */

	private void writeActions(State state, int indentLevel) {
		// skip pseudo states
		if (state.isPseudoState()) {
			return;
		}

		if (state.isFinal()) {
			return;
		}

		// open state block
		str.writeLine("");
		str.writeLine(str.indent(indentLevel) + "state " + state.getName() + " {");

		if (state.hasEntryAction()) {
			str.writeLine(str.indent(indentLevel + 1) + state.getName() + ":**entry:**");
			writeActivity(state.getName(), state.getEntryAction(), indentLevel);
		}

		if (state.hasDoAction()) {
			str.writeLine(str.indent(indentLevel + 1) + state.getName() + ":**do:**");
			writeActivity(state.getName(), state.getDoAction(), indentLevel);
		}

		if (state.hasExitAction()) {
			str.writeLine(str.indent(indentLevel + 1) + state.getName() + ":**exit:**");
			writeActivity(state.getName(), state.getExitAction(), indentLevel);
		}

		str.writeLine("");
	}

	/**
	 * Generate the lines for an activity (entry, do or exit).
	 *
	 * @param name        ={@link String} with the name of the state
	 * @param text        ={@link String} with the text/code of the activity
	 * @param indentLevel = nested level of the state to update
	 */

	private void writeActivity(String name, String text, int indentLevel) {
		String[] parts = text.split("\n");

		// print code
		for (String part : parts) {
			str.writeLine(str.indent(indentLevel + 1) + name + ":" + oneLine(part));
		}

		str.writeLine(str.indent(indentLevel + 1) + name + ": ");
	}

	private void writeChoice(StateMachine sm, OrderedTransitions state, int indentLevel) {
		str.writeLine(str.indent(indentLevel) + "state " + state.getName() + " <<choice>>");
		str.writeLine("");
	}

	/**
	 * Writes a state with its choices, regions or children, transitions and note.
	 *
	 * @param sm          ={@link StateMachine} the state belongs to
	 * @param state       ={@link State} to write
	 * @param indentLevel = {@link Integer} indent for the output
	 */

	private void writeState(StateMachine sm, State state, int indentLevel) {
		String transitions = "";
		String finals = "";

		/** check if state contains a choice */

		for (OrderedTransitions ot : sm.getChoices(state)) {
			writeChoice(sm, ot, indentLevel);
		}

		writeActions(state, indentLevel);

		indentLevel++;

		/** check if state contains regions */

		if (state.hasRegions()) {
			List<Transition> regions = state.getRegions();

			for (int i = 0; i < regions.size(); i++) {
				transitions = "";
				finals = "";

				Transition region = regions.get(i);

				List<State> children = region.getHierarchy().getTopStates();

				String temp;

				for (int j = 0; j < children.size(); j++) {
					State child = children.get(j);

					if (child.isPseudoState()) {
						continue;
					}

					temp = transitionsText(region, child, indentLevel, true, true);

					if (!temp.isBlank()) {
						transitions = transitions + "'/ (region) transtions from children of " + child.getName() + " '/\n";
						transitions = transitions + temp;
					}

					temp = finalTransitionsText(region, child, indentLevel);

					if (!temp.isBlank()) {
						finals = finals + "'/ (region) final transtions from children of " + child.getName() + " '/\n";
						finals = finals + temp;
					}

					writeState(region, child, indentLevel);
				}

				str.writeLine(finals);

				temp = transitionsText(region, region.getDefaultSibling(region.getHierarchy().getRootState()), indentLevel, false, false);

				if (!temp.isBlank()) {
					transitions = transitions + "'/ (region) transtions from init state in region " + region.getName() + " '/\n";
					transitions = transitions + temp;
				}

				str.writeLine(transitions);

				if (i < (regions.size() - 1)) {
					str.writeLine(str.indent(indentLevel) + "||");
				}
			}

			indentLevel--;

			if (!state.isPseudoState() && !state.isFinal()) {
				str.writeLine(str.indent(indentLevel) + "}"); // close state block
			}

			// A top-level state writes its own final transitions, as in the branch below.
			if (indentLevel == 0) {
				str.writeLine(finalTransitionsText(sm, state, indentLevel));
			}

			// print exit cases
			for (OrderedTransitions conditional : sm.getChoices(state)) {
				str.writeLine(transitionsText(sm, conditional, indentLevel, true, true));
				str.writeLine(finalTransitionsText(sm, conditional, indentLevel));
			}

			writeNote(state, indentLevel);
		} else {

			transitions = "";

			if (state.isComposite()) {
				for (State child : state.getChildren()) {
					if (child.isPseudoState()) {
						continue;
					}

					transitions = transitions + "'/ transtions from children of " + child.getName() + " '/\n";
					transitions = transitions + transitionsText(sm, child, indentLevel, true, true);

					// finals
					str.writeLine("'/ transtions inner final " + child.getName() + " '/\n");
					str.writeLine(finalTransitionsText(sm, child, indentLevel));
					writeState(sm, child, indentLevel);
				}
			}

			indentLevel--;

			if (state.isComposite()) {
				str.writeLine("");
				str.writeLine(transitionsText(sm, sm.getDefaultSibling(state), indentLevel, false, true));
			}

			// print exit cases
			for (OrderedTransitions conditional : sm.getChoices(state)) {
				transitions = transitions + transitionsText(sm, conditional, indentLevel, true, true);
				transitions = transitions + finalTransitionsText(sm, conditional, indentLevel);
			}

			if (!state.isPseudoState() && !state.isFinal()) {
				str.writeLine(str.indent(indentLevel) + "}"); // close state block
			}

			// A top-level state writes its own final transitions; those of a child are written by
			// its parent, above.
			if (indentLevel == 0) {
				if (state.isComposite()) {
					str.writeLine("'/ transtions outer final " + state.getName() + " '/\n");
				}
				str.writeLine(finalTransitionsText(sm, state, indentLevel));
			}

			str.writeLine(transitions);

			writeNote(state, indentLevel);
		}
	}

	private void writeNote(State state, int indentLevel) {
		if (state.hasNote()) {
			str.writeLine(str.indent(indentLevel) + "note right of " + state.getName());
			str.writeLine(str.indentBlock(state.getNote(), indentLevel + 1, true));
			str.writeLine(str.indent(indentLevel) + "end note");
		}
	}

	/**
	 * Generate the output file. Should already be opened
	 * 
	 * @param writer         ={@link FileWriter} to write to
	 * 
	 * @param sourceFileName = {@link String} with the name of the file from which
	 *                       the state machine was generated
	 */

	public void generate(FileWriter writer, String sourceFileName) throws CodeGenException {
		fileWriter = writer;
		sourceName = sourceFileName;

		str = new CodeBuffer();
		str.setWriter(writer);

		CodeWriter.setFileName(machineName);

		context = CodegenConfig.getInstance();

		String versionSuffix = context.getVersionHeaderSuffix();

		// print plant UML header and machine start
		str.writeLine("@startuml");
		str.writeLine("");
		str.writeLine("/'");
		str.writeLine(" " + machineName + " statemachine implementation ");
		str.writeLine(" This file is generated from " + sourceFileName + " - do not edit manually ");
		String dateHeader = CodegenConfig.getInstance().getDateHeaderSuffix();
		str.writeLine(" Generated: " + dateHeader + versionSuffix);
		str.writeLine(" ");
		str.writeLine("'/");
		str.writeLine("");

		List<State> children = sm.getHierarchy().getTopStates();

		String temp = "";

		// write the top level states and collect their transitions
		for (State state : children) {
			if (state.isPseudoState()) {
				continue;
			}

			temp = temp + "'/ transtions from children of " + state.getName() + " '/\n";
			temp = temp + transitionsText(sm, state, 0, true, true);

			writeState(sm, state, 0);
		}

		str.writeLine("");

		str.write(transitionsText(sm, sm.getDefaultSibling(sm.getHierarchy().getRootState()), 0, false, true));

		str.writeLine(temp);

		str.writeLine("@enduml");

		CodeWriter fileWriter = new CodeWriter();
		fileWriter.setWriter(writer);
		fileWriter.writeLine(str.getContent());
	}
}
