/*
 * Checks the program's own XML format in four ways. A model written with -l SSC and read back with
 * -p SSC must give the same C, and writing it again must give the same XML. The fan model's C
 * build is run through its driver, and the simulator (-s) reads commands from standard input.
 * runFan rewrites fan.xml by exact text replacement before each build. XmlModelReader is also used
 * directly on the stored SSC files. Each test runs in its own temporary directory, and the C tests
 * need gcc on the path.
 */
package statediagram.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import codegen.CodegenConfig;
import codegen.ProgramRun;
import codegen.ProgramRun.Result;
import statediagram.model.Junction;
import statediagram.model.OrderedTransitions;
import statediagram.model.State;
import statediagram.model.StateMachine2;
import statediagram.model.Transition;

/**
 * The program's own XML format (SSC): written with -l SSC, read with -p SSC.
 */
class XmlModelTest {

	/**
	 * An instance field, so each test gets a fresh directory and overwritten files such as fan.xml
	 * do not carry over.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void configure() {
		CodegenConfig.getInstance().setConfigFileName("no-such.cfg");
		CodegenConfig.getInstance().loadConfiguration();
	}

	/** the generated file without its first two lines, which name the model and the time */
	private String generated(String file) throws Exception {
		// With limit 3, the split keeps everything after the second newline as one piece. A file
		// with fewer than two newlines makes the index 2 fail.
		return Files.readString(dir.resolve(file)).split("\n", 3)[2];
	}

	@Test
	void writtenModelGivesTheSameCodeAndTheSameXml() throws Exception {
		// The files land directly in dir, without their resource subdirectories, which is why the
		// runs below name ea.xmi and points.xml.
		ProgramRun.copy(dir, "lamp.puml", "lamp.drawio", "xmi/ea.xmi", "ssc/points.xml");
		// the XMI class's attribute is a declaration, and instance data again when read back
		for (List<String> model : List.of(List.of("PlantUML", "lamp.puml", "Lamp"), List.of("DrawIO", "lamp.drawio", "Lamp"),
				List.of("EA", "ea.xmi", "Model:Lamp"))) {
			// -o lamp names the output lamp.* for every input format, so each loop pass overwrites
			// the previous pass's files.
			assertEquals(0, ProgramRun.run(dir, "", "-p", model.get(0), "-t", model.get(2), "-o", "lamp", model.get(1)).exit());
			String c = generated("lamp.c");
			String h = generated("lamp.h");
			// The same model written as SSC, giving lamp.xml.
			assertEquals(0, ProgramRun.run(dir, "", "-p", model.get(0), "-t", model.get(2), "-l", "SSC", "-o", "lamp", model.get(1)).exit());
			// Read back as SSC, lamp.xml must yield byte-for-byte the C of the direct run.
			Result r = ProgramRun.run(dir, "", "-p", "SSC", "-o", "lamp", "lamp.xml");
			assertEquals(0, r.exit(), r.out());
			assertEquals(c, generated("lamp.c"), model.get(0));
			assertEquals(h, generated("lamp.h"), model.get(0));
			assertEquals(0, ProgramRun.run(dir, "", "-p", "SSC", "-l", "SSC", "-o", "again", "lamp.xml").exit());
			// Reading SSC and writing it again reproduces the file unchanged.
			assertEquals(Files.readString(dir.resolve("lamp.xml")), Files.readString(dir.resolve("again.xml")));
		}
		// the code parts are kept; the junction and the entry and exit points are resolved into
		// the transitions through them, the incoming action before the leg's, and the result
		// reads back as it is
		assertEquals(0, ProgramRun.run(dir, "", "-p", "SSC", "-l", "SSC", "-o", "points1", "points.xml").exit());
		// Carriage returns are removed, so the checks hold where the writer ends lines with \r\n.
		String xml = Files.readString(dir.resolve("points1.xml")).replace("\r\n", "\n");
		// Each listed fragment must appear in the rewritten file. The joined transitions show the
		// incoming action first, then the leg's action, on separate lines.
		for (String part : List.of("<scxml outputEnabled=\"false\">", "<postAction>x = 0;</postAction>",
				"<includes>#include \"more.h\"</includes>", "<event name=\"e1\" />", "<declaration name=\"x\" type=\"int\" value=\"0\" />",
				"<note>B is left through the exit point</note>", "<state id=\"C\" name=\"C\" history=\"deep\">",
				"source=\"A\" target=\"C\" event=\"e1\">one();\njoined();</transition>", "source=\"B\" target=\"C2\" event=\"enter\">ep();</transition>",
				"source=\"C2\" target=\"B\" event=\"leave\">leaving();\nxp();</transition>", "inner=\"true\">x++;</transition>")) {
			assertTrue(xml.contains(part), part + "\n" + xml);
		}
		assertFalse(xml.contains("junction"), xml);
		assertEquals(0, ProgramRun.run(dir, "", "-p", "SSC", "-l", "SSC", "-o", "points2", "points1.xml").exit());
		// The resolved file reads back unchanged.
		assertEquals(xml, Files.readString(dir.resolve("points2.xml")).replace("\r\n", "\n"));
	}

