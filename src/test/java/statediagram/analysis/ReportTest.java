/*
 * Runs Main in its own process, in a fresh temporary folder holding copies of the models, and
 * checks its exit status, its console output and the files it writes. The workbooks are read back
 * with POI, and the generated C validation code is compiled with gcc and run. A test that changes
 * settings writes codegen.cfg into that folder before calling Main.
 */
package statediagram.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import codegen.ProgramRun;
import codegen.ProgramRun.Result;

/**
 * The state table, the test routes and the robustness checks, run as a user runs them.
 */
class ReportTest {

	@TempDir
	Path dir;

	/**
	 * Set to the temporary folder before each test; every run and every file path resolve against
	 * it.
	 */
	private Path work;

	@BeforeEach
	void copyModels() throws Exception {
		work = dir;
		// Each resource lands under its bare file name, so the runs name the models as
		// machine.puml and so on.
		ProgramRun.copy(dir, "reports/machine.puml", "reports/loop.puml", "reports/lost.puml", "reports/validate_driver.c");
	}

	private Result run(String... args) throws Exception {
		// The input is empty, so Main's standard input is closed at once.
		return ProgramRun.run(work, "", args);
	}

	private static String cell(HSSFSheet sheet, int row, int column) {
		// The asserted cells must exist, since POI returns null for a row or cell that was never
		// written.
		return sheet.getRow(row).getCell(column).getStringCellValue();
	}

