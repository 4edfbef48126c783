/*
 * Copies each line of the machine's event list unchanged into the given writer, one per output
 * line; the name arguments are not used.
 */
package statediagram.codegen.output;

import util.CodeWriter;
import java.io.FileWriter;
import java.util.Set;

import statediagram.model.StateMachine;

public class EventListWriter extends GeneratorBase {

	EventListWriter(final MachineGenerator machine) {
		super(machine);
	}

	public void writeLines(String machineName, FileWriter fo, String actualHierarchicalFile, StateMachine myMachine) {

		Set<String> lineSet = myMachine.getEventList();
		CodeWriter mycom = new CodeWriter();
		mycom.setWriter(fo);
		for (String nextLine : lineSet) {
			mycom.writeLine(nextLine);
		}
	}
}