	@Test
	void regionsMoveTogetherInCAndInTheSimulator() throws Exception {
		ProgramRun.copy(dir, "actions.h", "ssc/fan.xml", "ssc/fan_driver.c");
		// No -l, so the default output, fan.c, is compiled with the driver below.
		assertEquals(0, ProgramRun.run(dir, "", "-p", "SSC", "fan.xml").exit());
		// -Werror makes any warning in the generated C fail the test.
		ProgramRun.execOk(dir, "gcc", "-Wall", "-Werror", "-o", "fan", "fan_driver.c", "fan.c");
		// leaving a region leaves every region of its state, and the state
		assertEquals("""
				switch_on Dim Slow entry Off;entry On;entry Dim;
				toggle Bright Fast exit Slow;entry Fast;
				darker Dim Fast exit Bright;entry Dim;
				hot - - exit On;entry Off;
				switch_on Dim Slow entry On;entry Dim;
				""", ProgramRun.execOk(dir, dir.resolve("fan").toString(), "switch_on", "toggle", "darker", "hot", "switch_on"));
		// One simulator command per line on standard input. DUMP prints the active states.
		Result r = ProgramRun.run(dir, "switch_on\ntoggle\nDUMP\ndarker\nDUMP\nhot\nDUMP\n", "-s", "-p", "SSC", "fan.xml");
		assertEquals(0, r.exit(), r.out());
		// the active states of the regions come in no fixed order
		assertTrue(r.out().matches("(?s).*Innermost active state is: (Bright Fast|Fast Bright)\nmsg: darker\nlog_action\\(\"exit Bright\"\\);"
				+ "\nlog_action\\(\"entry Dim\"\\);.*Innermost active state is: (Dim Fast|Fast Dim)\nmsg: hot"
				+ "\nlog_action\\(\"exit On\"\\);\nlog_action\\(\"entry Off\"\\);\n.*Innermost active state is: Off\n.*"), r.out());
		// a deep history of On restores its regions, also behind another state with regions
		Files.writeString(dir.resolve("fan.xml"), Files.readString(dir.resolve("fan.xml")).replace("<state id=\"On\" name=\"On\">",
				"<state id=\"Box\"><region name=\"R1\"><initial id=\"b1\"/><state id=\"X\"/></region><region name=\"R2\"><initial id=\"b2\"/>"
				+ "<state id=\"Y\"/></region></state><state id=\"On\" name=\"On\" history=\"deep\">").replace("<transition id=\"t0\"",
				"<transition id=\"b3\" source=\"b1\" target=\"X\"/><transition id=\"b4\" source=\"b2\" target=\"Y\"/><transition id=\"t0\""));
		r = ProgramRun.run(dir, "switch_on\ntoggle\nswitch_off\nswitch_on\nDUMP\n", "-s", "-p", "SSC", "fan.xml");
		// After switch_off and switch_on, the deep history restores Bright and Fast, not the
		// initial states.
		assertTrue(r.out().matches("(?s).*Innermost active state is: (Bright Fast|Fast Bright)\n.*"), r.out());
	}

