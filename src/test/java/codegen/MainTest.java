/*
 * Each test copies fixtures or writes a model into a fresh temporary folder and starts the program
 * there with arguments and standard input. It then checks the exit status, the printed output and
 * the files written. The C tests go one step further: compileAndDrive builds the output with a
 * driver, sends events as arguments and the test compares what the driver prints line by line. The
 * run, exec and copy helpers only forward to ProgramRun with this test's folder.
 */
package codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import codegen.ProgramRun.Result;

/**
 * The jobs of the command line, each run as a user runs it: Main in its own process, in a folder
 * holding the model.
 */
class MainTest {

	@TempDir
	Path dir;

	private Result run(Path workDir, String input, String... args) throws Exception {
		return ProgramRun.run(workDir, input, args);
	}

	private static Result exec(Path workDir, String input, List<String> command) throws Exception {
		return ProgramRun.exec(workDir, input, command);
	}

	private void copy(String... resources) throws IOException {
		ProgramRun.copy(dir, resources);
	}

	/** compiles the C files with the lamp driver and sends it the events */
	private String compileAndDrive(String... events) throws Exception {
		// Copies in the driver and the header it includes, builds with warnings as errors and
		// fails with the compiler output if the build fails. It runs the program with one argument
		// per event and returns its standard output.
		copy("lamp_driver.c", "actions.h");
		Result gcc = exec(dir, "", List.of("gcc", "-Wall", "-Werror", "-o", "lamp", "lamp_driver.c", "lamp.c"));
		assertEquals(0, gcc.exit(), gcc.out());
		List<String> command = new ArrayList<String>(List.of(dir.resolve("lamp").toString()));
		command.addAll(List.of(events));
		return exec(dir, "", command).out();
	}

	@Test
	void printsVersion() throws Exception {
		Result r = run(dir, "", "-i");
		assertEquals(0, r.exit());
		assertTrue(r.out().contains("6.5"));
	}

	@Test
	void printsConfigurationOfEveryLanguage() throws Exception {
		// Each language must print a full configuration: no key left as null, and the default
		// indentation of four.
		for (String lang : List.of("cx", "c", "cpp", "cppx", "ssc", "java", "csharp", "swift", "python", "lua", "rust", "go",
				"js", "mjs", "plantuml")) {
			Result r = run(dir, "", "-gencfg", "-l", lang);
			assertEquals(0, r.exit(), lang + r.out());
			assertFalse(r.out().contains("=null"), lang);
			assertTrue(r.out().contains("Tabsize=4"), lang);
		}
		// Without -l the program exits with status 1 and asks for the language.
		Result r = run(dir, "", "-gencfg");
		assertEquals(1, r.exit());
		assertTrue(r.out().contains("You must specify the target language"));
	}

	@Test
	void generatesCFromPlantUml() throws Exception {
		copy("lamp.puml");
		Result r = run(dir, "", "-p", "PlantUML", "lamp.puml");
		assertEquals(0, r.exit(), r.out());
		for (String f : List.of("lamp.c", "lamp.h", "lamp_ext.h", "lamp_dbg.h")) {
			assertTrue(Files.exists(dir.resolve(f)), f);
		}
		// Each expected line begins with its event and ends in a space, kept by \s because a text
		// block strips trailing spaces.
		String run = compileAndDrive("switch_on", "brighter", "cooler", "tick", "switch_off", "tick", "switch_on", "check",
				"check");
		// On keeps a shallow history: Bright comes back, and starts again at Warm
		assertEquals("""
				switch_on Dim entry Off;
				brighter Warm do Dim;entry Bright;
				cooler Cold\s
				tick Cold\s
				switch_off Off exit Cold;exit Bright;exit On;entry Off;
				tick Off tick;
				switch_on Warm entry Bright;
				check Off exit Bright;exit On;entry Off;
				check Off\s
				""", run);
		// with a deep history Bright comes back at Cold
		Files.writeString(dir.resolve("lamp.puml"), Files.readString(dir.resolve("lamp.puml")).replace("On[H]", "On[H*]"));
		// The model is regenerated with deep history before the files are built again.
		assertEquals(0, run(dir, "", "-p", "PlantUML", "lamp.puml").exit());
		// The driver and header are deleted so that compileAndDrive starts without them when it
		// copies them again.
		Files.delete(dir.resolve("lamp_driver.c"));
		Files.delete(dir.resolve("actions.h"));
		run = compileAndDrive("switch_on", "brighter", "cooler", "switch_off", "switch_on");
		assertTrue(run.endsWith("switch_on Cold entry Bright;\n"), run);
	}

