/*
 * Reads a state-machine or activity model drawn in one of several modelling tools and writes
 * source code, tables or reports for the configured target. run checks that the JDOM library can
 * load and then sends control to generate or generateActivityDiagram, depending on the diagram
 * type in the CodegenConfig singleton. generate calls loadModel, which picks a reader by drawing
 * tool and copies its results into the shared StateMachine held in diagram. generate then runs a
 * simulator, applies the demo-mode limits, and picks one emitter by target language; each emitter
 * writes files named from the output base path. Failures either exit the process or, in the GUI
 * editor back end, surface as CodeGenException so the window can show them.
 */
package codegen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.InputSource;

import activity.generator.cx.CxActivityGenerator;
import activity.model.Activity;
import activity.model.ActivityPreparer;
import activity.reader.ActivityReader;
import activity.reader.AstahActivityReader;
import activity.reader.EaActivityReader;
import activity.reader.ModelioActivityReader;
import activity.reader.UmodelActivityReader;
import statediagram.parser.ModelReader;
import statediagram.parser.XmlModelReader;
import statediagram.parser.EaModelReader;
import statediagram.parser.ArgoUmlModelReader;
import statediagram.parser.UmodelModelReader;
import statediagram.parser.PlantUmlParser;
import statediagram.model.ModelLayout;
import statediagram.model.StateMachine;
import statediagram.cpp.CppCodeGenerator;
import statediagram.analysis.StateTableExporter;

/**
 * <p>
 * Main class for the code generator.
 * </p>
 */
public class CodeGenerator {

	/** options for the code generation */
	private Options options;
	/** the XML document of the state machine model */
	private Document document;
	/**
	 * Root of the parsed XML document; the XML-based readers in loadModel parse from it, and it is
	 * not set for the tools that are not read as XML.
	 */
	private Element rootElement;

	/** the file writer for the generated output */
	private FileWriter writer;
	/**
	 * the internal model representation of the state machine
	 */
	private StateMachine diagram = null;

	/** the interpreter of the state machine model */
	private ModelReader model = null;

	/** the number maximum of states that can be processed in the demo mode */
	private static final int MAX_DEMO_STATES = 10;

	/**
	 * the number maximum of transitions that can be processed in the demo mode
	 */
	private static final int MAX_DEMO_TRANSITIONS = 15;

	/**
	 * Returns the same StateMachine instance that loadModel fills and generate passes to the
	 * emitters, so callers see its contents after a run.
	 */
	public StateMachine getDiagram() {
		return diagram;
	}

	public Options getOptions() {
		return options;
	}

	/**
	 * construct the object.
	 */
	public CodeGenerator() {
		options = new Options();

		diagram = new StateMachine();
		// Marks the top-level machine as its own root before loadModel adds states, transitions
		// and actions to it.
		diagram.setRootMachine(diagram);
	}

	/**
	 * run the code generator.
	 * 
	 * @param output
	 *            the base path of the generated files
	 * @param model
	 *            the path of the model file
	 * @return 0
	 * @throws Exception
	 */
	public int run(String output, String model) throws Exception {
		// Becomes true only when the trial has expired; it is read only inside the demo-mode
		// checks in generate.
		boolean license = false;
		// Only the last path segment is kept, e.g. output "gen/motor" gives dirName "motor", while
		// the files themselves are written next to "gen/motor".
		String dirName = new File(output).getName();
		String modelName = new File(model).getName();
		if (options.isTrialExpired()) {
			license = true;
		}

		// set on defaults.
		Locales.setLocale("en", "US");
		// The CodegenConfig singleton carries every setting read later by generate, loadModel and
		// generateActivityDiagram, so the base name and option checks must be stored before either
		// of them runs.
		CodegenConfig.getInstance();
		CodegenConfig.getInstance().setOtherAttributePostfix(dirName);
		CodegenConfig.getInstance().checkStateMachineOptions();
		try {

			// The builder is created only to test that JDOM classes load; if they do not,
			// NoClassDefFoundError is caught, install hints go to standard error, and the process
			// exits with code 1.
			SAXBuilder sax = new SAXBuilder();

		} catch (java.lang.NoClassDefFoundError err) {
			System.err.println("\nError: JDOM library (jdom.jar) not found in classpath.");
			System.err.println("Please either:");
			System.err.println("- Copy jdom.jar to Java's ext folder, or");
			System.err.println("- Add jdom.jar to classpath: java -cp .;jdom.jar -jar codegen.jar");
			System.err.println("\nSee installation manual for details.\n");
			System.exit(1);
		}

		// if statediagram, generate, if activitydiagram alternate diagram.
		if (CodegenConfig.getInstance().getDiagramType() == CodegenConfig.DiagramType.STATEDIAGRAM) {
			// The state-diagram path loads, simulates, checks limits and emits code; every other
			// diagram type goes to the activity generator.
			generate(model, license, output, dirName, modelName);

		} else {
			// activity diagram generator
			try {
				// A NoClassDefFoundError escaping the activity path is reported as missing reader
				// jars and ends the process with code 1.
				generateActivityDiagram(model, output, dirName, modelName);
			} catch (NoClassDefFoundError e) {
				// only the astah* reader needs jar files that may be missing
				astahJarsNotFound();
				System.exit(1);
			}
		}
		// Returns 0 whenever it returns; failures exit the process or throw from generate instead.
		return 0;
	}

