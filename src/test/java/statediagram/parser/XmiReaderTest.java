/*
 * Runs the program as a child process on tool exports of the lamp model and compares the C files
 * with those from the PlantUML lamp model. The PlantUML output is generated once, cached in a
 * static list and shared by all parameterized cases. Other tests run the program on a fan model
 * and compile its C code, look up elements by path, or feed small inline XMI documents straight to
 * a reader. ProgramRun.run takes a working directory, standard input and arguments, and returns
 * the exit code and the output. The model class path on the shared CodegenConfig is cleared before
 * all tests. The test that sets it puts it back to null in a finally block, so later tests see the
 * same state.
 */
package statediagram.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import codegen.ProgramRun;
import codegen.ProgramRun.Result;
import statediagram.model.State;
import statediagram.model.State.HistoryMode;
import statediagram.model.Transition;
import statediagram.model.Transition2;

/**
 * The readers of UML tools' XMI exports. Through the program: the lamp model in each tool's
 * export form generates the C code of its PlantUML twin; a path that names no class is an error;
 * junctions, entry and exit points, a deep history, a final state, the class's attributes and
 * operations and the notes' directives reach C code that compiles. Then the rules of the shared
 * reading: path lookup, orthogonal regions and pseudostate kinds, trigger, guard and effect text.
 */
class XmiReaderTest {

	/**
	 * Static, so one directory serves the whole class. Each run gets its own subdirectory under
	 * it, through createTempDirectory.
	 */
	@TempDir
	static Path dir;

	/**
	 * Relative to the working directory, which must be the project root.
	 */
	private static final Path DATA = Path.of("src/test/resources/xmi");
	/**
	 * The first %s is filled with the region's content, vertices and transitions. The second takes
	 * elements placed after the state machine, such as signals and events.
	 */
	private static final String MODEL = """
			<uml:Model xmlns:xmi="http://www.omg.org/spec/XMI/20131001" xmlns:uml="http://www.eclipse.org/uml2/5.0.0/UML" name="M">
			<packagedElement xmi:type="uml:StateMachine" xmi:id="sm"><region xmi:id="r">%s</region></packagedElement>%s</uml:Model>""";

	/** the C files of the PlantUML lamp model */
	private static List<String> twin;

	@BeforeAll
	static void configure() {
		CodegenConfig.getInstance().setConfigFileName("no-such.cfg");
		CodegenConfig.getInstance().loadConfiguration();
		// Cleared because the singleton may still hold a path set elsewhere, for example
		// ReaderTest's "Lamp" or "Nest".
		CodegenConfig.getInstance().setModelClassPath(null);
	}

	/** the generated lamp files without their first lines, which name the model file and the time */
	static List<String> lampFiles(Path d) throws Exception {
		List<String> files = new ArrayList<String>();
		// The four files are always read in this order, so two lists compare file by file.
		for (String f : List.of("lamp.c", "lamp.h", "lamp_ext.h", "lamp_dbg.h")) {
			List<String> lines = Files.readAllLines(d.resolve(f));
			files.add(String.join("\n", lines.subList(2, lines.size())));
		}
		return files;
	}

	/** the C files of the PlantUML lamp model; the attribute the XMI class declares comes from the configuration */
	private static synchronized List<String> plantUml() throws Exception {
		// Lazy and synchronized: the first call runs the program, and later calls, including other
		// parameterized cases, get the same list.
		if (twin == null) {
			Path d = copy("lamp.puml");
			// The configuration is written into d, the directory the program runs in, before the
			// run. It declares the int attribute count with the value 0 for the PlantUML model.
			Files.writeString(d.resolve("codegen.cfg"),
					"INSTANCE_ATTRIBUTE_0=count\nINSTANCE_ATTRIBUTE_TYPE_0=int\nINSTANCE_ATTRIBUTE_DEFAULT_VALUE_0=0\n");
			// -l picks the output language and -p the reader, the same as in the tool runs below.
			// Only the -p value and the input file differ between the two.
			assertEquals(0, ProgramRun.run(d, "", "-l", "cx", "-p", "PlantUML", "lamp.puml").exit());
			twin = lampFiles(d);
		}
		return twin;
	}

	private static Path copy(String file) throws Exception {
		// The file name serves as the directory prefix, so calls with the same file still get
		// separate directories.
		Path d = Files.createTempDirectory(dir, file);
		Files.copy(DATA.resolve(file), d.resolve(file));
		return d;
	}

