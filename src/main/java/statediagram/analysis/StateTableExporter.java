package statediagram.analysis;

import codegen.CodeGenException;
import statediagram.model.State;
import statediagram.model.StateMachine;

/**
 * Exports the state table of a machine. Shell until the reports are joined.
 */
public class StateTableExporter {

	public enum ExportFormat {
		EXCEL
	}

	public enum TableType {
		StateState
	}

	public StateTableExporter setFormat(ExportFormat format) throws CodeGenException {
		throw new CodeGenException("StateTableExporter is not joined yet");
	}

	public void export(String output, State state, StateMachine diagram, TableType type) throws CodeGenException {
		throw new CodeGenException("StateTableExporter is not joined yet");
	}
}
