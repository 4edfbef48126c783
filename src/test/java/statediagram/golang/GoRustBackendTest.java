package statediagram.golang;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import codegen.ProgramRun;
import codegen.ProgramRun.Result;

/**
 * The Go and Rust back ends run as a user runs them: Main writes fan.go or fan.rs, go or rustc
 * builds it with a driver, and the driver sends the events and prints, per event, the state
 * variables and the actions the machine ran. Both drivers print alike, so one expectation serves
 * both languages.
 */
class GoRustBackendTest {

	/** shallow history: On comes back in Fast, and Fast starts again at Low */
	private static final String[] PUML_EVENTS = { "switch_on", "faster", "up", "tick", "switch_off", "tick", "switch_on",
			"check", "check" };
	/**
	 * Each line holds the event, the state variables after it, and then, past the bar, the actions
	 * it ran. In Off the variables of On keep their last values. That is how switch_on comes back
	 * to Fast but to Low, not High.
	 */
	private static final String PUML_RUN = """
			switch_on On Slow Low | entry Off;pre;post;
			faster On Fast Low | pre;do Slow;entry Fast;post;
			up On Fast High | pre;post;
			tick On Fast High | pre;post;
			switch_off Off Fast High | pre;exit High;exit Fast;exit On;entry Off;post;
			tick Off Fast High | pre;tick;post;
			switch_on On Fast Low | pre;entry Fast;post;
			check Off Fast Low | pre;exit Fast;exit On;entry Off;post;
			check Off Fast Low | pre;post;
			""";
	/** deep history: On comes back in High */
	private static final String[] DEEP_EVENTS = { "switch_on", "faster", "up", "switch_off", "switch_on" };
	/**
	 * Only the last line is compared; it differs from the shallow run only in High being restored.
	 */
	private static final String DEEP_LAST = "switch_on On Fast High | pre;entry Fast;post;\n";
	/** draw.io has no history; the choice's else branch enters On again */
	private static final String[] DRAWIO_EVENTS = { "switch_on", "faster", "tick", "slower", "faster", "check",
			"switch_off", "tick", "switch_on", "check" };
	/**
	 * The \s escape keeps the blank after the bar, which a text block would otherwise strip as
	 * trailing white space.
	 */
	private static final String DRAWIO_RUN = """
			switch_on On Slow | entry Off;
			faster On Fast | do Slow;entry Fast;
			tick On Fast |\s
			slower On Slow | exit Fast;
			faster On Fast | do Slow;entry Fast;
			check On Slow | exit Fast;exit On;
			switch_off Off Slow | do Slow;exit On;entry Off;
			tick Off Slow | tick;
			switch_on On Slow |\s
			check Off Slow | do Slow;exit On;entry Off;
			""";

	@TempDir
	Path dir;

	/**
	 * Every test starts from unedited copies, since stripGoHeader and deepHistory rewrite the
	 * models in place.
	 */
	@BeforeEach
	void copyModels() throws Exception {
		ProgramRun.copy(dir, "gorust/fan.puml", "gorust/fan.drawio", "gorust/fan.xml", "gorust/fan_driver.go",
				"gorust/fan_driver.rs", "gorust/base_driver.go");
	}

	private void generate(String... args) throws Exception {
		Result r = ProgramRun.run(dir, "", args);
		assertEquals(0, r.exit(), r.out());
	}

	private void config(String settings) throws Exception {
		Files.writeString(dir.resolve("codegen.cfg"), settings);
	}

	/** the Go build, with a cache of its own */
	private void goBuild(String driver) throws Exception {
		// go keeps its build cache and home inside dir. The binary is always named fan, which
		// drive runs.
		ProgramRun.execOk(dir, "env", "GOCACHE=" + dir.resolve("gocache"), "HOME=" + dir, "go", "build", "-o", "fan", "fan.go",
				driver);
	}

	private String drive(String... events) throws Exception {
		// drive runs whichever binary was built last; the Go and Rust builds both write fan.
		List<String> command = new ArrayList<String>(List.of(dir.resolve("fan").toString()));
		command.addAll(List.of(events));
		return ProgramRun.execOk(dir, command.toArray(new String[0]));
	}

	private String goRun(String... events) throws Exception {
		goBuild("fan_driver.go");
		return drive(events);
	}

	/** the list of the events, for the driver, then the rustc build */
	private String rustRun(String... events) throws Exception {
		// Every "FanEvents::x =>" arm of the generated code adds one entry. An event matched in
		// several arms is listed that many times, and the trailing comma is valid Rust.
		Matcher m = Pattern.compile("(FanEvents::\\w+) =>").matcher(Files.readString(dir.resolve("fan.rs")));
		StringBuilder list = new StringBuilder("const EVENTS: &[FanEvents] = &[");
		while (m.find()) {
			list.append(m.group(1)).append(",");
		}
		Files.writeString(dir.resolve("events.rs"), list + "];\n");
		ProgramRun.execOk(dir, "rustc", "-A", "warnings", "-o", "fan", "fan_driver.rs");
		return drive(events);
	}