	@Test
	void generatesCFromDrawIo() throws Exception {
		copy("lamp.drawio");
		// -t names the diagram to generate, as the "Use -t to define path" message below asks for.
		Result r = run(dir, "", "-p", "DrawIO", "-t", "Lamp", "lamp.drawio");
		assertEquals(0, r.exit(), r.out());
		// draw.io has no history: entering On again starts at Dim; the choice's else branch
		// re-enters On
		String run = compileAndDrive("switch_on", "brighter", "switch_off", "switch_on", "check", "check");
		assertEquals("""
				switch_on Dim entry Off;
				brighter Bright do Dim;entry Bright;
				switch_off Off exit On;entry Off;
				switch_on Dim\s
				check Off do Dim;exit On;entry Off;
				check Off\s
				""", run);
	}

	@Test
	void addsTraceAndValidationCode() throws Exception {
		// A configuration file in the working folder turns validation calls on and -Trace adds the
		// trace files. main.c then defines every callback the generated code calls, printing only
		// from the trace and validation ones; \\n in the Java text block becomes \n in the C
		// source.
		copy("lamp.puml", "actions.h");
		// the model's header includes the trace and validation headers for the implementation
		String model = Files.readString(dir.resolve("lamp.puml")).replace("#include \"actions.h\"",
				"#include \"actions.h\"\n#include \"lamp_trace.h\"\n#include \"lamp_validate.h\"");
		Files.writeString(dir.resolve("lamp.puml"), model);
		Files.writeString(dir.resolve("codegen.cfg"), "ValidationCall=yes\n");
		Result r = run(dir, "", "-Trace", "-p", "PlantUML", "lamp.puml");
		assertEquals(0, r.exit(), r.out());
		Files.writeString(dir.resolve("main.c"), """
				#include <stdio.h>
				#include "lamp_ext.h"
				#include "lamp.h"
				#include "lamp_trace.h"
				#include "lamp_validate.h"
				int count;
				void log_action(const char *text) { }
				void TraceEvent(LAMP_INST_ID_T id, unsigned short evt) { printf("%s\\n", lamp_trace_events[evt]); }
				void lampValidationHandler(LAMP_STATES_T from, LAMP_STATES_T to, unsigned char id) {
					printf("valid %d\\n", lampValidate(from, to));
				}
				int main(void) {
					struct LAMP_INSTANCEDATA d = LAMP_INSTANCEDATA_INIT;
					lampInitMachine(&d, 0);
					lamp(&d, switch_on);
					printf("off to bright valid %d\\n", lampValidate(Off, Bright));
					return 0;
				}
				""");
		Result gcc = exec(dir, "", List.of("gcc", "-Wall", "-Werror", "-o", "main", "main.c", "lamp.c", "lamp_trace.c",
				"lamp_validate.c"));
		assertEquals(0, gcc.exit(), gcc.out());
		// Expected order: a trace line during initialisation, the trace of switch_on, the
		// handler's check of that step, and last the direct check of Off to Bright, which is 0.
		assertEquals("__INIT__\nOff: switch_on\nvalid 1\noff to bright valid 0\n",
				exec(dir, "", List.of(dir.resolve("main").toString())).out());
		assertTrue(Files.readString(dir.resolve("lamp_trace.java")).contains("public class lamp_trace"));
	}

