package statediagram.analysis;

import java.io.FileWriter;

import statediagram.model.StateMachine;
import statediagram.report.SheetWriter;
import statediagram.report.StateTableExcelWriter;
import statediagram.report.TableOptions;

/**
 * Exports the state table of a machine: one row and one column per state, each cell holding the
 * transitions from the row's state to the column's state.
 */
public class StateTableExporter {

	public enum ExportFormat {
		EXCEL
	}

	public enum TableType {
		StateState
	}

	/**
	 * Excel is the only format.
	 */
	public StateTableExporter setFormat(ExportFormat format) {
		// The format is ignored. Returning this allows the calls to be chained.
		return this;
	}

	/**
	 * Writes the table to output plus the format's file suffix.
	 */
	public void export(String output, FileWriter o, StateMachine diagram, TableType type) throws Exception {
		// The table type is ignored. The output is always an Excel state-to-state table.
		SheetWriter writer = new StateTableExcelWriter();
		writer.writeTable(output, o, diagram, new TableOptions());
	}
}
