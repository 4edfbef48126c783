/*
 * Checks that the PlantUML reader and the draw.io reader turn the lamp model into the same
 * content, then checks reader edge cases on inline draw.io XML and on PlantUML text written to
 * temporary files. Each test builds a reader, parses, and asserts on its getStates tree and its
 * getTransitions list. Transitions are looked up by source id, event and guard rather than by
 * position. The ids differ between the formats: state names in the PlantUML file, lowercase cell
 * ids in the draw.io file. So assertLamp takes the ids as arguments and runs the same checks on
 * both readers. CodegenConfig is a shared singleton: it is loaded once before all tests, and the
 * draw.io tests set its model class path right before parsing.
 */
package statediagram.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import codegen.CodegenConfig;
import statediagram.drawio.DrawioStateParser;
import statediagram.model.OrderedTransitions;
import statediagram.model.State;
import statediagram.model.StateMachine2;
import statediagram.model.Transition2;

/**
 * The lamp model read from PlantUML and from draw.io: what the model holds.
 */
class ReaderTest {

	@BeforeAll
	static void configure() {
		// The name must be set before loadConfiguration runs. Each test class in this package
		// opens with the same two calls, so each one starts from the same configuration.
		CodegenConfig.getInstance().setConfigFileName("no-such.cfg");
		CodegenConfig.getInstance().loadConfiguration();
	}

	/**
	 * Returns the first transition in the reader's order whose fields match, and fails with the
	 * wanted key if none does. Event and guard go through String.valueOf, so a null argument
	 * matches a null field: find(reader, "Check", null, "else") compares "null" with "null" for
	 * the event.
	 */
	private static Transition2 find(ModelReader reader, String sourceId, String event, String guard) {
		for (Transition2 t : reader.getTransitions()) {
			if (t.getSourceId().equals(sourceId) && String.valueOf(t.getEvent()).equals(String.valueOf(event))
					&& String.valueOf(t.getGuard()).equals(String.valueOf(guard))) {
				return t;
			}
		}
		throw new AssertionError("no transition " + sourceId + " " + event + "[" + guard + "]");
	}

	/**
	 * Keeps the list's order, so assertions on the result also check the order of the children.
	 */
	private static List<String> names(List<State> states) {
		List<String> names = new ArrayList<String>();
		for (State s : states) {
			names.add(s.getName());
		}
		return names;
	}

	/** the parts both readers must give: hierarchy, actions, transitions and the choice */
	private static void assertLamp(ModelReader reader, String on, String dim, String bright, String off, String check) {
		StateMachine2 tree = reader.getStates();
		State onState = tree.getStateById(on);
		assertEquals("On", onState.getName());
		// The order counts: Dim must come before Bright.
		assertEquals(List.of("Dim", "Bright"), names(tree.getChildren(onState, false)));
		assertEquals("log_action(\"entry Off\");", tree.getStateById(off).getEntryAction());
		assertEquals("log_action(\"do Dim\");", tree.getStateById(dim).getDoAction());
		assertEquals("log_action(\"entry Bright\");", tree.getStateById(bright).getEntryAction());
		// Only a prefix is checked, because the draw.io exit action carries a second line (see
		// readsDrawIo).
		assertTrue(onState.getExitAction().startsWith("log_action(\"exit On\");"));

		// Keyed by source and event; the null guard means the transition has no guard.
		Transition2 switchOn = find(reader, off, "switch_on", null);
		assertEquals(on, switchOn.getTargetId());
		assertEquals("count++;", switchOn.getAction());
		assertEquals(dim, find(reader, bright, "darker", null).getTargetId());
		Transition2 tick = find(reader, off, "tick", null);
		// tick stays in Off, so it must be marked inner rather than being an exit and re-entry.
		assertTrue(tick.isInner());
		assertEquals("log_action(\"tick\");", tick.getAction());

		// The choice is a state in the tree, and the cast only works if the reader built it as
		// OrderedTransitions.
		OrderedTransitions choice = (OrderedTransitions) tree.getStateById(check);
		assertEquals("Check", choice.getName());
		// The choice has exactly one incoming transition, the one from On on check. Its outgoing
		// list keeps the guarded branch before the else branch.
		assertEquals(List.of(find(reader, on, "check", null).getId()), choice.getIncomingIds());
		assertEquals(List.of(find(reader, check, null, "count > 1").getId(), find(reader, check, null, "else").getId()),
				choice.getOutgoingIds());
		assertEquals(on, find(reader, check, null, "else").getTargetId());
	}

