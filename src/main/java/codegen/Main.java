/*
 * Entry point that turns command-line arguments into settings on the shared CodegenConfig
 * singleton, then either generates code in batch or opens a Swing editor or simulator window.
 * parseArguments reads the leading dash options in order and writes each one into the config. It
 * then takes the next argument as the model file and derives an output base name when none was
 * given. main runs the parse, creates the CodeGenerator kept in a static field, and either passes
 * the file names to it or schedules launchTool on the event thread, which needs that field to be
 * set first.
 */
package codegen;

import java.awt.EventQueue;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import codegen.CodegenConfig.CodeStyle;
import codegen.CodegenConfig.DrawingTool;
import codegen.CodegenConfig.GuiMode;
import codegen.CodegenConfig.TargetLanguage;
import codegen.CodegenConfig.TraversalOrder;
import statediagram.model.StateMachine2;
import statediagram.ui.Simulator;
import statediagram.ui.Simulator.WindowMode;

/**
 * Holds no instance state; every member is static and is shared between the parse step, main and
 * the GUI launch.
 */
public class Main {

	/**
	 * Built when the class is initialised, so CodegenConfig.getInstance() runs before main and
	 * before Log.initialize; this text is thrown as the exception message when the argument count
	 * does not fit batch mode.
	 */
	private static final String usageText = "sinelaboreRT codegen " + CodegenConfig.getInstance().getVersion() + "\n"
			+ "Usage: java -cp \"PATH-TO-JAR/*\" codegen.Main [-xls] [-gencfg] [-doxygen] [-Trace] [-verbose] [-U configfile] "
			+ "[-t route:to:class] "
			+ "[-Lstates] [-Levents] "
			+ "[-l cppx|cx|SSC|java|swift|csharp|lua|python|rust|go|mjs|js|plantuml] "
			+ "[-A] "
			+ "[-s|-S|-E] "
			+ "[-c|-c1] "
			+ "[-p EA|MD|CADIFRA|UMODEL|ARGOUML|SSC|ASTAH|VP|Modelio|MM|PlantUML|DrawIO] " + "[-o outfilename] " + "modelfile\n";

	/**
	 * Stays null until -o sets it or the parse derives it from the input name; GUI modes can leave
	 * it null and pass it on as is.
	 */
	public static String outputFileName = null;
	/**
	 * Null when no argument follows the options, for example when the program starts with no
	 * arguments in editor mode.
	 */
	public static String inputFileName = null;
	/**
	 * Assigned in main before launchTool is scheduled, because launchTool reads options, the model
	 * and the diagram through this field.
	 */
	static CodeGenerator generator = null;

