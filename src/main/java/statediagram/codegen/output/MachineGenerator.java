/*
 * Drives generation of every output file for one state machine by passing itself as owner to each
 * writer. The writers run in a fixed order: implementation, debug header, event header, machine
 * header, then the optional event list. A second entry point writes the transition validation
 * source and header.
 */
package statediagram.codegen.output;

import util.CodeWriter;
import java.io.FileWriter;

import codegen.CodeGenException;
import statediagram.emit.AbstractMachineGen;
import statediagram.model.StateMachine;

/**
 * State machine generator.
 *
 */
public class MachineGenerator extends AbstractMachineGen {

	public MachineGenerator(final StateMachine machine, String eventBaseFilename) {
		super(machine, eventBaseFilename);
	}

	public void generateAll(final String machineName, final FileWriter cFileWriter, final FileWriter dbgFileWriter, final FileWriter eventFileWriter, final FileWriter hFileWriter,
			final FileWriter evListWriter, String actualFileName, StateMachine myMachine) throws CodeGenException {
		//
		// Generate implementation file
		//
		HeaderGenerator mygen = new HeaderGenerator(this);
		mygen.generate(machineName, cFileWriter, actualFileName, myMachine);
		new statediagram.codegen.output.DebugHeaderGenerator(this).generate(machineName, dbgFileWriter, actualFileName, myMachine);
		new EventHeaderWriter(this).writeEventHeader(machineName, eventFileWriter, actualFileName, myMachine);
		new HeaderWriter(this).writeHeader(machineName, hFileWriter, actualFileName, myMachine);
		// A null writer skips the event list file.
		if (evListWriter != null) {
			new EventListWriter(this).writeLines(machineName, evListWriter, actualFileName, myMachine);
		}
	}

	/**
	 * Generate the transition validation files.
	 *
	 * @param machineName  state machine name
	 * @param transitionFW writer for the validate source
	 * @param validateFW   writer for the validate header
	 * @param myMachine    state machine model
	 */
	public void generateHeaderPair(final String machineName, final FileWriter transitionFW, final FileWriter validateFW, String actualFileName, StateMachine myMachine) {
		ValidateGenerator validateGenerator = new ValidateGenerator(this);
		// Both validation files come from one generator, but only the transition file receives the
		// machine model.
		validateGenerator.writeTransitionFile(machineName, transitionFW, actualFileName, myMachine);
		validateGenerator.writeValidateFile(machineName, validateFW, actualFileName);
	}

	/**
	 * Exposes the inherited flag that HeaderGenerator reads when resolving state-variable access
	 * for the initial entry block.
	 */
	public boolean isInRegionHandler() {
		return inRegionHandler;
	}

}