	/** the models' header holds the Go package and imports; Rust takes none */
	private void stripGoHeader() throws Exception {
		for (String model : List.of("fan.puml", "fan.drawio", "fan.xml")) {
			Path p = dir.resolve(model);
			// The header may sit in the model escaped as XML. The package line is removed only
			// together with the import of errors that follows it.
			Files.writeString(p, Files.readString(p).replaceAll("(package main&lt;br&gt;)?import (\"|&quot;)errors(\"|&quot;)", ""));
		}
	}

	private void deepHistory() throws Exception {
		Path p = dir.resolve("fan.puml");
		// replace is literal, so the brackets need no escaping; [H*] is deep history.
		Files.writeString(p, Files.readString(p).replace("On[H]", "On[H*]"));
	}

	@Test
	void goRunsAsTheModelSays() throws Exception {
		// the package comes from the setting Namespace, or else from the model's header
		config("Namespace=main\n");
		generate("-l", "go", "-p", "PlantUML", "fan.puml");
		assertEquals(PUML_RUN, goRun(PUML_EVENTS));
		deepHistory();
		generate("-l", "go", "-p", "PlantUML", "fan.puml");
		// Only the last line is kept; the events before it just set up the history.
		assertEquals(DEEP_LAST, goRun(DEEP_EVENTS).lines().reduce((a, b) -> b).get() + "\n");
		// Without the file the Go package comes from the draw.io model's header.
		Files.delete(dir.resolve("codegen.cfg"));
		generate("-l", "go", "-p", "DrawIO", "fan.drawio");
		assertEquals(DRAWIO_RUN, goRun(DRAWIO_EVENTS));
	}

	@Test
	void rustRunsAsTheModelSays() throws Exception {
		stripGoHeader();
		generate("-l", "rust", "-p", "PlantUML", "fan.puml");
		assertEquals(PUML_RUN, rustRun(PUML_EVENTS));
		deepHistory();
		generate("-l", "rust", "-p", "PlantUML", "fan.puml");
		assertEquals(DEEP_LAST, rustRun(DEEP_EVENTS).lines().reduce((a, b) -> b).get() + "\n");
		generate("-l", "rust", "-p", "DrawIO", "fan.drawio");
		assertEquals(DRAWIO_RUN, rustRun(DRAWIO_EVENTS));
	}

	@Test
	void goTracesAndValidatesEachTransition() throws Exception {
		config("Namespace=main\nValidationCall=yes\n");
		generate("-Trace", "-l", "go", "-p", "PlantUML", "fan.puml");
		assertEquals("""
				switch_on On Slow Low | entry Off;pre;trace Off: switch_on;Off>On;post;
				faster On Fast Low | pre;do Slow;trace Slow: faster;entry Fast;Slow>Fast;post;
				check On Fast Low | pre;trace On: check[else];exit Fast;exit On;entry Fast;On>On;post;
				up On Fast High | pre;trace Low: up;Low>High;post;
				""", goRun("switch_on", "faster", "check", "up"));
	}

	@Test
	void rustLogsEachTransitionWithTrace() throws Exception {
		stripGoHeader();
		generate("-Trace", "-l", "rust", "-p", "PlantUML", "fan.puml");
		assertEquals("""
				switch_on On Slow Low | entry Off;pre;switch_on Off>On;post;
				faster On Fast Low | pre;do Slow;faster Slow>Fast;entry Fast;post;
				""", rustRun("switch_on", "faster"));
	}

	@Test
	void orthogonalRegionsFromSsc() throws Exception {
		// one function per region; both regions take the same event
		String run = """
				switch_on On Dim Slow | entry Off;entry On;
				toggle On Bright Fast | do Slow;entry Fast;
				toggle On Bright Fast |\s
				switch_off Off Bright Fast | exit Bright;exit On;entry Off;
				switch_on On Dim Slow | entry On;
				toggle On Bright Fast | do Slow;entry Fast;
				toggle On Dim Fast | exit Bright;
				slower On Dim Slow | slower;
				""";
		String[] events = { "switch_on", "toggle", "toggle", "switch_off", "switch_on", "toggle", "toggle", "slower" };
		config("Namespace=main\n");
		generate("-l", "go", "-p", "SSC", "fan.xml");
		assertEquals(run, goRun(events));
		// Stripping comes after the Go build, which needed the header; from here the models serve
		// Rust only.
		stripGoHeader();
		generate("-l", "rust", "-p", "SSC", "fan.xml");
		assertEquals(run, rustRun(events));
	}

	@Test
	void goMachineInABaseClass() throws Exception {
		// the handlers are methods of the embedding type, which the region functions get too, and
		// which gets the trace and validation calls
		config("Namespace=main\nBaseClassMachine=base\nValidationCall=yes\nAdditionalLocalMachineVars=var _ = count()\n");
		// The driver takes no events on the command line; base_driver.go sends its own.
		generate("-Trace", "-l", "go", "-p", "SSC", "fan.xml");
		goBuild("base_driver.go");
		assertEquals("entry Off;trace Off: switch_on;entry On;valid;trace Dim: toggle;valid;do Slow;trace Slow: toggle;"
				+ "entry Fast;valid;true\n", drive());
	}
}
