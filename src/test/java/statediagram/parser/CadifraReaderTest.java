/*
 * Tests the Cadifra reader in two ways. First, oven.cdd is generated to C through the program and
 * compared file by file with the C generated from oven.puml. Second, XML built in memory or read
 * from oven.cdd is parsed straight into a CadifraModelReader, whose states, transitions and note
 * directives are then inspected. The shape helper sets each box's rectangle, so nesting and
 * adjacency follow from the coordinates the test chooses. The configuration singleton is loaded
 * once, before any test, from a file name the tests never create.
 */
package statediagram.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import codegen.ProgramRun;
import statediagram.model.OrderedTransitions;
import statediagram.model.State;
import statediagram.model.StateMachine2;
import statediagram.model.Transition2;

/**
 * The Cadifra reader: the oven drawing generates the C code of its PlantUML twin, and every kind
 * of shape is read as the model needs it.
 */
class CadifraReaderTest {

	/**
	 * Each test gets its own folder. generate makes a subfolder in it per call.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void configure() {
		// The file name must be set before loadConfiguration, because loading reads whatever name
		// is set at that moment.
		CodegenConfig.getInstance().setConfigFileName("no-such.cfg");
		CodegenConfig.getInstance().loadConfiguration();
	}

	/** runs Main on a copy of the model in its own folder and returns the generated files */
	private List<String> generate(String model, String... args) throws Exception {
		// The folder name joins the first two arguments, giving for example "-pPlantUML", "-lcx"
		// or "-pCADIFRA". The three generations in one test therefore never overwrite each other.
		Path folder = Files.createDirectories(dir.resolve(args[0] + args[1]));
		ProgramRun.copy(folder, "cadifra/" + model);
		ProgramRun.Result r = ProgramRun.run(folder, "", args);
		assertEquals(0, r.exit(), r.out());
		List<String> files = new ArrayList<String>();
		for (String f : List.of("oven.c", "oven.h", "oven_ext.h", "oven_dbg.h")) {
			// the first two lines name the model file and the time
			String text = Files.readString(folder.resolve(f));
			// For "a\nb\nc", the first newline is at 1 and the second at 3, so substring(3) keeps
			// "\nc" and drops the first two lines. A file with fewer than two newlines would make
			// substring(-1) throw.
			files.add(text.substring(text.indexOf('\n', text.indexOf('\n') + 1)));
		}
		// The list keeps the fixed file order, so comparing two lists compares matching files.
		return files;
	}

	private static CadifraModelReader read(String page) throws Exception {
		CadifraModelReader reader = new CadifraModelReader();
		// The page fragment is wrapped in a namespaced Document and Page, the root a whole drawing
		// would have.
		reader.parseElement(new SAXBuilder().build(new StringReader(
				"<Document xmlns=\"http://www.cadifra.com/schema/1.0\"><Page>" + page + "</Page></Document>")).getRootElement());
		return reader;
	}

	private static CadifraModelReader oven() throws Exception {
		CadifraModelReader reader = new CadifraModelReader();
		// The path is relative to the working directory, not the class path.
		reader.parseElement(new SAXBuilder().build("src/test/resources/cadifra/oven.cdd").getRootElement());
		return reader;
	}

	private static Transition2 from(ModelReader reader, String source, String event) {
		for (Transition2 t : reader.getTransitions()) {
			// String.valueOf turns a null event into "null", so from(reader, "Init1", "null")
			// finds an event-less transition. The first match wins.
			if (t.getSourceId().equals(source) && String.valueOf(t.getEvent()).equals(String.valueOf(event))) {
				return t;
			}
		}
		// If no transition matches, this throws an AssertionError naming the source and the event.
		throw new AssertionError("no transition " + source + " " + event);
	}

	/**
	 * The box is a square with Right = left + size and Bottom = top + size. shape("State", "b", 0,
	 * 10, 50, ...) spans 0..50 by 10..60.
	 */
	private static String shape(String kind, String id, int left, int top, int size, String text) {
		return "<" + kind + " id=\"" + id + "\"><Rectangle Left=\"" + left + "\" Top=\"" + top + "\" Right=\"" + (left + size)
				+ "\" Bottom=\"" + (top + size) + "\"/><Text>" + text + "</Text></" + kind + ">";
	}

	@Test
	void generatesTheCOfThePlantUmlModel() throws Exception {
		List<String> plantUml = generate("oven.puml", "-p", "PlantUML", "oven.puml");
		// no -p: Cadifra is the default tool
		assertEquals(plantUml, generate("oven.cdd", "-l", "cx", "oven.cdd"));
		assertEquals(plantUml, generate("oven.cdd", "-p", "CADIFRA", "oven.cdd"));
	}