	/**
	 * fan.xml with each part replaced by the text after it, generated as C without a reachability
	 * hint, built with its driver and run with the events.
	 */
	private String runFan(List<String> replacements, String... events) throws Exception {
		String xml = Files.readString(Path.of("src/test/resources/ssc/fan.xml"));
		// The list holds pairs, search text then replacement. An odd size makes get(i + 1) fail.
		for (int i = 0; i < replacements.size(); i += 2) {
			// A search text that is not found fails the test at once, instead of running an
			// unchanged model.
			assertTrue(xml.contains(replacements.get(i)), replacements.get(i));
			xml = xml.replace(replacements.get(i), replacements.get(i + 1));
		}
		// The base text is read from the resources on each call, so replacements from earlier
		// calls never pile up.
		Files.writeString(dir.resolve("fan.xml"), xml);
		Result r = ProgramRun.run(dir, "", "-p", "SSC", "fan.xml");
		assertEquals(0, r.exit(), r.out());
		// The generated C must come without a warning that some state cannot be reached.
		assertFalse(r.out().contains("not reachable"), r.out());
		ProgramRun.execOk(dir, "gcc", "-Wall", "-Werror", "-o", "fan", "fan_driver.c", "fan.c");
		List<String> command = new ArrayList<String>(List.of(dir.resolve("fan").toString()));
		command.addAll(List.of(events));
		return ProgramRun.execOk(dir, command.toArray(new String[0]));
	}

	@Test
	void regionsBesideAChoiceWithAJunctionAndEnteredAtOneOfTheirStates() throws Exception {
		ProgramRun.copy(dir, "actions.h", "ssc/fan_driver.c");
		// The exact text of Off's switch_on transition in fan.xml. The replacements below search
		// for it.
		String switchOn = "<transition id=\"t1\" source=\"Off\" target=\"On\" event=\"switch_on\"/>";
		// k1 leads to On when count > 0, written as &gt; in XML. k2 is the else branch: back to
		// Off with count++.
		String branches = "<transition id=\"k1\" source=\"K\" target=\"On\" cond=\"count &gt; 0\"/>"
				+ "<transition id=\"k2\" source=\"K\" target=\"Off\" cond=\"else\">count++;</transition>";
		// a choice beside the state with regions
		assertEquals("""
				switch_on - - entry Off;entry Off;
				switch_on Dim Slow entry On;entry Dim;
				""", runFan(List.of(switchOn, "<choice id=\"K\"/>" + switchOn.replace("\"On\"", "\"K\"") + branches), "switch_on", "switch_on"));
		// a junction's leg into the choice: the choice's one incoming transition is the one into
		// the junction
		String leg = "<transition id=\"j\" source=\"J\" target=\"%s\">log_action(\"leg\");</transition>";
		// The junction sits between Off and the choice. Its leg action is logged before the choice
		// picks a branch, on both events.
		assertEquals("""
				switch_on - - entry Off;leg;entry Off;
				switch_on Dim Slow leg;entry On;entry Dim;
				""", runFan(List.of(switchOn, "<junction id=\"J\"/><choice id=\"K\"/>" + switchOn.replace("\"On\"", "\"J\"")
				+ leg.formatted("K") + branches), "switch_on", "switch_on"));
		// a junction entered from the choice is refused
		Files.writeString(dir.resolve("fan.xml"), Files.readString(Path.of("src/test/resources/ssc/fan.xml")).replace(switchOn,
				"<junction id=\"J\"/><choice id=\"K\"/>" + switchOn.replace("\"On\"", "\"K\"") + leg.formatted("Off")
				+ branches.replace("\"Off\"", "\"J\"")));
		Result r = ProgramRun.run(dir, "", "-p", "SSC", "fan.xml");
		assertEquals(1, r.exit(), r.out());
		// The program stops with exit code 1 and error M1046.
		assertTrue(r.out().contains("M1046: The transitions entering a junction must not start at another pseudostate"), r.out());
		// a junction inside a region: the incoming action, then the leg's
		assertEquals("""
				switch_on Dim Slow entry Off;entry On;entry Dim;
				toggle Bright Fast exit Slow;entry Fast;log_in;leg;
				""", runFan(List.of("<state id=\"Bright\" name=\"Bright\">", "<junction id=\"J\"/><state id=\"Bright\" name=\"Bright\">",
				"target=\"Bright\" event=\"toggle\"/>", "target=\"J\" event=\"toggle\">log_action(\"log_in\");</transition>"
				+ leg.formatted("Bright")), "switch_on", "toggle"));
		// the only way into On is a transition into Bright: the other region starts at its
		// initial state, each time On is entered
		assertEquals("""
				switch_on Bright Slow entry Off;entry On;
				toggle Bright Fast exit Slow;entry Fast;
				hot - - exit Bright;exit On;entry Off;
				switch_on Bright Slow entry On;
				""", runFan(List.of(switchOn, switchOn.replace("\"On\"", "\"Bright\"")), "switch_on", "toggle", "hot", "switch_on"));
		// The simulator must show the same: Bright with Slow after each switch_on, and Bright with
		// Fast after toggle.
		r = ProgramRun.run(dir, "switch_on\nDUMP\ntoggle\nDUMP\nhot\nswitch_on\nDUMP\n", "-s", "-p", "SSC", "fan.xml");
		assertTrue(r.out().matches("(?s).*msg: switch_on\n\nlog_action\\(\"entry On\"\\);\n\n-+\nInnermost active state is: (Bright Slow|Slow Bright)"
				+ "\n.*: (Bright Fast|Fast Bright)\n.*msg: switch_on\n\nlog_action\\(\"entry On\"\\);\n\n-+\n.*: (Bright Slow|Slow Bright)\n.*"), r.out());
	}