	/**
	 * Steps run in a fixed order: load the model, reset options, simulate, apply demo limits, stop
	 * if interactive, optional table and listings, set the machine name, emit for one target
	 * language, then optional coverage analysis.
	 */
	private void generate(String filename, boolean license, String output, String dirName, String modelName)
			throws IOException, Exception, CodeGenException {
		try {
			// A load failure prints only the exception message and exits with code 1; in the GUI
			// editor it is thrown, as by the checks below, so that the window shows it.
			this.model = loadModel(filename);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			if (CodegenConfig.getInstance().getBackend() == CodegenConfig.GuiMode.GUI_EDITOR) {
				throw new CodeGenException(ex.getMessage());
			}
			System.exit(1);
		}

		// reset all options
		options.reset();

		String className = "";
		// run the state machine in the simulator
		statediagram.runtime.StateMachineRunner demo = new statediagram.runtime.StateMachineRunner();
		// The simulator is started for every back end, but its start-up text is printed only in
		// the interactive command-line mode.
		String ret = demo.start(this.diagram.getHierarchy().getRootState(), diagram);

		if (CodegenConfig.getInstance().getBackend() == CodegenConfig.GuiMode.CMD_LINE_INTERACTIVE) {
			// the states under a deep-history state keep their history too while simulating
			this.diagram.getHierarchy().spreadDeepHistory(this.diagram.getHierarchy().getRootState());
			// Prints the start-up text returned by the simulator, then keeps a console session
			// open for events.
			System.out.print(ret);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			System.out.println("Enter event name and press return");
			// Reads until end of input: "DUMP" in any letter case prints the innermost active
			// state, and any other line is fed to the simulator as an event name. After end of
			// input the demo checks still run before the method returns.
			while ((line = in.readLine()) != null) {
				// process command
				if (line.equalsIgnoreCase("DUMP")) {
					System.out.println("Innermost active state is: " + demo.getInnermostActiveState());
				} else {
					System.out.println("msg: " + line);
					ret = demo.processEvent(line);
					System.out.println(ret);
					System.out.println("----------------------");
				}
			}
		}

		// demo mode restrictions
		if (CodegenConfig.getInstance().isFileHeaders())
		{

			// The demo-mode checks run whenever isFileHeaders() is true; each check logs, prints,
			// and then either throws in the GUI editor or exits.
			Logger logger = Logger.getLogger("sinelabore_log");
			logger.info("Running in demo mode!");
			System.out.println("Running in demo mode!");
			// The trial check comes first, so an expired trial stops the run before the licence
			// and size limits are looked at.
			if (license) {
				logger.info("You have tried modelforge for 30 days now and you also want to be paid for your work.");
				logger.info("Please be fair and buy a license now! Thank you for your support.");

				System.out
						.println("You have tried modelforge for 30 days now and you also want to be paid for your work.");
				System.out.println("Please be fair and buy a license now! Thank you for your support.");

				if (CodegenConfig.getInstance().getBackend() == CodegenConfig.GuiMode.GUI_EDITOR) {
					throw new CodeGenException(
							"You have tried modelforge for 30 days now and you also want to be paid for your work.");
				}
				// Outside the GUI editor the process ends with code 1 here; inside it the
				// exception above has already left the method.
				System.exit(1);
			}

			// The same log, print, then throw-or-exit pattern as the trial check, triggered by
			// options.isLicenseExpired().
			if (options.isLicenseExpired()) {
				logger.info("Your version is expired.");
				logger.info("Please be fair and buy a license now! Thank you for your support.");

				System.out.println("Your version is expired. ");
				System.out.println("Please be fair and buy a license now! Thank you for your support.");
				if (CodegenConfig.getInstance().getBackend() == CodegenConfig.GuiMode.GUI_EDITOR) {
					throw new CodeGenException("Your version is expired.\nPlease be fair and buy a license now!");
				}
				System.exit(1);
			}

			// The test uses >=, so a count equal to MAX_DEMO_STATES already stops the run: 9
			// states pass, 10 do not.
			if (diagram.getHierarchy().countStates() >= MAX_DEMO_STATES) {

				logger.warning("In the demo mode only up to " + MAX_DEMO_STATES + " states are supported.");
				System.out.println("In the demo mode only up to " + MAX_DEMO_STATES + " states are supported.");
				if (CodegenConfig.getInstance().getBackend() == CodegenConfig.GuiMode.GUI_EDITOR) {
					throw new CodeGenException("In the demo mode only up to " + MAX_DEMO_STATES + " states are supported.");
				}
				// Size-limit failures exit with code 2000, which tells them apart from the code 1
				// used for load and licence failures.
				System.exit(2000);
			}

			// Transitions are counted through the event table that loadModel filled with all of
			// the model's transitions; 14 pass and 15 stop the run.
			if (diagram.getEventTable().size() >= MAX_DEMO_TRANSITIONS) {
				logger.warning("In the demo mode only up to " + MAX_DEMO_TRANSITIONS + " transitions are supported.");
				System.out.println("In the demo mode only up to " + MAX_DEMO_TRANSITIONS + " transitions are supported.");
				if (CodegenConfig.getInstance().getBackend() == CodegenConfig.GuiMode.GUI_EDITOR) {
					throw new CodeGenException("In the demo mode only up to " + MAX_DEMO_TRANSITIONS + " transitions are supported.");
				}
				System.exit(2000);
			}

		}

		// the command-line simulation generates no code
		if (CodegenConfig.getInstance().getBackend() == CodegenConfig.GuiMode.CMD_LINE_INTERACTIVE) {
			return;
		}

		// The spreadsheet export is written in addition to the language output chosen below, with
		// the state-by-state table layout.
		if (CodegenConfig.getInstance().isXlsOutput()) {
			System.out.println("Creating state table in xls format");

			StateTableExporter exporter = new StateTableExporter();
			exporter.setFormat(StateTableExporter.ExportFormat.EXCEL).export(output, null, this.diagram,
					StateTableExporter.TableType.StateState);
		}

		// list the states (-Lstates)
		if (CodegenConfig.getInstance().isListStates()) {
			// Prints the state tree that the reader built, before any code is written.
			model.getStates().printStateTree();
		}

		// list the events (-Levents)
		if (CodegenConfig.getInstance().isListEvents()) {
			// The event listing needs the reader's transitions as well as its states.
			model.getStates().printEvents(model.getTransitions());
		}

		// use the name of the statemachine, if available.
		String name = model.getMachineName();
		// Falls back to the configured unknown-state-handler value when the model has no machine
		// name.
		if (name == null) {
			name = CodegenConfig.getInstance().getUnknownStateHandler();
		}

		// Stored before any emitter is built, so every back end below reads the same machine name
		// from the configuration.
		CodegenConfig.getInstance().setBaseClassMachine(name);

		// Exactly one branch runs per call; each writes to the output base path plus its own
		// extension, e.g. "gen/motor" with the JAVA target gives "gen/motor.java". The single-file
		// branches reuse the writer field and close it after writing.
		if (CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.JAVA) {
			File outFile = new File(output + ".java");
			writer = new FileWriter(outFile);

			statediagram.emit.java.JavaGenerator java = new statediagram.emit.java.JavaGenerator(diagram, dirName);
			java.write(dirName, writer, modelName, diagram);
			writer.close();
		} else if (CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.PlantUML) {

			File outFile = new File(output + ".puml");
			writer = new FileWriter(outFile);

			statediagram.plantuml.PlantUmlWriter uml = new statediagram.plantuml.PlantUmlWriter(
					diagram, dirName);
			uml.generate(writer, modelName);
			writer.close();
		} else if (CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.CSHARP) {

			File outFile = new File(output + ".cs");
			writer = new FileWriter(outFile);

			statediagram.emit.csharp.CSharpGenerator cs = new statediagram.emit.csharp.CSharpGenerator(diagram, dirName);
			cs.write(dirName, writer, modelName, diagram);
			writer.close();
		} else if (CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.PYTHON) {

			File outFile = new File(output + ".py");
			writer = new FileWriter(outFile);

			statediagram.python.PythonMachineWriter python = new statediagram.python.PythonMachineWriter(diagram, dirName);
			python.generate(dirName, writer, modelName, diagram);
			writer.close();

		} else if (CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.CX) {

			// The CX target writes four files: "gen/motor.c", "gen/motor_ext.h", "gen/motor.h" and
			// "gen/motor_dbg.h".
			File outFile = new File(output + ".c");
			FileWriter writerC = new FileWriter(outFile);

			// write streams for the generated files
			statediagram.codegen.output.MachineGenerator c = new statediagram.codegen.output.MachineGenerator(diagram, dirName);
			String nameEvH = output + "_ext";
			File fileEvH = new File(nameEvH + ".h");
			FileWriter writerEvH = new FileWriter(fileEvH);

			// h-file
			File fileH = new File(output + ".h");
			FileWriter writerH = new FileWriter(fileH);

			// debug
			File fileDbg = new File(output + "_dbg.h");
			FileWriter writerDbg = new FileWriter(fileDbg);

			// public events list
			FileWriter writerEV = null;
			// The public-events list file exists only when the machine has public events;
			// otherwise generateAll receives null for that writer, and the close below is skipped
			// under the same test.
			if (diagram.hasPublicEvents()) {
				File fileEV = new File(output + "_pub.lst");
				writerEV = new FileWriter(fileEV);
			}

			// One call fills all the open writers; they are closed only after it returns, so the
			// emitter must not close them itself.
			c.generateAll(dirName, writerC, writerDbg, writerEvH, writerH, writerEV, modelName, diagram);
			writerC.close();
			writerDbg.close();
			writerH.close();
			writerEvH.close();
			if (diagram.hasPublicEvents())
				writerEV.close();

			// validation code
			if (CodegenConfig.getInstance().isValidationCall()) {

				// write streams for the generated files
				File fileValidateC = new File(output + "_validate.c");
				FileWriter writerValidateC = new FileWriter(fileValidateC);

				// h-file
				File fileValidateH = new File(output + "_validate.h");
				FileWriter writerValidateH = new FileWriter(fileValidateH);

				// The validation pair "_validate.c" and "_validate.h" is written by the same
				// emitter object that produced the main files.
				c.generateHeaderPair(dirName, writerValidateC, writerValidateH, modelName, diagram);
				writerValidateH.close();
				writerValidateC.close();
			}

			// trace export
			if (CodegenConfig.getInstance().isTraceEnabled()) {

				// write streams for the generated files
				File fileTrace = new File(output + "_trace.h");
				FileWriter writerTraceH = new FileWriter(fileTrace);
				File traceFile = new File(output + "_trace.c");
				FileWriter writerTraceC = new FileWriter(traceFile);

				File traceJavaFile = new File(output + "_trace.java");
				FileWriter writerTraceJava = new FileWriter(traceJavaFile);

				// generateTrace runs twice with the same base name "motor_trace": the true flag
				// targets the Java trace file and the false flag targets the C header; the C
				// source comes from a separate call.
				c.generateTrace(dirName, dirName + "_trace", writerTraceJava, modelName, true, diagram);
				c.generateTrace(dirName, dirName + "_trace", writerTraceH, modelName, false, diagram);
				c.generateTraceSource(dirName, dirName + "_trace", writerTraceC, modelName, diagram);
				writerTraceJava.close();
				writerTraceH.close();
				writerTraceC.close();
			}

		} else if (CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.SWIFT) {

			File outFile = new File(output + ".swift");
			writer = new FileWriter(outFile);

			statediagram.emit.swift.SwiftGenerator swift = new statediagram.emit.swift.SwiftGenerator(diagram, dirName);
			swift.write(dirName, writer, modelName, diagram);
			writer.close();

		} else if (CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.GOLang) {

			File outFile = new File(output + ".go");
			writer = new FileWriter(outFile);

			statediagram.golang.GoGenerator golang = new statediagram.golang.GoGenerator(diagram, dirName);
			golang.generate(dirName, writer, modelName, diagram);
			writer.close();
		} else if (CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.LUA) {

			File outFile = new File(output + ".lua");
			writer = new FileWriter(outFile);

			statediagram.emit.lua.LuaGenerator lua = new statediagram.emit.lua.LuaGenerator(diagram, dirName);
			lua.write(dirName, writer, modelName, diagram);
			writer.close();
		} else if (CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.JS ||
			   CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.MJS)
		{
			File outFile = null;
                        // MJS and JS share one emitter and differ only in the file extension.
                        if (CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.MJS) {
                                outFile = new File(output + ".mjs");
                        } else {
                                outFile = new File(output + ".js");
                        }
			writer = new FileWriter(outFile);

			statediagram.javascript.JsStatemachineGenerator js = new statediagram.javascript.JsStatemachineGenerator(diagram, dirName);
			// This emitter builds the whole module in memory; getOutput returns it and the text is
			// written in one call.
			js.generateModule(dirName, modelName);
			String generatedContent = js.getOutput();
			writer.write(generatedContent);
			writer.close();

		} else if (CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.RUST) {

			File outFile = new File(output + ".rs");
			writer = new FileWriter(outFile);

			// The Rust module name is derived from the base name, and that derived name is used
			// both to build and to run the generator.
			String moduleName = statediagram.rust.RustGenerator.deriveModuleName(dirName);
			statediagram.rust.RustGenerator rust = new statediagram.rust.RustGenerator(diagram, moduleName);
			rust.generate(moduleName, writer, modelName, diagram);
			writer.close();
		} else if (CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.CPPX) {

			// write stream for the generated file
			File outFile = new File(output + ".cpp");
			writer = new FileWriter(outFile);

			// One C++ generator object writes the source, the header and the external-events
			// header in turn, reusing the writer field and closing it after each file.
			CppCodeGenerator cpp = new CppCodeGenerator(diagram, dirName);
			cpp.writeSource(dirName, writer, modelName, diagram);
			writer.close();

			// h-file
			outFile = new File(output + ".h");
			writer = new FileWriter(outFile);

			cpp.writeHeader(dirName, writer, modelName, diagram);
			writer.close();

			// external events file
			outFile = new File(output + "_ext.h");
			writer = new FileWriter(outFile);

			cpp.writeEventsHeader(dirName, writer, modelName, diagram);
			writer.close();

			// create factory method
			statediagram.cpp.FactoryGenerator factory = new statediagram.cpp.FactoryGenerator(diagram, dirName);
			// The factory and state-class generators receive the output base path rather than an
			// open writer.
			factory.generateFactory(output, dirName, modelName, diagram);

			// create state object classes
			statediagram.cpp.StateClassGenerator states = new statediagram.cpp.StateClassGenerator(diagram, dirName);
			states.generate(output, dirName, modelName, diagram);

			// trace export
			if (CodegenConfig.getInstance().isTraceEnabled()) {

				// write streams for the generated files
				File fileTrace = new File(output + "_trace.h");
				FileWriter writerTraceH = new FileWriter(fileTrace);

				File traceJavaFile = new File(output + "_trace.java");
				FileWriter writerTraceJava = new FileWriter(traceJavaFile);

				cpp.generateTrace(dirName, dirName + "_trace", writerTraceJava, modelName, true, diagram);
				cpp.generateTrace(dirName, dirName + "_trace", writerTraceH, modelName, false, diagram);

				// a .cpp file, in case we have no std library
				if (!CodegenConfig.getInstance().isUseStdLibrary()) {
					File traceFile = new File(output + "_trace.cpp");
					FileWriter writerTraceFile = new FileWriter(traceFile);

					cpp.generateTraceSource(dirName, dirName + "_trace", writerTraceFile, modelName, diagram);
					writerTraceFile.close();
				}
				writerTraceJava.close();
				writerTraceH.close();
			}
		} else if (CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.SCXML) {

			// Only IOException is caught here; it is printed and passed on to the caller.
			try {
				File outFile = null;
				OutputStreamWriter outW = null;

				statediagram.serializer.xml.ModelSerializer serializer = null;

				// Configure
				serializer = new statediagram.serializer.xml.ModelSerializer();
				// The serializer is initialized before serialize is called on the model's states,
				// header code, actions and comments.
				serializer.initialize();

				// create file writer
				outW = new OutputStreamWriter(new FileOutputStream(output + ".xml"), CodegenConfig.getInstance().encoding);

				// serialize model
				Document doc = serializer.serialize(diagram, diagram.getHeaderCode(), diagram.getActions(), diagram.getComments());

				// write XML to file

				XMLOutputter outLogger = new XMLOutputter();

				Format f = Format.getPrettyFormat();
				// The pretty format's declared encoding is set to the same encoding as the file
				// writer, so the XML declaration matches the bytes written.
				f.setEncoding(CodegenConfig.getInstance().encoding);

				outLogger.setFormat(f);

				outLogger.output(doc, outW);

				// close streams, as no exceptions were thrown.
				outW.close();

			} catch (IOException ex) {
				ex.printStackTrace();
				// Rethrown after printing, so the caller still sees the write failure.
				throw ex;
			}

		} else {
			// Code 2001 marks an unknown target language; the coverage analysis below is then
			// never reached.
			throw new CodeGenException("Unknown code generator selected.", 2001);
		}

		// validate state machine
		if (CodegenConfig.getInstance().isCoverageEnabled()) {

			// Coverage analysis runs only after the output files were written; the traversal order
			// picks the analyzer, and only the depth-first and breadth-first analyzers receive the
			// output path and print a report.
			if (CodegenConfig.getInstance().getTraversalOrder() == CodegenConfig.TraversalOrder.DepthFirst) {
				statediagram.analysis.depth.ReachabilityAnalyzer rc = new statediagram.analysis.depth.ReachabilityAnalyzer(this.diagram, false);
				rc.analyze(output);
				rc.printReport();
			} else if (CodegenConfig.getInstance().getTraversalOrder() == CodegenConfig.TraversalOrder.BreadthFirst) {
				statediagram.analysis.breadth.BreadthFirstAnalyzer analyzer = new statediagram.analysis.breadth.BreadthFirstAnalyzer(diagram);
				analyzer.analyze(output);
				analyzer.printReport();
			} else {
				// Any other traversal order uses the default analyzer, which gets only the machine
				// and no output path.
				statediagram.analysis.simple.DefaultAnalyzer analyzer = new statediagram.analysis.simple.DefaultAnalyzer();
				analyzer.analyze(this.diagram);
			}
		}
	}

