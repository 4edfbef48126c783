package statediagram.report;

import java.io.FileWriter;

import statediagram.model.StateMachine;

/**
 * Writes a table of a state machine into a spreadsheet file named after base.
 */
public interface SheetWriter {

	void writeTable(String base, FileWriter o, StateMachine sm, TableOptions options) throws Exception;
}
