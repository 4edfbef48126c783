/*
 * Writes one C #define per event name of the machine, casting each value to the type named by the
 * EventTypeInCaseOfDefine property. It also adds a machine-named NO_MSG define when the event set
 * lacks one.
 */
package statediagram.codegen.output;

import util.CodeWriter;
import java.util.Iterator;
import java.util.Set;

import codegen.CodegenConfig;
import statediagram.model.StateMachine;

public class EventDefineWriter implements EventDeclaration {

	@Override
	public void write(StateMachine myMachine, CodeWriter head, String machineName) {
		Set<String> transSet = myMachine.getEventNames(true);
		Iterator<String> it1 = transSet.iterator();
		boolean hasNoMsg = false;
		EventValues machineValueHelper = new EventValues(transSet.size());
		String noMsgName = machineName.toUpperCase() + "_NO_MSG";
		// Bit-coded values start at 1 because the bit-coded NO_MSG define below takes 0.
		int currentFreeValue = 1;
		String eventType = CodegenConfig.getInstance().getUserProperties().getProperty("EventTypeInCaseOfDefine");

		while (it1.hasNext()) {
			String evName = it1.next();
			if (evName.compareTo(noMsgName) == 0) {
				hasNoMsg = true;
			}
			if (CodegenConfig.getInstance().isEventsAreBitCoded()) {
				head.writeLine("#define " + evName + " ((" + eventType + ")" + currentFreeValue + "U)");
				// Doubling gives each event its own bit, so the first three events get 1, 2 and 4.
				currentFreeValue = currentFreeValue * 2;
			} else {
				head.writeLine("#define " + evName + " ((" + eventType + ")" + machineValueHelper.getNextValue() + "U)");
			}
		}
		// NO_MSG is added only when the set lacks that name. Without bit coding, it takes the next
		// value from the same sequence as the other events.
		if (hasNoMsg == false && CodegenConfig.getInstance().isEventsAreBitCoded() == false) {
			head.writeLine("#define " + noMsgName + " ((" + eventType + ")" + machineValueHelper.getNextValue() + "U)");
		} else if (hasNoMsg == false && CodegenConfig.getInstance().isEventsAreBitCoded()) {
			head.writeLine("#define " + noMsgName + " ((" + eventType + ") 0U)");
		}

	}

}