	@Test
	void nestsStateBoxesAndReadsTheirText() throws Exception {
		CadifraModelReader reader = oven();
		StateMachine2 tree = reader.getStates();
		List<String> top = new ArrayList<String>();
		for (State s : tree.getTopStates()) {
			top.add(s.getName());
		}
		assertEquals(List.of("Init0", "Idle", "Cooking", "Final0"), top);
		State cooking = tree.getStateById("Cooking");
		assertEquals(List.of("Init1", "Heat", "Keep"), cooking.getChildren().stream().map(State::getName).toList());
		assertEquals("heater(1);", cooking.getEntryAction());
		assertEquals("heater(0);", cooking.getExitAction());
		assertEquals("ticks++;", tree.getStateById("Heat").getDoAction());
		assertTrue(from(reader, "Idle", "tick").isInner());

		// a box touching its neighbour's border lies beside it; a line that starts no part continues one
		CadifraModelReader touching = read(shape("State", "a", 0, 0, 100, "<p>A</p>")
				+ shape("State", "b", 0, 10, 50, "<p>B</p><p>exit / x();</p><p>y();</p>"));
		// B (0..50 by 10..60) lies within A's 0..100 square but shares A's left border at 0, so
		// both are read as top states.
		assertEquals(List.of("A", "B"), touching.getStates().getTopStates().stream().map(State::getName).toList());
		// "exit / x();" starts the exit action, and the following paragraph "y();" is joined to it
		// with a newline.
		assertEquals("x();\ny();", touching.getStates().getStateById("B").getExitAction());
	}

	@Test
	void readsInitialFinalHistoryAndChoiceShapes() throws Exception {
		CadifraModelReader reader = oven();
		StateMachine2 tree = reader.getStates();
		assertTrue(tree.getStateById("Init1").isInitialState());
		// The initial shape's event-less arrow leads to Heat.
		assertEquals("Heat", from(reader, "Init1", "null").getTargetId());
		assertTrue(tree.getStateById("Final0").isFinal());
		assertEquals(State.HistoryMode.FLAT, tree.getStateById("Cooking").getHistoryMode());
		// the arrow into the history shape enters its box
		assertEquals("Cooking", from(reader, "Idle", "start").getTargetId());

		OrderedTransitions check = (OrderedTransitions) tree.getStateById("Check");
		// The choice keeps the ids of the arrows into and out of it, the outgoing ones in the
		// order shown.
		assertEquals(List.of("r17"), check.getIncomingIds());
		assertEquals(List.of("r18", "r19"), check.getOutgoingIds());

		// The deep history shape (10..30) lies inside A (0..100), which makes A's history DEEP.
		// The choice at 200 lies outside every box.
		CadifraModelReader deep = read(shape("State", "a", 0, 0, 100, "<p>A</p>") + shape("DeepHistoryState", "h", 10, 10, 20, "")
				+ shape("Choice", "c", 200, 0, 20, ""));
		assertEquals(State.HistoryMode.DEEP, deep.getStates().getStateById("A").getHistoryMode());
		// The choice is named Choice0, not after its id "c".
		assertEquals("Choice0", ((OrderedTransitions) deep.getStates().getChoices().get(0)).getName());
	}

	@Test
	void readsArrowLabels() throws Exception {
		Transition2 hot = from(oven(), "Heat", "hot");
		assertEquals("temp > 200", hot.getGuard());
		assertEquals("lamp(1);", hot.getAction());
		assertEquals("ticks > 3", from(oven(), "Check", "null").getGuard());

		CadifraModelReader reader = read(shape("State", "a", 0, 0, 50, "<p>A</p>") + shape("State", "b", 100, 0, 50, "<p>B</p>")
				+ "<Transition><Begin idref=\"a\"/><End idref=\"b\"/><Text><p>go [ok] / x();</p><p>y();</p></Text></Transition>");
		Transition2 go = from(reader, "A", "go");
		assertEquals("B", go.getTargetId());
		assertEquals("x();\ny();", go.getAction());
	}

	@Test
	void readsTheDirectivesOfNotes() throws Exception {
		CadifraModelReader reader = read("<Note><Text><p>action: a();</p></Text></Note>"
				+ "<Note><Text><p>header: #include \"h.h\"</p><p>postAction: p();</p></Text></Note>");
		// The first note's action keeps its leading space and gains a trailing newline.
		assertEquals(" a();\n", reader.getActions().getFirst());
		// the header takes the rest of its note
		assertEquals(" #include \"h.h\"\npostAction: p();\n", reader.getHeader());
		// Because the header swallowed "postAction: p();", no second action is set.
		assertNull(reader.getActions().getSecond());
	}

	@Test
	void rejectsBrokenDrawings() throws Exception {
		// The four pages are: a box with no text, a history shape in no box, a state with no
		// rectangle, and an arrow ending at an id no shape has. Each one must throw
		// CodeGenException.
		for (String page : List.of(shape("State", "a", 0, 0, 50, ""), shape("HistoryState", "h", 0, 0, 20, ""),
				"<State id=\"a\"><Text><p>A</p></Text></State>",
				shape("State", "a", 0, 0, 50, "<p>A</p>") + "<Transition id=\"t\"><Begin idref=\"a\"/><End idref=\"x\"/></Transition>")) {
			assertThrows(CodeGenException.class, () -> read(page), page);
		}
	}
}
