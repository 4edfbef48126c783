package statediagram.cpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import codegen.ProgramRun;
import codegen.ProgramRun.Result;

/**
 * The C++ back end (-l cppx) as a user runs it: Main writes the code of a model, g++ compiles it
 * with a driver, and the driver sends events and prints the states reached and the actions run;
 * then once per setting that changes the shape of the code.
 */
class CppBackendTest {

	/** the events sent to the fan model */
	private static final String[] EVENTS = { "go", "up", "pick", "down", "up", "up", "stop", "poke", "go", "pick", "go" };

	/**
	 * What the fan model does with them: Run has a shallow history, High a deep one; the choice
	 * goes back to Run while count is 1; go is refused once count is 2.
	 */
	private static final String FAN_RUN = """
			init entry Idle;
			go Low exit Idle;
			up Warm do Low;entry High;
			pick Warm exit Run;entry High;
			down Low\s
			up Warm do Low;entry High;
			up Hot\s
			stop Idle exit Hot;exit Run;entry Idle;
			poke Idle poke;
			go Hot exit Idle;entry High;
			pick Idle exit Hot;exit Run;entry Idle;
			go Idle exit Idle;full;entry Idle;
			""";

	/** what the desk model does with its events, in both regions of On */
	private static final String DESK_RUN = """
			init entry Off;
			switch_on On entry Dim;
			toggle On\s
			toggle On do Fast;
			darker On do Fast;exit Bright;entry Dim;
			switch_off Off do Fast;exit On;entry Off;
			switch_on On entry Dim;
			toggle On\s
			stop Off do Fast;exit Bright;exit On;stop;entry Off;
			""";

	@TempDir
	Path work;

	@BeforeEach
	void copyModels() throws Exception {
		// Every resource is copied flat into work, next to the generated files.
		ProgramRun.copy(work, "actions.h", "cpp/fan.puml", "cpp/desk.xml", "cpp/driver.cpp", "lamp.drawio");
	}

	/**
	 * Generates C++ with the settings, compiles every .cpp file written with the driver and sends
	 * it the events; returns what the driver prints.
	 */
	private String generateAndRun(String settings, List<String> args, List<String> defines, String... events) throws Exception {
		// Each call rewrites codegen.cfg, and "" clears any settings from an earlier call.
		Files.writeString(work.resolve("codegen.cfg"), settings);
		List<String> command = new ArrayList<String>(List.of("-l", "cppx"));
		command.addAll(args);
		Result r = ProgramRun.run(work, "", command.toArray(new String[0]));
		assertEquals(0, r.exit(), r.out());
		// With -Wall -Werror, any warning in the generated code fails the compile.
		List<String> gcc = new ArrayList<String>(List.of("g++", "-Wall", "-Werror", "-o", "driver"));
		gcc.addAll(defines);
		try (Stream<Path> files = Files.list(work)) {
			// Every .cpp file in the folder is compiled: driver.cpp, the model's code, and extra
			// sources such as fan_trace.cpp. Sorting keeps the command the same on every run.
			files.map(p -> p.getFileName().toString()).filter(f -> f.endsWith(".cpp")).sorted().forEach(gcc::add);
		}
		ProgramRun.execOk(work, gcc.toArray(new String[0]));
		List<String> driver = new ArrayList<String>(List.of(work.resolve("driver").toString()));
		driver.addAll(List.of(events));
		return ProgramRun.execOk(work, driver.toArray(new String[0]));
	}

	private String runFan(String settings, List<String> args, String... defines) throws Exception {
		List<String> all = new ArrayList<String>(args);
		all.addAll(List.of("-p", "PlantUML", "fan.puml"));
		return generateAndRun(settings, all, List.of(defines), EVENTS);
	}

	/** the driver of the fan drives the model of that name */
	private void driverFor(String model) throws Exception {
		// This is plain text replacement, so every "fan" and "FAN" in the driver changes. It must
		// run before generateAndRun, on the fresh copy that @BeforeEach makes for each test.
		Files.writeString(work.resolve("driver.cpp"),
				Files.readString(work.resolve("driver.cpp")).replace("fan", model).replace("FAN", model.toUpperCase()));
	}