	@Test
	void readsPlantUml() throws Exception {
		PlantUmlParser reader = new PlantUmlParser();
		// The path is relative, so the test expects the project root as its working directory.
		reader.parseFile("src/test/resources/lamp.puml");
		assertLamp(reader, "On", "Dim", "Bright", "Off", "Check");
		StateMachine2 tree = reader.getStates();
		// Flat history on On is a PlantUML-only assertion. The draw.io model is not checked for
		// it.
		assertEquals(State.HistoryMode.FLAT, tree.getStateById("On").getHistoryMode());
		// a one-line note does not swallow the lines after it
		assertEquals("the lamp is dim", tree.getStateById("Dim").getNote());
		assertTrue(reader.getHeader().contains("#include \"actions.h\""));
	}

	@Test
	void readsDrawIo() throws Exception {
		// The parser reads the class path from the singleton, so the value has to be set before
		// parseElement. It stays set after this test ends.
		CodegenConfig.getInstance().setModelClassPath("Lamp");
		DrawioStateParser reader = new DrawioStateParser();
		// SAXBuilder treats the string as a system id, resolved like the relative path above.
		reader.parseElement(new SAXBuilder().build("src/test/resources/lamp.drawio").getRootElement());
		assertLamp(reader, "on", "dim", "bright", "off", "check");
		// a text cell: the line after the exit action continues it
		assertEquals("log_action(\"exit On\");\ncount = count + 0;", reader.getStates().getStateById("on").getExitAction());
		assertTrue(reader.getHeader().contains("#include \"actions.h\""));
	}

	@Test
	void readsNestedContainersAndEdgesBetweenTexts() throws Exception {
		// a note without a value, "A" at the omitted coordinate zero, "B" at a fractional one and
		// listed before "A"; the edge "go" runs between the texts of C and D
		CodegenConfig.getInstance().setModelClassPath("Nest");
		DrawioStateParser reader = new DrawioStateParser();
		// Every cell names parent "1", yet the test expects A to hold B and D, and B to hold C.
		// The nesting therefore comes from the geometry: A spans 0..600 by 0..300, B spans
		// 20.5..320.5 by 30..230 and so holds C at 40,60, while D at 400,60 lies in A but outside
		// B. B comes before A in the file and still ends up as A's child.
		reader.parseElement(new SAXBuilder().build(new StringReader("""
				<mxfile><diagram name="Nest"><mxGraphModel><root>
				<mxCell id="0"/><mxCell id="1" parent="0"/>
				<mxCell id="note" style="shape=mxgraph.basic.document;" vertex="1" parent="1"><mxGeometry x="20" y="400" width="100" height="40" as="geometry"/></mxCell>
				<mxCell id="b" value="B" style="swimlane;" vertex="1" parent="1"><mxGeometry x="20.5" y="30" width="300" height="200" as="geometry"/></mxCell>
				<mxCell id="a" value="A" style="swimlane;" vertex="1" parent="1"><mxGeometry width="600" height="300" as="geometry"/></mxCell>
				<mxCell id="c" value="C" style="rounded=1;" vertex="1" parent="1"><mxGeometry x="40" y="60" width="80" height="40" as="geometry"/></mxCell>
				<mxCell id="d" value="D" style="rounded=1;" vertex="1" parent="1"><mxGeometry x="400" y="60" width="80" height="40" as="geometry"/></mxCell>
				<mxCell id="ctext" value="entry / x();" style="text;" vertex="1" parent="c"><mxGeometry x="5" y="20" width="70" height="15" as="geometry"/></mxCell>
				<mxCell id="dtext" value="exit / y();" style="text;" vertex="1" parent="d"><mxGeometry x="5" y="20" width="70" height="15" as="geometry"/></mxCell>
				<mxCell id="e1" value="go" edge="1" parent="1" source="ctext" target="dtext"><mxGeometry relative="1" as="geometry"/></mxCell>
				</root></mxGraphModel></diagram></mxfile>
				""")).getRootElement());
		StateMachine2 tree = reader.getStates();
		assertEquals(List.of("B", "D"), names(tree.getChildren(tree.getStateById("a"), false)));
		assertEquals(List.of("C"), names(tree.getChildren(tree.getStateById("b"), false)));
		// The edge's ends are text cells inside c and d, and the transition is reported between
		// the states themselves.
		assertEquals("d", find(reader, "c", "go", null).getTargetId());
	}