	/**
	 * Returns true only for -i, which tells main to exit with status 0 right after the version is
	 * printed. Bad input is reported either by throwing an Exception whose message main prints, or
	 * by a direct System.exit(1).
	 */
	private static boolean parseArguments(String[] args) throws Exception {
		int i = 0;
		boolean verbose = false;
		boolean gencfg = false;
		boolean configGiven = false;
		String lang = null;

		// The logger must be set up before the version line below is logged through it.
		Log.initialize();
		Log.logger.log(Level.INFO, "Sinelabore Version: " + CodegenConfig.getInstance().getVersion());
		CodegenConfig cfg = CodegenConfig.getInstance();
		// Set sane defaults
		cfg.setTargetLanguage(CodegenConfig.TargetLanguage.CX);
		// Every argument is joined with a trailing space, so ["-l", "java", "m.xml"] becomes "-l
		// java m.xml " before it is stored in the config.
		String argsString = "";
		for (String arg : args) {
			argsString += arg+" ";
		}
		cfg.setAdditionalLocalMachineVars( argsString );
		// With no arguments the option loop below never runs, so these editor defaults are kept
		// and the later input-file lookup falls into its catch branch.
		if (args.length == 0) {
			// Start as editor
			cfg.setBackend(GuiMode.GUI_EDITOR);
			cfg.setTargetLanguage(CodegenConfig.TargetLanguage.CX);
			cfg.setTool(DrawingTool.SCXML);
		}

		// A single argument that is not an option starts the editor
		if (args.length == 1 && args[0].charAt(0) != '-') {
			// A lone non-option argument is treated as the model file to open in the editor; i
			// stays 0, so that argument still becomes inputFileName further down.
			System.out.println("Statechart in editor mode.");
			cfg.setBackend(GuiMode.GUI_EDITOR);
			cfg.setTargetLanguage(CodegenConfig.TargetLanguage.CX);
			cfg.setTool(DrawingTool.SCXML);
		} else { // Standard behaviour uses CMD line arguments

			// Options are read only while they start with "-"; the first plain argument ends the
			// loop and i then points at it. Options that take a value advance i a second time to
			// skip past the value.
			while (i < args.length && args[i].startsWith("-")) {
				String arg = args[i++]; // get the next argument

				if (arg.equalsIgnoreCase("-gencfg")) { // print configuration file content to the console
					gencfg = true;
				} else if (arg.equalsIgnoreCase("-verbose") || arg.equalsIgnoreCase("-v")) {
					System.out.println("Verbose mode on");
					verbose = true;
					cfg.setVerbose(true);
				} else if (arg.equalsIgnoreCase("-port")) {
					try {
						// Consumes the next argument as the port; a value that is not a number
						// ends the process with status 1.
						cfg.setUdpPort(Integer.parseInt(args[i++]));
						System.out.println("UDP port beeing used is " + cfg.getUdpPort());
					} catch (NumberFormatException e) {
						System.err.println("Specify correct UDP port value");
						System.exit(1);
					}
				} else if (arg.equalsIgnoreCase("-doxygen")) {
					System.out.println("Create inline doxygen of state machine function");
					cfg.setOutputEnabled(true);
				} else if (arg.equalsIgnoreCase("-debug") || arg.equalsIgnoreCase("-d")) {
					System.out.println("Debug messages on");
					cfg.setDebug(true);
				} else if (arg.equalsIgnoreCase("-Trace")) {
					System.out.println("Generate trace code");
					cfg.setTrace(true);
				} else if (arg.equalsIgnoreCase("-xls")) {
					System.out.println("Generate state table in xls format");
					cfg.setXlsOutput(true);
				} else if (arg.compareTo("-SIN") == 0 || arg.compareTo("-sin") == 0) {
					String statemachineName = args[i++];
					System.out.println("Set simulation instance to " + statemachineName);
					cfg.setStateMachineNameOverride(statemachineName);
				} else if (arg.compareTo("-s") == 0) { // Enable command line simulation
					System.out.print("Command line simulation mode enabled");
					System.out.println("-->No code will be generated!");
					cfg.setBackend(GuiMode.CMD_LINE_INTERACTIVE);
				} else if (arg.compareTo("-S") == 0) {
					System.out.println("Start in graphical simulation mode.");
					System.out.println("-->No code will be generated!");
					cfg.setBackend(GuiMode.GUI_INTERACTIVE);
				} else if (arg.compareTo("-E") == 0) { // Enable editor window
					System.out.println("Statechart in editor mode.");
					cfg.setBackend(GuiMode.GUI_EDITOR);
				} else if (arg.contains("-a") || arg.contains("-A")) {
					// Matching is by substring, not equality, so any flag that contains -a or -A
					// and has not matched an earlier branch lands here; moving this branch changes
					// which flags reach it.
					CodegenConfig.getInstance().setDiagramType(CodegenConfig.DiagramType.ACTIVITYDIAGRAM);
				} else if (arg.equalsIgnoreCase("-i")) {
					System.out.println(cfg.getVersion());
					// Returns before the model file is checked and before any configuration is
					// loaded; arguments after -i are ignored.
					return true;
				} else if (arg.equalsIgnoreCase("-c")) {
					System.err.println("Note: coverage algorithms not always reach 100% coverage");
					// -c selects depth-first coverage traversal; -c1 below selects breadth-first.
					cfg.setTraversalOrder(TraversalOrder.DepthFirst);
					cfg.setCoverageEnabled(true);
				} else if (arg.equalsIgnoreCase("-c1")) {
					System.err.println("Note: coverage algorithms not always reach 100% coverage");
					cfg.setTraversalOrder(TraversalOrder.BreadthFirst);
					cfg.setCoverageEnabled(true);
				} else if (arg.contains("-cL") || arg.contains("-cl")) {
					try {
						// The depth is written straight after the three-character prefix, so
						// "-cL5" gives 5; if the rest is not a number, the depth setting is left
						// unchanged but loop detection is still switched on.
						cfg.setLoopDetectionDepth(Integer.parseInt(arg.substring(3)));
					} catch (NumberFormatException e) {
					}
					cfg.setTraversalOrder(TraversalOrder.LoopDetection);
					cfg.setCoverageEnabled(true);
				} else if (arg.equalsIgnoreCase("-t")) {
					if (i < args.length) {
						// Takes the next argument as the path to the class inside the model, for
						// example "Model:Class".
						cfg.setModelClassPath(args[i++]);
					} else {
						throw new Exception(
								"-t requires the path to the class in the xmi file. E.g. \"Model:Class Model:test\"");
					}
				} else if (arg.equals("-U")) {
					if (i < args.length) {
						configGiven = true;
						cfg.setConfigFileName(args[i++]);
						// Loads the file at once, at this point in the option order; configGiven
						// then stops the default load at the end of the parse from running a
						// second time.
						cfg.loadConfiguration();
					} else {
						throw new Exception("-U requires a filename");
					}
				} else if (arg.equals("-L")) {
					if (i < args.length) {
						cfg.setDotOutputPath(args[i++]);
					} else {
						throw new Exception("-L requires a filename");
					}
				} else if (arg.equals("-l")) {
					if (i < args.length) {
						// The raw value is kept in lang so that -gencfg can choose its sections
						// from the same spelling after the loop; the language name is matched
						// case-insensitively.
						lang = args[i++];
						if (lang.equalsIgnoreCase("C")) {
							cfg.setTargetLanguage(TargetLanguage.C);
                            System.out.println(">>>>> This backend is not maintained anymore. Please switch to CX soon. <<<<");
						} else if (lang.equalsIgnoreCase("CX")) {
							cfg.setTargetLanguage(TargetLanguage.CX);
						} else if (lang.equalsIgnoreCase("CPP")) {
							cfg.setTargetLanguage(TargetLanguage.CPP);
                            System.out.println(">>>>> This backend is not maintained anymore. Please switch to CPPX soon. <<<<");
						} else if (lang.equalsIgnoreCase("CPPX")) {
							cfg.setTargetLanguage(TargetLanguage.CPPX);
						} else if (lang.equalsIgnoreCase("OBJC")) {
							System.out.println(">>>>> This backend is not supported in this version.  <<<<");
							System.exit(1);
						} else if (lang.equalsIgnoreCase("NESC")) {
							System.out.println(">>>>> This backend is not supported in this version.  <<<<");
							System.exit(1);
						} else if (lang.equalsIgnoreCase("SSC")) {
							// The value SSC chooses the SCXML target language.
							cfg.setTargetLanguage(TargetLanguage.SCXML);
						} else if (lang.equalsIgnoreCase("ADA")) {
							System.out.println(">>>>> This backend is not supported in this version.  <<<<");
							System.exit(1);
						} else if (lang.equalsIgnoreCase("JAVA")) {
							cfg.setTargetLanguage(TargetLanguage.JAVA);
							// From here on, each language also sets a matching code style; C, CX,
							// CPP and CPPX leave the style as it was.
							cfg.setCodeStyle(CodeStyle.CPP_LIKE);
						} else if (lang.equalsIgnoreCase("CSHARP")) {
							cfg.setTargetLanguage(TargetLanguage.CSHARP);
							System.out.println("ReturnEventProcessed set to \'yes\' by default. Don\'t overwrite by config file.");
							cfg.setCodeStyle(CodeStyle.CPP_LIKE);
						} else if (lang.equalsIgnoreCase("SWIFT")) {
							cfg.setTargetLanguage(TargetLanguage.SWIFT);
							cfg.setCodeStyle(CodeStyle.CPP_LIKE);
						} else if (lang.equalsIgnoreCase("PYTHON")) {
							cfg.setTargetLanguage(TargetLanguage.PYTHON);
							cfg.setCodeStyle(CodeStyle.CPP_LIKE);
						} else if (lang.equalsIgnoreCase("LUA")) {
							cfg.setTargetLanguage(TargetLanguage.LUA);
							cfg.setCodeStyle(CodeStyle.LUA_LIKE);
						} else if (lang.equalsIgnoreCase("RUST")) {
							cfg.setTargetLanguage(TargetLanguage.RUST);
							cfg.setCodeStyle(CodeStyle.C_LIKE);
						} else if (lang.equalsIgnoreCase("GO")) {
							cfg.setTargetLanguage(TargetLanguage.GOLang);
							cfg.setCodeStyle(CodeStyle.C_LIKE);
						} else if (lang.equalsIgnoreCase("JS")) {
							cfg.setTargetLanguage(TargetLanguage.JS);
							cfg.setCodeStyle(CodeStyle.CPP_LIKE);
						} else if (lang.equalsIgnoreCase("MJS")) {
							cfg.setTargetLanguage(TargetLanguage.MJS);
							cfg.setCodeStyle(CodeStyle.CPP_LIKE);
						} else if (lang.equalsIgnoreCase("PlantUML")) {
							cfg.setTargetLanguage(TargetLanguage.PlantUML);
							cfg.setCodeStyle(CodeStyle.CPP_LIKE);
						} else {
							throw new Exception(
									"-l requires a langage C, CPP, SSC, Java, Swift, Lua, Python, Rust, Go, JavaScript, PlantUML or CSHARP ...");
						}
					}
				} else if (arg.equalsIgnoreCase("-Levents")) {
					System.out.println("List events");
					cfg.setListEvents(true);
				} else if (arg.equalsIgnoreCase("-Lstates")) {
					System.out.println("List states");
					cfg.setListStates(true);
				} else if (arg.equals("-o")) {
					// The filename given with -o takes the place of the name derived from the
					// input file further down.
					if (i < args.length)
						outputFileName = args[i++];
					else
						throw new Exception("-o requires a filename");
				} else if (arg.equals("-p")) {
					if (i < args.length) {
						// The tool name is matched case-insensitively; SSC selects the SCXML tool,
						// as it does for -l.
						String parserType = args[i++];
						if (parserType.equalsIgnoreCase("EA")) {
							cfg.setTool(DrawingTool.EA);
						} else if (parserType.equalsIgnoreCase("CADIFRA")) {
							cfg.setTool(DrawingTool.CADIFRA);
						} else if (parserType.equalsIgnoreCase("MD")) {
							cfg.setTool(DrawingTool.MAGIC_DRAW);
						} else if (parserType.equalsIgnoreCase("UMODEL")) {
							cfg.setTool(DrawingTool.UMODEL);
						} else if (parserType.equalsIgnoreCase("ARGOUML")) {
							cfg.setTool(DrawingTool.ARGOUML);
						} else if (parserType.equalsIgnoreCase("SSC")) {
							cfg.setTool(DrawingTool.SCXML);
						} else if (parserType.equalsIgnoreCase("ASTAH")) {
							cfg.setTool(DrawingTool.ASTAH);
						} else if (parserType.equalsIgnoreCase("VP")) {
							cfg.setTool(DrawingTool.VP);
						} else if (parserType.equalsIgnoreCase("Modelio")) {
							cfg.setTool(DrawingTool.Modelio);
						} else if (parserType.equalsIgnoreCase("MM")) {
							cfg.setTool(DrawingTool.MM);
						} else if (parserType.equalsIgnoreCase("StarUML")) {
							cfg.setTool(DrawingTool.StarUML);
						} else if (parserType.equalsIgnoreCase("Papyrus")) {
							cfg.setTool(DrawingTool.Papyrus);
						} else if (parserType.equalsIgnoreCase("PlantUML")) {
							cfg.setTool(DrawingTool.PlantUML);
						} else if (parserType.equalsIgnoreCase("DrawIO")) {
							cfg.setTool(DrawingTool.DrawIO);
						} else {
							throw new Exception(
									"-p requires a statediagram.parser type (either EA, MD, UMODEL, SSC, ASTAH, VP, Modelio, MM, StarUML, Papyrus, DrawIO or CADIFRA)");
						}
					}
				} else {
					// Any dash argument not matched above aborts the parse, and main prints this
					// message.
					throw new Exception("Unsupported command line flag "+arg);
				}

			} // End commandline arguments
		} // End else for standard behaviour

		// Runs only after all options are read, so -l may come before or after -gencfg. Common
		// sections print first, then sections chosen by the -l spelling; languages with no branch
		// below, such as LUA, RUST or PlantUML, get only the common ones. The process then exits,
		// so no model file is needed.
		if (gencfg) {
			if(lang == null)
			{
				System.out.println("You must specify the target language to generate a config file!\n");
				System.exit(1);
			}
			System.out.println("# Output configuration options for the given language. Pipe them into a file for further use!");
			System.out.println(cfg.buildEventConfigText());
			System.out.println(cfg.buildDotConfigText());
			System.out.println(cfg.buildDefaultHeaderConfigText());
			
			if (lang.equalsIgnoreCase("C")) {
				System.out.println(cfg.buildStateMachineConfigText());
			} else if (lang.equalsIgnoreCase("CX")) {
				System.out.println(cfg.buildStateMachineConfigText());
			} else if (lang.equalsIgnoreCase("CPP") || lang.equalsIgnoreCase("CPPX")) {
				System.out.println(cfg.buildNamespaceConfigText());
				System.out.println(cfg.buildStateClassConfigText());
			} else if (lang.equalsIgnoreCase("OBJC")) {
				System.out.println(cfg.buildNamespaceConfigText());
				System.out.println(cfg.buildEmptyConfigText());
			} else if (lang.equalsIgnoreCase("ADA")) {
				System.out.println(cfg.buildEmptyConfigText());
			} else if (lang.equalsIgnoreCase("JAVA")) {
				System.out.println(cfg.buildNamespaceConfigText());
				System.out.println(cfg.buildJavaEnumConfigText());
			} else if (lang.equalsIgnoreCase("CSHARP")) {
				System.out.println(cfg.buildNamespaceConfigText());
				System.out.println(cfg.buildSeparateStateConfigText());
			} else if (lang.equalsIgnoreCase("SWIFT")) {
				System.out.println(cfg.buildSwiftConfigText());
			} else if (lang.equalsIgnoreCase("PYTHON")) {
				System.out.println(cfg.buildPythonConfigText());
			} else if (lang.equalsIgnoreCase("GO")) {
				System.out.println(cfg.buildValidationConfigText());
			} else if (lang.equalsIgnoreCase("JS")) {
				System.out.println(cfg.getEmptyCharArray());
			} else if (lang.equalsIgnoreCase("MJS")) {
				System.out.println(cfg.getEmptyCharArray());
			}

			
			System.exit(0);

		}

		// In batch mode exactly one argument must be left after the options. For "-p EA -t M:C
		// model.xmi" the loop stops at i = 4, which is length - 1, so the check passes.
		if (i != args.length - 1 && cfg.getBackend() == GuiMode.NONE)
			throw new Exception(usageText);

		try {
			// When no argument is left, the array access throws, the catch prints the note, and
			// inputFileName stays null; GUI modes carry on with that null.
			inputFileName = args[i++];
			if (inputFileName == null && cfg.getBackend() == GuiMode.NONE) {
				if (cfg.getBackend() != GuiMode.NONE) {
					throw new Exception(usageText);
				}
			}
		} catch (Exception e) {
			System.out.println("No input file given.");
		}

		// Only batch generation and command-line simulation need a base name; the GUI modes pass
		// outputFileName on unchanged.
		if (outputFileName == null && (cfg.getBackend() == GuiMode.NONE || cfg.getBackend() == GuiMode.CMD_LINE_INTERACTIVE)) {
			// The name is cut at the first dot of the file name; the folders before it stay whole.
			// "model.xml" gives "model", "a.b.xml" gives "a" and "../m/model.xml" gives "../m/model".
			// A file name that starts with a dot or has no dot is kept whole.
			int nameStart = Math.max(inputFileName.lastIndexOf('/'), inputFileName.lastIndexOf(java.io.File.separatorChar)) + 1;
			int dotIndex = inputFileName.indexOf('.', nameStart);
			// This covers both no dot at all (indexOf gives -1) and a dot as the first character
			// of the name.
			if (dotIndex <= nameStart)
				dotIndex = inputFileName.length();
			outputFileName = inputFileName.substring(0, dotIndex);
			System.out.println("No output file name specified. Using " + outputFileName + " + language specific postfix.");
		}

		// These eight tools require the class path set with -t; any other tool may run without it.
		if ((cfg.getTool().compareTo(DrawingTool.EA) == 0 || cfg.getTool().compareTo(DrawingTool.MAGIC_DRAW) == 0
				|| cfg.getTool().compareTo(DrawingTool.ARGOUML) == 0
				|| cfg.getTool().compareTo(DrawingTool.ASTAH) == 0 || cfg.getTool().compareTo(DrawingTool.VP) == 0
				|| cfg.getTool().compareTo(DrawingTool.UMODEL) == 0 || cfg.getTool().compareTo(DrawingTool.MM) == 0
				|| cfg.getTool().compareTo(DrawingTool.Modelio) == 0) && cfg.getModelClassPath() == null) {
			throw new Exception("No path to class in statediagram.model file specified. Use -t to define path.\n");
		}

		if (verbose)
			System.out.println("Command line parsing success!");
		// When no -U was given, the configuration is loaded here, after all options have been
		// read.
		if (configGiven == false) { //used to ignore it if configuration file was given as command line argument
			cfg.loadConfiguration();	
		}
		// Returning false tells main to continue into generation or the GUI.
		return false;
	}