	private String runDesk(String settings, String... defines) throws Exception {
		driverFor("desk");
		return generateAndRun(settings, List.of("-p", "SSC", "desk.xml"), List.of(defines), "switch_on", "toggle", "toggle",
				"darker", "switch_off", "switch_on", "toggle", "stop");
	}

	@Test
	void generatesCodeThatRunsAsTheModelSays() throws Exception {
		assertEquals(FAN_RUN, runFan("", List.of()));
		for (String f : List.of("fan.cpp", "fan.h", "fan_ext.h")) {
			assertTrue(Files.exists(work.resolve(f)), f);
		}
	}

	@Test
	void separateStateClassesFromDrawIo() throws Exception {
		driverFor("lamp");
		String run = generateAndRun("SeparateStateClasses=yes\n", List.of("-p", "DrawIO", "-t", "Lamp", "lamp.drawio"),
				List.of(), "switch_on", "brighter", "switch_off", "switch_on", "check", "check");
		// \s keeps the trailing space of lines without actions, which a text block would otherwise
		// strip.
		assertEquals("""
				init entry Off;
				switch_on Dim\s
				brighter Bright do Dim;entry Bright;
				switch_off Off exit On;entry Off;
				switch_on Dim\s
				check Off do Dim;exit On;entry Off;
				check Off\s
				""", run);
		// With separate state classes, entry actions are called through a member object per state.
		assertTrue(Files.readString(work.resolve("lamp.cpp")).contains("m_bright->entry();"));
		assertTrue(Files.exists(work.resolve("lampFactory.h")));
	}

	@Test
	void orthogonalRegionsFromSsc() throws Exception {
		// leaving On from the Fan region exits the Light region too
		assertEquals(DESK_RUN, runDesk(""));
		assertTrue(Files.readString(work.resolve("desk.cpp")).contains("bool desk::isInFast(void) const {"));
	}

	@Test
	void templateEventHandlerInTheHeader() throws Exception {
		// the handler and the region handlers read the event from the template parameter; the
		// header needs the actions
		assertEquals(DESK_RUN, runDesk("""
				CppxTemplateUse=yes
				CppHsmFunctionWithEventParameter=no
				CppxTemplateParameter=T& obj
				CppxTemplateMsgAccessor=obj.msg;
				AdditionalMachineInclude=#include "actions.h"
				""", "-DTEMPLATE_MSG"));
	}

	@Test
	void standardLibraryTraceAndEventsFromFive() throws Exception {
		// with the standard library the trace header holds the table; the events start at 5
		String run = runFan("""
				UseStdLibrary=yes
				EventFirstValue=5
				AdditionalMachineInclude=#include <array>\\n#include "fan_trace.h"
				""", List.of("-Trace"), "-DSTD", "-DFIRST=5", "-DTRACE");
		// Once every "trace ...;" entry is removed, the run must match the untraced one. Tracing
		// adds output but changes no state or action.
		assertEquals(FAN_RUN, run.replaceAll("trace [^;]*;", ""));
		// The initial transition is traced under the name __INIT__.
		assertTrue(run.contains("init trace __INIT__;entry Idle;\ngo Low trace Idle: go[count < 2];exit Idle;\n"), run);
		assertTrue(run.contains("\ngo Idle trace Idle: go[else];exit Idle;full;"), run);
	}

	@Test
	void traceSourceWithoutStandardLibrary() throws Exception {
		// Without the standard library, the trace table is written to fan_trace.cpp, which the
		// .cpp listing in generateAndRun compiles along with the rest.
		String run = runFan("AdditionalMachineInclude=#include \"fan_trace.h\"\n", List.of("-Trace"), "-DTRACE");
		assertTrue(Files.exists(work.resolve("fan_trace.cpp")));
		assertEquals(FAN_RUN, run.replaceAll("trace [^;]*;", ""));
		assertTrue(run.contains("\npoke Idle trace Idle: poke;poke;\n"), run);
	}

	@Test
	void changeToStateFunctions() throws Exception {
		assertEquals(FAN_RUN, runFan("InlineChangeToStateCode=no\n", List.of()));
		// With InlineChangeToStateCode=no, state changes go through one function per state instead
		// of being written out at each transition.
		assertTrue(Files.readString(work.resolve("fan.cpp")).contains("void fan::fanChangeToStateHigh(States state){"));
	}
}