	/** MD, UModel and MM write the OMG's canonical XMI, Modelio and Papyrus Eclipse UML2 XMI: one file each */
	@ParameterizedTest
	@CsvSource({ "EA, ea.xmi, Model:Lamp", "MD, omg.xmi, Model:Lamp", "UMODEL, omg.xmi, Model:Lamp", "MM, omg.xmi, Model:Lamp",
			"VP, vp.xmi, lamp:Lamp", "Modelio, lamp.uml, Model:house:Lamp", "Papyrus, lamp.uml,", "StarUML, staruml.xmi,",
			"ARGOUML, argouml.xmi, untitledModel:Lamp" })
	void generatesTheCOfThePlantUmlModel(String tool, String file, String path) throws Exception {
		// Each parameterized case gets a fresh directory named after the tool.
		Path d = Files.createTempDirectory(dir, tool);
		// Each export is copied as lamp.xmi, whatever its own name, so the generated files are
		// named lamp.* like the PlantUML twin's.
		Files.copy(DATA.resolve(file), d.resolve("lamp.xmi"));
		List<String> args = new ArrayList<String>(List.of("-l", "cx", "-p", tool, "lamp.xmi"));
		// An empty third CSV column reaches the method as null, and then no -t is passed. The
		// Papyrus and StarUML rows do not pass one.
		if (path != null) {
			// Inserted at index 0, so -t and its path come before the other options.
			args.addAll(0, List.of("-t", path));
		}
		Result r = ProgramRun.run(d, "", args.toArray(new String[0]));
		// The program's output is the failure message, so a failed read shows its reason.
		assertEquals(0, r.exit(), r.out());
		assertEquals(plantUml(), lampFiles(d));
	}

	@Test
	void failsOnAPathThatNamesNoClass() throws Exception {
		// "Lump" differs from the class name Lamp, so the lookup fails at the last part of the
		// path.
		Result r = ProgramRun.run(copy("ea.xmi"), "", "-p", "EA", "-t", "Model:Lump", "ea.xmi");
		// Exit code 1, with the message naming both the whole path and the part that was not
		// found.
		assertEquals(1, r.exit());
		assertTrue(r.out().contains("The path 'Model:Lump' names no class in the model file: no element 'Lump' found."), r.out());
	}

	@Test
	void generatesJunctionsConnectionPointsAndClassFeatures() throws Exception {
		Path d = copy("fan.uml");
		Result r = ProgramRun.run(d, "", "-l", "cx", "-p", "Papyrus", "fan.uml");
		assertEquals(0, r.exit(), r.out());
		// Compiles only (-c), with no driver, to check that the generated file is valid C.
		ProgramRun.execOk(d, "gcc", "-c", "fan.c");
		String c = Files.readString(d.resolve("fan.c"));
		String h = Files.readString(d.resolve("fan.h"));
		// go leads through the junction and the entry point into W2; done through the exit point to Run
		assertTrue(c.contains("case Idle:\n        if(msg==(FAN_EVENT_T)go){\n            (&instanceVarCopy)->stateVar = Work;\n"
				+ "            (&instanceVarCopy)->stateVarWork = W2;"), c);
		assertTrue(c.contains("if(msg==(FAN_EVENT_T)done){\n                (&instanceVarCopy)->stateVar = Run;"), c);
		assertTrue(c.contains("void fanResetHistoryWork("), c);
		assertTrue(c.contains("case Final0:"), c);
		// The class operation becomes a C function whose first parameter is the instance data
		// pointer, followed by the operation's own parameters.
		assertTrue(c.contains("int boost(struct FAN_INSTANCEDATA * const instanceVar, int level) {\n\t\t    return level;"), c);
		assertTrue(c.contains("void fan_action(void);") && c.contains("    /* action code */\n     fan_action();"), c);
		// The attribute's type and default value reach the header, next to the init comment.
		assertTrue(h.contains("double speed;") && h.contains("1.5 /* init for user defined attribute speed */"), h);
	}

	@Test
	void findsTheElementAPathNames() throws Exception {
		// EA's extension names the class too, by reference: the definition is found
		Element ea = new SAXBuilder().build(DATA.resolve("ea.xmi").toFile()).getRootElement();
		// The lookup returns the element that defines the class, not the extension element that
		// refers to it.
		assertEquals("packagedElement", XmiModelReader.findElement(ea, "Model:Lamp").getName());
		// the first part may name the root itself; a path may leave out packages
		Element uml = new SAXBuilder().build(DATA.resolve("lamp.uml").toFile()).getRootElement();
		// "Model" matches the root element itself, and the package "house" may be left out. Both
		// paths must find the same element.
		assertEquals(XmiModelReader.findElement(uml, "Model:house:Lamp"), XmiModelReader.findElement(uml, "Model:Lamp"));
	}