	/** reads the PlantUML text from a file in dir */
	private static PlantUmlParser parse(Path dir, String text) throws Exception {
		// The file is always named model.puml, so each test needs its own dir, which @TempDir
		// provides.
		Path model = dir.resolve("model.puml");
		Files.writeString(model, text);
		PlantUmlParser reader = new PlantUmlParser();
		reader.parseFile(model.toString());
		return reader;
	}

	@Test
	void readsFloatingNotesAndAColonAtTheTarget(@TempDir Path dir) throws Exception {
		// Covers a single-dash arrow, spaces around the colon after the target, a multi-line
		// floating note carrying a directive, a one-line floating note, and a one-line note
		// attached to On.
		PlantUmlParser reader = parse(dir, """
				@startuml
				[*] --> Off
				Off --> On: switch_on
				On -> Off: switch_off
				note as N1
				action: before();
				end note
				note "the lamp" as N2
				note left of On: lit
				On --> Off : tick
				@enduml
				""");
		assertEquals("On", find(reader, "Off", "switch_on", null).getTargetId());
		assertEquals("Off", find(reader, "On", "switch_off", null).getTargetId());
		assertEquals("Off", find(reader, "On", "tick", null).getTargetId());
		// Only Off and On are states: neither floating note N1 nor N2 adds one.
		assertEquals(List.of("Off", "On"), names(reader.getStates().getNamedTopStates()));
		assertEquals("lit", reader.getStates().getStateById("On").getNote());
		// The directive's text starts right after the colon, so it keeps its leading space and
		// ends with the note line's newline.
		assertEquals(" before();\n", reader.getActions().getFirst());
	}

	@Test
	void setsAHistoryMarkOnAStateNamedBefore(@TempDir Path dir) throws Exception {
		// B[H] and C[H*] mark the state in its declaration. D[H] marks D while it is used as a
		// transition source, after A --> D has already named D.
		StateMachine2 tree = parse(dir, """
				@startuml
				[*] --> A
				A --> B : go
				A --> C : deep
				A --> D : flat
				state B[H] {
				  [*] --> B1
				}
				state C[H*] {
				  [*] --> C1
				}
				D[H] --> A : back
				@enduml
				""").getStates();
		assertEquals(State.HistoryMode.FLAT, tree.getStateById("B").getHistoryMode());
		assertEquals(State.HistoryMode.DEEP, tree.getStateById("C").getHistoryMode());
		assertEquals(State.HistoryMode.FLAT, tree.getStateById("D").getHistoryMode());
	}

	@Test
	void noteDirectiveTakesTheTextUpToTheNextOne(@TempDir Path dir) throws Exception {
		PlantUmlParser reader = parse(dir, """
				@startuml
				[*] --> Off
				Off --> On : flip
				note left of Off
				action: before();
				postAction: after();
				end note
				@enduml
				""");
		// action: runs up to the next directive, postAction:, which runs to the end of the note.
		// Each directive keeps its leading space and trailing newline.
		assertEquals(List.of(" before();\n", " after();\n"), List.of(reader.getActions().getFirst(), reader.getActions().getSecond()));
	}
}