	/**
	 * 
	 * @param args Command line parameter
	 * @throws CodeGenException
	 */
	public static void main(String[] args) throws CodeGenException
	{
		// Set before any Swing class is used, so the look and feel can read it and place menus in
		// the screen menu bar where that property is honoured.
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		boolean exit = false;
		try {
			exit = parseArguments(args);
		} catch (Exception e) {
			// print is used without a newline, so the exception text is shown exactly as built,
			// for example the usage text with its own trailing newline.
			System.err.print(e.getMessage());
			System.exit(1);
		}
		// Only -i gets here with true; its version line has already been printed.
		if (exit)
			System.exit(0);
	
		// The warning only informs; generation still continues.
		if(CodegenConfig.getInstance().isReverseStateProcessingOrder() && CodegenConfig.getInstance().isCoverageEnabled()) {
			System.err.println("Reverse processing order configured in configuration file.");
			System.err.println("The coverage algorithm assumes UML like processing order.");
			System.err.println("Printed testcases for coverage will not be correct.");
		}

		try {
			// Created before the GUI task is queued, because launchTool reads this static field on
			// the event thread.
			generator = new CodeGenerator();
			if (CodegenConfig.getInstance().getBackend() == GuiMode.GUI_EDITOR
					|| CodegenConfig.getInstance().getBackend() == GuiMode.GUI_INTERACTIVE) {
				// Swing windows are built on the event dispatch thread, not on the main thread.
				java.awt.EventQueue.invokeLater(new Runnable() {
					public void run() {
						try {
							launchTool(outputFileName, inputFileName);
						} catch (Exception e) {
							System.err.print(e.getMessage());
							System.exit(1);
						}
					}
				});
				// Keeps the main thread away from the System.exit(0) below, which would close the
				// GUI; from here the process ends only through a System.exit called from the GUI
				// side.
				while (true) {
					Thread.sleep(1000);
				}
			} else {
				// Batch mode: generation or command-line simulation runs on the main thread with
				// the names set by the parse.
				generator.run(outputFileName, inputFileName);
			}
			
			// Exits explicitly with status 0 once batch generation returns.
			System.exit(0);
		} catch (Exception e) {
			System.err.print(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Runs on the event thread and expects main to have created the generator first; both
	 * arguments may be null.
	 */
	public static void launchTool(String outputFile, String inputFile) throws CodeGenException {
		CodegenConfig cfg = CodegenConfig.getInstance();
		// Options and the license are checked before the model is loaded, so an expired or
		// over-limit demo stops the program before any window opens.
		cfg.checkStateMachineOptions();
		generator.getOptions().verifyLicense();
		// The two license stops apply only when file headers are enabled; each shows a dialog and
		// exits with status 1.
		if (cfg.isFileHeaders()) {
			if (generator.getOptions().isExpired()) {
				System.out.println("Your version is expired. ");
				System.out.println("Demo version expired. Please get in touch with the sinelabore suppport.");
				JOptionPane.showMessageDialog(null,
						"Demo version expired. Please get in touch with the sinelabore suppport.");
				System.exit(1);
			}
			if (generator.getOptions().isDemoTimeExceeded()) {
				System.out.println(
						"You have tried sinelabore for 30 days now and you also want to be paid for your work.");
				System.out.println("Please be fair and buy a license now! Thank you for your support.");
				JOptionPane.showMessageDialog(null,
						"You have been using the demo version for some time now.\nPlease be fair and buy a license now.");
				System.exit(1);
			}
		}
		// When the model cannot be read, it is replaced by an empty StateMachine2, so the window
		// still opens with a blank diagram instead of failing.
		try {
			generator.loadModel(inputFile);
		} catch (Exception e) {
			Log.logger.log(Level.INFO, "Exception in parsing model file: " + inputFile);
			System.out.println(e.getMessage());
			System.out.println("Create empty statediagram.model.");
			generator.getDiagram().setStates(new StateMachine2());
		}
		try {
			Simulator window = null;
			// The window mode follows the backend chosen during the parse: simulation for -S,
			// editor for -E or for editor start-up.
			if (cfg.getBackend() == GuiMode.GUI_INTERACTIVE)
				window = new Simulator(WindowMode.SIMULATION, outputFile, inputFile, cfg.getConfigPath());
			else if (cfg.getBackend() == GuiMode.GUI_EDITOR)
				window = new Simulator(WindowMode.EDITOR, outputFile, inputFile, cfg.getConfigPath());
			window.setDiagram(generator.getDiagram());		
			window.setVisible(true);
		} catch (Exception e) {
			System.out.println("Error in statediagram.simulator. Issue a bug report.");
			e.printStackTrace();
			System.exit(1);
		}
	}
}