	private static ModelReader read(String vertices, String elements) throws Exception {
		// The template uses the Eclipse UML2 namespace, which this reader handles.
		ModelReader reader = new ModelioModelReader();
		reader.parseElement(new SAXBuilder().build(new StringReader(MODEL.formatted(vertices, elements))).getRootElement());
		return reader;
	}

	@Test
	void readsOrthogonalRegionsAndPseudostateKinds() throws Exception {
		// Run has two regions. The first is named A; the second has no name and holds a deep
		// history pseudostate next to B1.
		String run = """
				<subvertex xmi:type="uml:State" xmi:id="run" name="Run"><ownedComment xmi:id="n"><body>running</body></ownedComment>
				<region xmi:id="ra" name="A"><subvertex xmi:type="uml:State" xmi:id="a" name="A1"/></region>
				<region xmi:id="rb"><subvertex xmi:type="uml:Pseudostate" xmi:id="h" kind="deepHistory"/>
				<subvertex xmi:type="uml:State" xmi:id="b" name="B1"/></region></subvertex>""";
		State state = read(run, "").getStates().getStateById("Run");
		// a comment that names nothing is about the element that owns it
		assertEquals("running", state.getNote());
		// The history pseudostate sits inside region rb, yet its kind sets the history mode of
		// Run, the state that owns the region.
		assertEquals(HistoryMode.DEEP, state.getHistoryMode());
		List<String> regions = new ArrayList<String>();
		for (Transition region : state.getRegions()) {
			regions.add(region.getName() + ":" + region.getHierarchy().getTopStates().get(0).getName());
		}
		// A region without a name is named after its state, "Region", and its position counted
		// from 1: Run's second region gives RunRegion2.
		assertEquals(List.of("A:A1", "RunRegion2:B1"), regions);
		// The fork kind makes parsing throw, and the message gives the kind and the pseudostate's
		// id, h.
		CodeGenException e = assertThrows(CodeGenException.class, () -> read(run.replace("deepHistory", "fork"), ""));
		assertEquals("Pseudostates of kind fork are not supported (h).", e.getMessage());
	}

	@Test
	void readsTriggerGuardAndEffectText() throws Exception {
		// t1 refers to its guard by id, to an ownedRule with an OpaqueExpression, and its trigger
		// refers to event e1, which refers to the signal named go. t2 is internal, its trigger has
		// a name but no event, its guard is an inline LiteralString, and its effect is an Activity
		// with only a name.
		List<Transition2> transitions = read("""
				<subvertex xmi:type="uml:State" xmi:id="s" name="S"/>
				<transition xmi:id="t1" source="s" target="s" guard="k"><trigger xmi:id="g1" name="trigger" event="e1"/>
				<ownedRule xmi:id="k" name="rule"><specification xmi:type="uml:OpaqueExpression"><body>x &gt; 1</body></specification></ownedRule>
				<effect xmi:type="uml:OpaqueBehavior" xmi:id="b1" name="named"><body>a();</body></effect></transition>
				<transition xmi:id="t2" kind="internal" source="s" target="s"><trigger xmi:id="g2" name="stop"/>
				<guard xmi:type="uml:Constraint" xmi:id="k2"><specification xmi:type="uml:LiteralString" value="y"/></guard>
				<effect xmi:type="uml:Activity" xmi:id="b2" name="b();"/></transition>""", """
				<packagedElement xmi:type="uml:Signal" xmi:id="sg" name="go"/>
				<packagedElement xmi:type="uml:SignalEvent" xmi:id="e1" name="SignalEvent1" signal="sg"/>""").getTransitions();
		// the signal's name before the event's and the trigger's; a body before a name
		assertEquals("go [x > 1] / a(); inner=false", text(transitions.get(0)));
		// the trigger's name without an event; a value; a name without a body
		assertEquals("stop [y] / b(); inner=true", text(transitions.get(1)));
	}