	@Test
	void failsWithStatusOneOnABadSetting() throws Exception {
		copy("lamp.puml");
		// x cannot be parsed as a number, so the run must stop with the parser's message and write
		// no C file.
		Files.writeString(dir.resolve("codegen.cfg"), "EventFirstValue=x\n");
		Result r = run(dir, "", "-p", "PlantUML", "lamp.puml");
		assertEquals(1, r.exit(), r.out());
		assertTrue(r.out().contains("For input string: \"x\""), r.out());
		assertFalse(Files.exists(dir.resolve("lamp.c")));
		// the editor and the simulator end the same way before their window opens
		for (String mode : List.of("-E", "-S")) {
			// The timeout stops a window that opens anyway from blocking the test run.
			Result window = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> run(dir, "", mode, "-p", "PlantUML", "lamp.puml"));
			assertEquals(1, window.exit(), window.out());
		}
	}

	@Test
	void namesTheOutputAfterTheModelFile() throws Exception {
		// a dot in a folder's name, then a path up to the parent folder
		Path models = Files.createDirectories(dir.resolve("models.v2"));
		ProgramRun.copy(models, "lamp.puml");
		assertEquals(0, run(dir, "", "-p", "PlantUML", "models.v2/lamp.puml").exit());
		assertTrue(Files.exists(models.resolve("lamp.c")));
		Files.delete(models.resolve("lamp.c"));
		// Run from a subfolder with a relative path upward, the output still goes next to the
		// model.
		assertEquals(0, run(Files.createDirectories(models.resolve("work")), "", "-p", "PlantUML", "../lamp.puml").exit());
		assertTrue(Files.exists(models.resolve("lamp.c")));
	}

	@Test
	void simulatesOnTheCommandLine() throws Exception {
		copy("lamp.puml");
		// DUMP prints the innermost active state. Splitting with -1 gives one more piece than
		// there are matches, so 2 means Warm is named after brighter and again after re-entering
		// On.
		Result r = run(dir, "switch_on\nbrighter\nDUMP\nswitch_off\nswitch_on\nDUMP\n", "-s", "-p", "PlantUML", "lamp.puml");
		assertEquals(0, r.exit(), r.out());
		String out = r.out();
		assertTrue(out.contains("log_action(\"entry Off\");\nEnter event name"), out);
		assertTrue(out.contains("msg: brighter\nlog_action(\"do Dim\");\n\nlog_action(\"entry Bright\");"), out);
		assertTrue(out.contains("msg: switch_off\nlog_action(\"exit Bright\");\nlog_action(\"exit On\");\nlog_action(\"entry Off\");"), out);
		assertEquals(2, out.split("Innermost active state is: Warm", -1).length - 1, out);
		// Simulation generates no C file.
		assertFalse(Files.exists(dir.resolve("lamp.c")));
	}

	@Test
	void simulatesDeepHistory() throws Exception {
		String model = """
				@startuml
				[*] --> Idle
				state Work[H*] {
				  [*] --> A
				  A --> B : next
				  state B {
				    [*] --> B1
				    B1 --> B2 : next
				  }
				}
				Idle --> Work : resume
				Work --> Idle : pause
				@enduml
				""";
		Files.writeString(dir.resolve("work.puml"), model);
		Files.writeString(dir.resolve("shallow.puml"), model.replace("Work[H*]", "Work[H]"));
		// resume enters A, next goes to B at B1, next to B2, then pause and resume: deep history
		// returns to B2, while shallow history returns to B and starts it at B1.
		String events = "resume\nnext\nnext\npause\nresume\nDUMP\n";
		assertTrue(run(dir, events, "-s", "-p", "PlantUML", "work.puml").out().contains("Innermost active state is: B2"));
		assertTrue(run(dir, events, "-s", "-p", "PlantUML", "shallow.puml").out().contains("Innermost active state is: B1"));
	}

	@Test
	void dumpAtTheStartNamesOnlyTheInnermostState() throws Exception {
		Files.writeString(dir.resolve("spin.puml"), """
				@startuml
				[*] --> Work
				state Work {
				  [*] --> Spin
				  state Spin {
				    [*] --> Slow
				    Slow --> Fast : up
				  }
				}
				@enduml
				""");
		// A DUMP before any event names only Slow, the innermost of the three states entered at
		// start.
		String out = run(dir, "DUMP\nup\nDUMP\n", "-s", "-p", "PlantUML", "spin.puml").out();
		assertTrue(out.contains("Innermost active state is: Slow\nmsg: up"), out);
		assertTrue(out.contains("Innermost active state is: Fast\n"), out);
	}

	@Test
	void listsStatesAndEvents() throws Exception {
		copy("lamp.puml");
		Result r = run(dir, "", "-Lstates", "-Levents", "-p", "PlantUML", "lamp.puml");
		assertEquals(0, r.exit(), r.out());
		assertTrue(r.out().contains("State tree:"));
		assertTrue(r.out().contains("\tOn: Id = On  is History State"));
		assertTrue(r.out().contains("Event list:"));
		assertTrue(r.out().contains("\tswitch_off"));
	}

	@Test
	void appliesOptions() throws Exception {
		copy("lamp.puml");
		Files.writeString(dir.resolve("my.cfg"), "Copyright=/* (C) lamp makers */\n");
		Result r = run(dir, "", "-v", "-d", "-doxygen", "-U", "my.cfg", "-o", "light", "-p", "PlantUML", "lamp.puml");
		assertEquals(0, r.exit(), r.out());
		assertTrue(r.out().contains("Verbose mode on"));
		assertTrue(r.out().contains("Debug messages on"));
		String c = Files.readString(dir.resolve("light.c"));
		assertTrue(c.startsWith("/* (C) lamp makers */"), c);
		assertTrue(c.contains("digraph light {"), c);
		assertTrue(c.contains("void light(struct LIGHT_INSTANCEDATA *instanceVar, LIGHT_EVENT_T  msg){"), c);
		assertFalse(Files.exists(dir.resolve("lamp.c")));
	}

	@Test
	void refusesWhatItCannotDo() throws Exception {
		copy("lamp.puml", "ten.puml");
		Result flag = run(dir, "", "-x", "lamp.puml");
		assertEquals(1, flag.exit());
		assertTrue(flag.out().contains("Unsupported command line flag -x"));
		assertEquals(1, run(dir, "", "-p", "DrawIO", "missing.drawio").exit());
		Result tool = run(dir, "", "-p", "EA", "model.xml");
		assertEquals(1, tool.exit());
		assertTrue(tool.out().contains("Use -t to define path"));
		// ten.puml is expected to exceed the state limit printed below.
		Result ten = run(dir, "", "-p", "PlantUML", "ten.puml");
		// System.exit(2000): the operating system keeps the low eight bits of the status
		assertEquals(2000 & 0xFF, ten.exit());
		assertTrue(ten.out().contains("In the demo mode only up to 10 states are supported."));
		assertFalse(Files.exists(dir.resolve("ten.c")));
	}

	@Test
	void stopsWhenTheTrialIsOver() throws Exception {
		copy("lamp.puml");
		Preferences prefs = Preferences.userNodeForPackage(Options.class);
		// 31 days in milliseconds is 2,678,400,000, beyond the int maximum of 2,147,483,647, hence
		// the long 31L; flush stores the value so the program's own process can read it.
		prefs.putLong(Options.FIRST_RUN, System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
		prefs.flush();
		try {
			Result r = run(dir, "", "-p", "PlantUML", "lamp.puml");
			assertEquals(1, r.exit());
			assertTrue(r.out().contains("You have tried modelforge for 30 days"), r.out());
			assertFalse(new File(dir.toFile(), "lamp.c").exists());
		} finally {
			// Removing the first-run value and flushing again keeps later runs from seeing it.
			prefs.remove(Options.FIRST_RUN);
			prefs.flush();
		}
	}
}