	@Test
	void writesStateTable() throws Exception {
		// -xls writes machine.xls next to the model, named after it.
		Result r = run("-xls", "-p", "PlantUML", "machine.puml");
		assertEquals(0, r.exit(), r.out());
		try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(work.resolve("machine.xls").toFile()))) {
			HSSFSheet sheet = wb.getSheetAt(0);
			// header: two levels, so the state columns start at column 2
			assertEquals("Idle", cell(sheet, 0, 2));
			assertEquals("Run", cell(sheet, 0, 3));
			assertEquals("Slow", cell(sheet, 1, 4));
			assertEquals("Fast", cell(sheet, 1, 5));
			// one row per state, one cell per target state; choices resolved into their branches
			assertEquals("Idle", cell(sheet, 4, 0));
			// Each transition in a cell ends with a carriage return, so a cell with two
			// transitions holds both, as row 5 column 2 shows.
			assertEquals("tick / count++;\r", cell(sheet, 4, 2));
			assertEquals("start\r", cell(sheet, 4, 3));
			assertEquals("stop\rcheck[count > 1]\r", cell(sheet, 5, 2));
			assertEquals("check[else]\r", cell(sheet, 5, 3));
			assertEquals("Slow", cell(sheet, 6, 1));
			assertEquals("faster\r", cell(sheet, 6, 5));
			// A state pair without a transition still has a cell, holding the empty string.
			assertEquals("", cell(sheet, 6, 4));
			assertEquals("halt\r", cell(sheet, 7, 2));
			assertEquals("slower\r", cell(sheet, 7, 4));
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "-c", "-c1", "-cL2" })
	void printsTestRoutesCoveringEveryTransition(String flag) throws Exception {
		Result r = run(flag, "-p", "PlantUML", "machine.puml");
		assertEquals(0, r.exit(), r.out());
		assertTrue(Files.exists(work.resolve("machine.c")));
		// 7 of 7 means every transition of machine.puml lies on some printed route.
		assertTrue(r.out().contains("Covered transitions (7 of 7):"), r.out());
		for (String step : List.of("Idle --tick--> Idle", "Slow --check[count > 1]--> Idle", "Fast --check[else]--> Slow",
				"Fast --halt--> Idle", "Fast --slower--> Slow")) {
			assertTrue(r.out().contains(step), step + "\n" + r.out());
		}
		// Splitting gives one piece before the first heading and one after each heading, so three
		// headings give four pieces and three routes.
		int routes = r.out().split("Test Route \\d+").length - 1;
		Path tests = work.resolve("machine_tests.xls");
		// With -cL2 the routes are printed and machine.c is written, but no workbook is, so the
		// sheet checks end here.
		if (flag.equals("-cL2")) {
			assertFalse(Files.exists(tests));
			return;
		}
		try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(tests.toFile()))) {
			// The workbook holds one sheet per printed route.
			assertEquals(routes, wb.getNumberOfSheets());
			HSSFSheet first = wb.getSheet("Test Route 0");
			assertEquals("From", cell(first, 0, 0));
			assertEquals("Idle", cell(first, 1, 0));
		}
	}

	@Test
	void validationTableKeepsTransitionsApart() throws Exception {
		Files.writeString(work.resolve("codegen.cfg"), "ValidationCall=yes\nUseHammingCodesForStates=yes\nHammingDistance=2\n");
		Result r = run("-p", "PlantUML", "machine.puml");
		assertEquals(0, r.exit(), r.out());
		// execOk asserts exit status 0, so the driver's own return value decides whether the table
		// passes.
		ProgramRun.execOk(work, "gcc", "-o", "validate", "validate_driver.c", "machine_validate.c");
		ProgramRun.execOk(work, work.resolve("validate").toString());
		// without Hamming codes, on a machine with fewer transitions than states: only its four
		// transitions are found
		Files.writeString(work.resolve("codegen.cfg"), "ValidationCall=yes\n");
		Files.writeString(work.resolve("few.puml"), """
				@startuml
				[*] --> Off
				state On {
				  [*] --> Dim
				  state Dim {
				    [*] --> Low
				  }
				}
				Off --> On : switch_on
				@enduml
				""");
		// The doubled backslash keeps the two characters backslash and n in the C source, so
		// printf gets its newline escape.
		Files.writeString(work.resolve("few_driver.c"), """
				#include <stdio.h>
				#include "few_validate.h"
				void fewValidationHandler(FEW_STATES_T from, FEW_STATES_T to, unsigned char machineId) {
				}
				int main(void) {
					int found = 0;
					for (int i = 0; i < __FEW_LAST_STATE__; i++)
						for (int j = 0; j < __FEW_LAST_STATE__; j++)
							found += fewValidate(i, j);
					printf("%d %d\\n", found, fewValidate(Off, On));
					return 0;
				}
				""");
		// Only the exit status is checked here; the compiled driver checks the table.
		assertEquals(0, run("-p", "PlantUML", "few.puml").exit());
		ProgramRun.execOk(work, "gcc", "-o", "few", "few_driver.c", "few_validate.c");
		// The driver prints how many state pairs fewValidate accepts, then its result for Off to
		// On.
		assertEquals("4 1\n", ProgramRun.execOk(work, work.resolve("few").toString()));
	}

	/** -cL<n>: a route ends when it enters the same states the n+1st time; no number counts as 1 */
	@ParameterizedTest
	@CsvSource({ "-cL, 2", "-cL1, 2", "-cL3, 6" })
	void loopDetectionFollowsLoopsUpToTheDepth(String flag, int steps) throws Exception {
		Result r = run(flag, "-p", "PlantUML", "loop.puml");
		assertEquals(0, r.exit(), r.out());
		// Captures the step lines of the first route, each indented by two spaces, up to the first
		// line without that indent.
		Matcher m = Pattern.compile("Test Route 0 \\(loop\\):\n((  .*\n)*)").matcher(r.out());
		assertTrue(m.find(), r.out());
		// With -cL3 the route takes six steps before it ends, against two for -cL and -cL1.
		assertEquals(steps, m.group(1).split("\n").length, m.group(1));
		// The loop model yields a single route, so no second heading may appear.
		assertFalse(r.out().contains("Test Route 1"), r.out());
	}

	@Test
	void reportsUnreachableTransition() throws Exception {
		Result r = run("-c", "-p", "PlantUML", "lost.puml");
		assertEquals(0, r.exit(), r.out());
		// Lost has no incoming path, so its one outgoing transition is reported and left out of
		// the count.
		assertTrue(r.out().contains("M1024: State Lost is not reachable"), r.out());
		assertTrue(r.out().contains("Covered transitions (2 of 3):"), r.out());
		assertTrue(r.out().contains("Not covered: Lost -> Idle : back"), r.out());
		// each region's table holds every transition too: each counts once
		Files.writeString(work.resolve("fan.xml"), Files.readString(Path.of("src/test/resources/ssc/fan.xml")).replace("<transition id=\"t0\"",
				"<state id=\"Lost\"/><transition id=\"t10\" source=\"Lost\" target=\"Off\" event=\"hot\"/><transition id=\"t0\""));
		r = run("-c", "-p", "SSC", "fan.xml");
		assertTrue(r.out().contains("Covered transitions (7 of 8):"), r.out());
		// Splitting on either message gives three pieces only if the two messages together occur
		// twice, that is once each, although several region tables list the transition.
		assertEquals(3, r.out().split("Not covered: Lost -> Off : hot|M1024: State Lost").length, r.out());
	}

	@Test
	void nestingMessageNamesTheConfiguredLimit() throws Exception {
		Files.writeString(work.resolve("codegen.cfg"), "MAX_MODEL_DEPTH_OTHER=2\n");
		// Four levels of nesting, A to D, against a configured limit of two for the Python back
		// end.
		Files.writeString(work.resolve("deep.puml"), "@startuml\n[*] --> A\nstate A {\n[*] --> B\nstate B {\n[*] --> C\nstate C {\n[*] --> D\n}\n}\n}\n@enduml\n");
		Result r = run("-l", "python", "-p", "PlantUML", "deep.puml");
		assertTrue(r.out().contains("M1021: Nesting for this backend must not be > than 2."), r.out());
	}

	/** each error stops before any code is written; the exit status is the error code's low byte */
	@ParameterizedTest
	@CsvSource(delimiter = '|', quoteCharacter = '"', value = {
			"[*] --> A\\n[*] --> B\\nA --> B : go\\nB --> A : x | E1003: An initial vertex | 1003",
			"[*] --> A\\nstate K <<choice>>\\nA --> K : go\\nB --> K : go\\nK --> A : [a > 1]\\nK --> B : [else] | E1005: Not exactly one | 1005",
			"[*] --> A\\nstate K <<choice>>\\nA --> K : go\\nK --> A : [a > 1]\\nK --> B : [b > 1]\\nB --> A : x | E1009: A choice must have exactly one | 1009",
			"[*] --> A\\nstate K <<choice>>\\nA --> K : go\\nK --> A\\nK --> B : [else]\\nB --> A : x | E1011: Outgoing transition from a choice | 1011",
			"[*] --> A\\nA --> B\\nB --> A : x | E1013: At least one transition (leaving state A) | 1013",
			"[*] --> A\\nA --> B : go now\\nB --> A : x | E1014: go now: name contains | 1014",
			"[*] --> A\\nstate F <<end>>\\nA --> F : done\\nF --> A : again | E1022: A final state | 1022",
			"[*] --> A\\nA --> B : go\\nA --> C : go\\nB --> A : x\\nC --> A : y | E1029: Several transitions triggered from event 'go' | 1029",
			"[*] --> A\\nstate A {\\n[*] --> B\\nstate B {\\n[*] --> C\\nstate C {\\n[*] --> D\\nstate D {\\n[*] --> E\\nE --> E : t\\n}\\n}\\n}\\n} | M1021: Nesting | 1021",
			"A --> B : go\\nB --> A : x | E2021: Error, can't determine the default state | 1" })
	void robustnessErrorStopsWithItsCode(String model, String message, int code) throws Exception {
		// The CSV rows carry backslash-n as text; it becomes real line breaks inside the @startuml
		// frame.
		Files.writeString(work.resolve("bad.puml"), "@startuml\n" + model.replace("\\n", "\n") + "\n@enduml\n");
		Result r = run("-p", "PlantUML", "bad.puml");
		assertTrue(r.out().contains(message), r.out());
		// An exit status carries one byte, so 1003 & 0xFF gives 235, and the last row expects
		// status 1 directly.
		assertEquals(code & 0xFF, r.exit(), r.out());
		// No C file may exist, showing that the error stopped generation.
		assertFalse(Files.exists(work.resolve("bad.c")));
	}
}