	@Test
	void argoUmlReadsConcurrentRegionsInternalTransitionsAndMethods() throws Exception {
		// The older XMI 1.2 form, where xmi.id and xmi.idref link the parts. Run is concurrent
		// with two CompositeState regions, one of them with an empty name, and A1 owns an internal
		// transition on the signal event tick.
		String xmi = """
				<XMI xmi.version='1.2' xmlns:UML='org.omg.xmi.namespace.UML'><XMI.content><UML:Model xmi.id='m' name='M'><UML:Namespace.ownedElement>
				<UML:DataType xmi.id='int' name='Integer'/><UML:SignalEvent xmi.id='e' name='tick'/><UML:Class xmi.id='c' name='Fan'><UML:Classifier.feature>
				<UML:Operation xmi.id='o' name='boost'><UML:BehavioralFeature.parameter>
				<UML:Parameter xmi.id='p1' kind='return'><UML:Parameter.type><UML:DataType xmi.idref='int'/></UML:Parameter.type></UML:Parameter>
				<UML:Parameter xmi.id='p2' name='level' kind='in'><UML:Parameter.type><UML:DataType xmi.idref='int'/></UML:Parameter.type></UML:Parameter>
				</UML:BehavioralFeature.parameter></UML:Operation>
				<UML:Method xmi.id='mb'><UML:Method.body><UML:ProcedureExpression xmi.id='pe' body='return level;'/></UML:Method.body>
				<UML:Method.specification><UML:Operation xmi.idref='o'/></UML:Method.specification></UML:Method></UML:Classifier.feature>
				<UML:Namespace.ownedElement><UML:StateMachine xmi.id='sm'><UML:StateMachine.top><UML:CompositeState xmi.id='top' name='top'>
				<UML:CompositeState.subvertex><UML:CompositeState xmi.id='run' name='Run' isConcurrent='true'><UML:CompositeState.subvertex>
				<UML:CompositeState xmi.id='ra' name='A'><UML:CompositeState.subvertex><UML:SimpleState xmi.id='a1' name='A1'><UML:State.internalTransition><UML:Transition xmi.id='t'>
				<UML:Transition.trigger><UML:SignalEvent xmi.idref='e'/></UML:Transition.trigger></UML:Transition></UML:State.internalTransition></UML:SimpleState></UML:CompositeState.subvertex></UML:CompositeState>
				<UML:CompositeState xmi.id='rb' name=''><UML:CompositeState.subvertex><UML:SimpleState xmi.id='b1' name='B1'/></UML:CompositeState.subvertex></UML:CompositeState>
				</UML:CompositeState.subvertex></UML:CompositeState></UML:CompositeState.subvertex></UML:CompositeState></UML:StateMachine.top>
				</UML:StateMachine></UML:Namespace.ownedElement></UML:Class></UML:Namespace.ownedElement></UML:Model></XMI.content></XMI>""";
		// Set before parsing, so the reader looks for the class Fan in the model M.
		CodegenConfig.getInstance().setModelClassPath("M:Fan");
		ModelReader reader = new ArgoUmlModelReader();
		try {
			reader.parseElement(new SAXBuilder().build(new StringReader(xmi)).getRootElement());
		} finally {
			// Reset even when parsing throws, so later tests see the null that configure set.
			CodegenConfig.getInstance().setModelClassPath(null);
		}
		List<String> regions = new ArrayList<String>();
		for (Transition region : reader.getStates().getStateById("Run").getRegions()) {
			regions.add(region.getName() + ":" + region.getHierarchy().getTopStates().get(0).getName());
		}
		// An empty region name counts as no name, so the same rule as in
		// readsOrthogonalRegionsAndPseudostateKinds gives RunRegion2.
		assertEquals(List.of("A:A1", "RunRegion2:B1"), regions);
		// Guard and effect are absent, and text prints them as null. The transition is still
		// marked inner.
		assertEquals("tick [null] / null inner=true", text(reader.getTransitions().get(0)));
		// An internal transition targets its owning state, A1.
		assertEquals("A1", reader.getTransitions().get(0).getTargetId());
		List<UserFunction> functions = CodegenConfig.getInstance().userFunctions;
		// The singleton's list is not cleared here, so the test reads its last entry.
		UserFunction boost = functions.get(functions.size() - 1);
		// The return type comes from the parameter of kind return, and Integer is written as int.
		// The body comes from the Method whose specification refers to the operation.
		assertEquals("int boost(int level) { return level; }", boost.getReturnType() + " " + boost.getName() + "("
				+ boost.getParameters().get(0).type + " " + boost.getParameters().get(0).name + ") { " + boost.getBody() + " }");
	}

	private static String text(Transition2 t) {
		// Joins the fields into one string, so a transition is checked with a single assertion.
		// Null fields print as "null".
		return t.getEvent() + " [" + t.getGuard() + "] / " + t.getAction() + " inner=" + t.isInner();
	}
}