	/**
	 * Tells how to install the astah* jar files, which the astah* readers need on the class path.
	 */
	private static void astahJarsNotFound() {
		// Prints install hints together with the current class path and the extension folders; it
		// does not exit, so each caller ends the process itself.
		System.out.println("");
		System.out.println("The astah* jar files were not found. Please check if jar files were installed correctly.");
		System.out.println("");
		System.out.println("- Either copy the astah* jar files to the ext folder in your Java installation directory");
		System.out.println("- Or point the java interpreter to the directoy where the jar files were located ");
		System.out.println("  Example if the jar files are in the present directory:");
		System.out.println("  java -Djava.ext.dirs=. -jar codegen.jar  ... ");
		System.out.println("");

		System.out.println("Class path " + System.getProperty("java.class.path"));
		System.out.println("Ext Folders " + System.getProperty("java.ext.dirs"));

		System.out.println("Read the manual (section about using astah*) for more info.");
	}

	/**
	 * Picks an activity reader by drawing tool, loads the file, then prepares and emits each
	 * activity in turn; only four tools are accepted and any other throws CodeGenException before
	 * anything is read.
	 */
	private void generateActivityDiagram(String filename, String output, String dirName, String modelName)
			throws Exception, CodeGenException {
		// read activities from the model
		ActivityReader editor = null;
		if (CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.EA) == 0) {
			editor = new EaActivityReader();
		} else if (CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.UMODEL) == 0) {
			editor = new UmodelActivityReader();
		} else if (CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.ASTAH) == 0) {
			editor = new AstahActivityReader();
		} else if (CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.Modelio) == 0) {
			editor = new ModelioActivityReader();
		} else {
			throw new CodeGenException(
					"This tool does not support code generation from activity diagrams yet. Send a feature request if you have a strong need!");
		}
		// load must run before getActivities, because the loop below reads the activities that
		// load collected.
		editor.load(filename);

		// reset all options
		options.reset();

		// Each activity goes through initialize, prepare and finish in that order before any code
		// is generated for it.
		for (Activity activity : editor.getActivities()) {

			activity.initialize();
			// prepare the activity diagram
			ActivityPreparer preparer = new ActivityPreparer();
			preparer.prepare(activity);

			activity.finish();

			// Only the CX target writes files; for any other target the message below is printed
			// once per activity and nothing is written.
			if (CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.CX) {
				// build the file name
				String fnameSourceNoExt = output + "_" + activity.getMachine().getName()
						+ CodegenConfig.getInstance().getActivityFileNamePostfix();
				// With output "gen/m", machine "Pump" and postfix "_act", the source is
				// "gen/m_Pump_act.c", the header is "gen/m_Pump_act.h", and this variable holds
				// "Pump_act".
				String fnameHeaderNoExt = activity.getMachine().getName()
						+ CodegenConfig.getInstance().getActivityFileNamePostfix();

				File fileSource = new File(fnameSourceNoExt + ".c");
				File fileHeader = new File(output + "_" + fnameHeaderNoExt + ".h");
				FileWriter writerSource = new FileWriter(fileSource);

				FileWriter writerHeader = new FileWriter(fileHeader);

				CxActivityGenerator activityGenerator = new CxActivityGenerator();
				activityGenerator.generateSource(dirName, writerSource, modelName, activity);
				// The header generator receives the name without a path or extension, while the
				// source generator receives the base name of the output.
				activityGenerator.generateHeader(fnameHeaderNoExt, writerHeader, modelName, activity);

				writerSource.close();
				writerHeader.close();

			} else {
				System.err.println("Sorry only CX lanuguage backend is supported so far for activity diagrams!");
			}
		}
	}

	/**
	 * load the model, modify the model, extract necessary information about the
	 * model.
	 * 
	 * @param filename
	 *            the filename
	 */
	public ModelReader loadModel(String filename) throws Exception {
		// Astah and PlantUML models are not read as XML documents
		if (!(CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.ASTAH) == 0)
				&& !(CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.PlantUML) == 0))
		{
			SAXBuilder builder = null;
			InputSource xmlSource = null;
			try {
				builder = new SAXBuilder();
				// External general and parameter entities are disabled, so the parser does not
				// fetch entity content from outside the model file.
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				if (CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.SCXML) == 0) {
					// The SCXML input is wrapped in an InputSource so that the configured encoding
					// is reported to the parser; other tools let the parser detect the encoding.
					xmlSource = new InputSource(filename);
					// report encoding to parser
					xmlSource.setEncoding(CodegenConfig.getInstance().encoding);

					document = builder.build(xmlSource);
				} else {
					document = builder.build(filename);
				}

				// get root node
				rootElement = document.getRootElement();
			} catch (Exception ex) {
				// Any parse or file error is replaced by this single message, and the original
				// exception is not kept as its cause.
				throw new Exception("Exception: The statediagram.model file could not be found or is not well formed.");
			} finally {
				builder = null;
				xmlSource = null;
			}
		}

		// create a model reader for the drawing tool
		if (CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.CADIFRA) == 0) {
			// One reader is chosen by drawing tool; every XML-based reader parses from
			// rootElement, which the step above has just set.
			this.model = new statediagram.parser.CadifraModelReader();
			this.model.parseElement(rootElement);
		} else if (CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.EA) == 0) {
			this.model = new EaModelReader();
			this.model.parseElement(rootElement);
		} else if (CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.MAGIC_DRAW) == 0) {
			this.model = new statediagram.parser.MagicDrawModelReader();
			this.model.parseElement(rootElement);
		} else if (CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.UMODEL) == 0) {
			this.model = new UmodelModelReader();
			this.model.parseElement(rootElement);
		} else if (CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.ARGOUML) == 0) {
			this.model = new ArgoUmlModelReader();
			this.model.parseElement(rootElement);
		} else if (CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.SCXML) == 0) {
			this.model = new XmlModelReader();
			this.model.parseElement(rootElement);
			// For SCXML the states are handed to the machine here as well as in the common copy
			// step below.
			this.diagram.setStates(this.model.getStates());

		} else if (CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.VP) == 0) {
			this.model = new statediagram.parser.VisualParadigmModelReader();
			this.model.parseElement(rootElement);
		} else if (CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.Modelio) == 0
				|| CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.Papyrus) == 0) {
			this.model = new statediagram.parser.ModelioModelReader();
			this.model.parseElement(rootElement);
		} else if (CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.MM) == 0) {
			this.model = new statediagram.parser.MmModelReader();
			this.model.parseElement(rootElement);
		} else if (CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.StarUML) == 0) {
			this.model = new statediagram.parser.StarUmlModelReader();

			((statediagram.parser.StarUmlModelReader) this.model)
					.setKeywords(util.KeywordScanner.parse(CodegenConfig.getInstance().getAdditionalMachineImplementationInclude()));

			// The keywords must be set before parseElement so the reader can use them while
			// parsing.
			this.model.parseElement(rootElement);
		} else if (CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.ASTAH) == 0) {
			// use AstahAPI (not an Xml...)
			try {
				this.model = new statediagram.parser.AstahModelReader();
				// pass the model file name to the API

				model.parseFile(filename);
			} catch (CodeGenException e) {
				// the API is there: the model is at fault
				throw e;
			} catch (Throwable ee) {
				// Any throwable other than CodeGenException is treated as missing reader jars:
				// install hints are printed and the process exits with code 1.
				astahJarsNotFound();
				System.exit(1);
			}
		} else if (CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.PlantUML) == 0) {
			this.model = new PlantUmlParser();
			// This format is read directly from the file by name, without the XML step above.
			this.model.parseFile(filename);
		} else if (CodegenConfig.getInstance().getTool().compareTo(CodegenConfig.DrawingTool.DrawIO) == 0) {
			this.model = new statediagram.drawio.DrawioStateParser();
			this.model.parseElement(rootElement);
		}

		// Copies everything the reader produced into the shared machine; transitions are added to
		// the existing event table and variables to the existing list rather than replacing them.
		diagram.setStates(this.model.getStates());
		diagram.getEventTable().addAllTransitions(this.model.getTransitions());
		diagram.setActions(this.model.getActions());
		diagram.setEvents(this.model.getEvents());
		diagram.setHeaderCode(this.model.getHeader());
		diagram.setComments(this.model.getComments());
		diagram.setIncludes(this.model.getIncludes());
		diagram.getVariables().addAll(this.model.getVariables());

		// The reader's includes go to the configuration as well as to the machine.
		CodegenConfig.getInstance().setAdditionalIncludesStates(model.getIncludes());
		ModelLayout layout = new ModelLayout();
		// The layout pass runs after the copy, so it sees the machine's complete states and
		// transitions.
		layout.processRegion(diagram, model);

		/*
		 * Scan for activity prefixes of types A, B and C
		 */
		List<statediagram.model.State> allStates = diagram.getStates(true);

		// Three configured prefixes mark entry, exit and transition actions that belong to
		// activity types A, B or C.
		String keyIndA = CodegenConfig.getInstance().getIndicationActivitiesTypeA();
		String keyIndB = CodegenConfig.getInstance().getIndicationActivitiesTypeB();
		String keyIndC = CodegenConfig.getInstance().getIndicationActivitiesTypeC();

		// Matches are recorded in the machine's activity map, which the methods below fill in
		// place.
		Map<String, String> stateMap = diagram.getActivityMap();
		for (statediagram.model.State state : allStates) {
			String action;

			// The prefixes are tested in the order A, B, C and the first match wins, so an action
			// starting with both A's and B's prefix counts as type A.
			if (state.hasEntryAction()) {
				action = state.getEntryAction();

				// Check type A
				if (action.startsWith(keyIndA)) {
					registerEntryPrefix(stateMap, keyIndA, state, action, "A");

				} else if (action.startsWith(keyIndB)) {
					registerEntryPrefix(stateMap, keyIndB, state, action, "B");

				} else if (action.startsWith(keyIndC)) {
					registerEntryPrefix(stateMap, keyIndC, state, action, "C");

				} // nothing if no prefix.
			}
			// Check exit action
			if (state.hasExitAction()) {
				// Exit actions are checked on their own, so one state can register up to three
				// activities: one each from its entry, exit and transition action.
				action = state.getExitAction();

				// Check type A
				if (action.startsWith(keyIndA)) {
					registerExitPrefix(stateMap, keyIndA, state, action, "A");

				} else if (action.startsWith(keyIndB)) {

					registerExitPrefix(stateMap, keyIndB, state, action, "B");

				} else if (action.startsWith(keyIndC)) {

					registerExitPrefix(stateMap, keyIndC, state, action, "C");

				} // nothing if no prefix.
			}

			// Check transition action
			if (state.hasTransitionAction()) {
				// Transition actions follow the same A, B, C order as the other two kinds.
				action = state.getTransitionAction();

				if (action.startsWith(keyIndA)) {
					registerTransitionPrefix(stateMap, keyIndA, state, action, "A");

				} else if (action.startsWith(keyIndB)) {
					registerTransitionPrefix(stateMap, keyIndB, state, action, "B");

				} else if (action.startsWith(keyIndC)) {
					registerTransitionPrefix(stateMap, keyIndC, state, action, "C");

				} // nothing if no prefix.
			}
		}
		// Returns the same reader that is also stored in the model field.
		return this.model;
	}

	/**
	 * Clears the entry action, keeps the text after the prefix as the state's action name, and
	 * maps that text minus its last character to the type. Example: prefix "act_" and action
	 * "act_run;" give action name "run;" and map key "run".
	 */
	public void registerEntryPrefix(Map<String, String> stateMap, String prefix,
			statediagram.model.State state, String action, String type) {
		state.setEntryAction("");
		action = action.substring(prefix.length());
		state.setActionName(action);

		// Only the last character is removed for the map key; the action name stored on the state
		// keeps it.
		action = action.substring(0, action.length() - 1);
		try {
			// Under the Map contract a key that is already present gets its type replaced by this
			// one.
			stateMap.put(action, type);
		} catch (Exception ex) {
			System.out.println("key availabel");
		}
	}

	/**
	 * Works as registerEntryPrefix but clears the exit action instead; the action name it sets is
	 * the same state field the entry case uses.
	 */
	public void registerExitPrefix(Map<String, String> stateMap, String prefix,
			statediagram.model.State state, String action, String type) {
		state.setExitAction("");
		action = action.substring(prefix.length());
		state.setActionName(action);

		// As in the entry case, the map key drops the final character, e.g. "stop;" becomes
		// "stop".
		action = action.substring(0, action.length() - 1);

		try {
			stateMap.put(action, type);
		} catch (Exception ex) {
			System.out.println("key availabel");
		}
	}

	/**
	 * Works as the entry and exit variants, but clears the transition action and stores the text
	 * after the prefix as the transition action name.
	 */
	public void registerTransitionPrefix(Map<String, String> stateMap, String prefix,
			statediagram.model.State state, String action, String type) {

		state.clearTransitionAction();
		action = action.substring(prefix.length());
		state.setTransitionActionName(action);

		// The key is the text after the prefix minus its final character, matching the other two
		// variants so that all three kinds share one key format in the activity map.
		action = action.substring(0, action.length() - 1);

		try {
			stateMap.put(action, type);
		} catch (Exception ex) {
			System.out.println("key availabel");
		}

	}

}