	@Test
	void malformedFileStops() throws Exception {
		// broken.xml is not well formed, and other.xml is well formed but has no scxml root. Both
		// end with the same message.
		Files.writeString(dir.resolve("broken.xml"), "<scxml><state id=\"A\">");
		Files.writeString(dir.resolve("other.xml"), "<model/>");
		for (String file : List.of("broken.xml", "other.xml")) {
			Result r = ProgramRun.run(dir, "", "-p", "SSC", file);
			assertEquals(1, r.exit());
			assertTrue(r.out().contains("The statediagram.model file could not be found or is not well formed."), r.out());
		}
	}

	@Test
	void readsEveryElementKind() throws Exception {
		XmlModelReader reader = new XmlModelReader();
		// Read directly, with no program run, so the model's parts can be inspected.
		reader.parseElement(new SAXBuilder().build("src/test/resources/ssc/points.xml").getRootElement());
		StateMachine2 tree = reader.getStates();
		assertFalse(reader.isOutputEnabled());
		assertEquals("#include \"points.h\"", reader.getHeader());
		assertEquals("x = 0;", reader.getActions().getSecond());
		assertEquals("0", reader.getVariables().get(0).initValue);
		State c = tree.getStateById("C");
		assertEquals(State.HistoryMode.DEEP, c.getHistoryMode());
		assertEquals("leave_C();", c.getExitAction());
		assertTrue(tree.getStateById("i1").isInitialState());
		assertEquals("i1", tree.getStateById("i1").getName());
		assertEquals("Busy", tree.getStateById("C2").getName());
		assertEquals("busy();", tree.getStateById("C2").getDoAction());
		assertTrue(tree.getStateById("F").isFinal());
		Junction junction = tree.getJunctions().get(0);
		assertEquals(List.of("t1", "t2"), junction.getIncomingIds());
		assertEquals(List.of("t3"), junction.getOutgoingIds());
		assertEquals(List.of("t10"), tree.getEntryPoints().get(0).getOutgoingIds());
		assertEquals("xp", tree.getExitPoints().get(0).getName());
		assertEquals(List.of("t11"), tree.getExitPoints().get(0).getIncomingIds());
		OrderedTransitions choice = (OrderedTransitions) tree.getStateById("K");
		assertEquals(List.of("t7", "t8"), choice.getOutgoingIds());
		// Indexes 14 and 7 follow the transitions' order in points.xml. Reordering that file moves
		// them.
		assertTrue(reader.getTransitions().get(14).isInner());
		assertEquals("x > 0", reader.getTransitions().get(7).getGuard());

		reader = new XmlModelReader();
		reader.parseElement(new SAXBuilder().build("src/test/resources/ssc/fan.xml").getRootElement());
		State on = reader.getStates().getStateById("On");
		// On has regions but is not composite: its content sits in the regions.
		assertFalse(on.isComposite());
		List<Transition> regions = on.getRegions();
		assertEquals("Light", regions.get(1).getName());
		// true includes the region's initial pseudostate, listed first, before the states in file
		// order.
		assertEquals(List.of("i2", "Slow", "Fast"), regions.get(0).getStateNames(true));
	}
}
