package statediagram.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import codegen.ProgramRun;
import codegen.ProgramRun.Result;

/**
 * The readers of astah* projects, run through the program with the stand-in of the tool's API
 * (target/stubs) on the class path, as a user puts the API's jar files there: the lamp project
 * generates the C code of its PlantUML twin, the toaster's activities (-A) the C code of their
 * UModel export, orthogonal regions and a final state reach C code that compiles, a path that
 * names no class is an error of the model; without the API the program tells how to install it.
 */
class AstahReaderTest {

	/**
	 * One folder for the whole class; each test works in its own subfolder made by copy or
	 * createTempDirectory.
	 */
	@TempDir
	static Path dir;

	private static final Path DATA = Path.of("src/test/resources/astah");

	/** runs Main with the API stand-in on the class path */
	private static Result astah(Path d, String... args) throws Exception {
		// The child runs on the same java as the tests, with the test class path plus every jar in
		// target/stubs, which the "*" entry expands to.
		List<String> command = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + System.getProperty("user.home"), "-cp",
				System.getProperty("java.class.path") + File.pathSeparator + Path.of("target/stubs").toAbsolutePath() + File.separator + "*",
				"codegen.Main"));
		command.addAll(List.of(args));
		return ProgramRun.exec(d, "", command);
	}

	private static Path copy(String... files) throws Exception {
		// The subfolder's name starts with the first file's name, so at least one file must be
		// given.
		Path d = Files.createTempDirectory(dir, files[0]);
		for (String f : files) {
			Files.copy(DATA.resolve(f), d.resolve(f));
		}
		return d;
	}

	@Test
	void generatesTheCOfThePlantUmlModel() throws Exception {
		Path p = copy("lamp.puml");
		// the attribute the class declares comes from the configuration
		Files.writeString(p.resolve("codegen.cfg"),
				"INSTANCE_ATTRIBUTE_0=count\nINSTANCE_ATTRIBUTE_TYPE_0=int\nINSTANCE_ATTRIBUTE_DEFAULT_VALUE_0=0\n");
		// The plain PlantUML run needs no API and gives the files the astah* run must match.
		assertEquals(0, ProgramRun.run(p, "", "-l", "cx", "-p", "PlantUML", "lamp.puml").exit());
		Path a = copy("lamp.xml");
		Result r = astah(a, "-l", "cx", "-p", "ASTAH", "-t", "Model:house:Lamp", "lamp.xml");
		assertEquals(0, r.exit(), r.out());
		assertEquals(XmiReaderTest.lampFiles(p), XmiReaderTest.lampFiles(a));
	}

	@Test
	void generatesTheActivityCodeOfTheXmiModel() throws Exception {
		Path u = Files.createTempDirectory(dir, "umodel");
		ProgramRun.copy(u, "activity/umodel.xmi");
		assertEquals(0, ProgramRun.run(u, "", "-A", "-l", "cx", "-p", "UMODEL", "-t", "Model:Toaster", "-o", "act", "umodel.xmi").exit());
		Path a = copy("toaster.xml");
		Result r = astah(a, "-A", "-l", "cx", "-p", "ASTAH", "-t", "Model:Toaster", "-o", "act", "toaster.xml");
		assertEquals(0, r.exit(), r.out());
		for (String f : List.of("act_toast.c", "act_toast.h", "act_heat.c", "act_heat.h")) {
			List<String> expected = Files.readAllLines(u.resolve(f));
			List<String> lines = Files.readAllLines(a.resolve(f));
			// The first two lines are skipped; they name the model file, which differs between
			// umodel.xmi and toaster.xml.
			assertEquals(expected.subList(2, expected.size()), lines.subList(2, lines.size()), f);
		}
	}

	@Test
	void printsHowToInstallTheApiWithoutIt() throws Exception {
		// ProgramRun.run leaves target/stubs off the class path, so both readers must fail with
		// exit 1 and the install hint.
		Result r = ProgramRun.run(copy("lamp.xml"), "", "-l", "cx", "-p", "ASTAH", "-t", "Model:house:Lamp", "lamp.xml");
		assertEquals(1, r.exit());
		assertTrue(r.out().contains("The astah* jar files were not found."), r.out());
		r = ProgramRun.run(copy("toaster.xml"), "", "-A", "-l", "cx", "-p", "ASTAH", "-t", "Model:Toaster", "toaster.xml");
		assertEquals(1, r.exit());
		assertTrue(r.out().contains("The astah* jar files were not found."), r.out());
	}

	@Test
	void failsOnAPathThatNamesNoClass() throws Exception {
		Result r = astah(copy("lamp.xml"), "-p", "ASTAH", "-t", "Model:house:Lump", "lamp.xml");
		assertEquals(1, r.exit());
		assertTrue(r.out().contains("The path 'Model:house:Lump' names no class in the model file: no element 'Lump' found."), r.out());
		// The API was found here, so only the path error may show.
		assertFalse(r.out().contains("jar files were not found"), r.out());
	}

	@Test
	void generatesOrthogonalRegionsAndAFinalState() throws Exception {
		Path d = Files.createTempDirectory(dir, "fan");
		Files.writeString(d.resolve("fan.xml"), """
				<model name="M"><class name="Fan"><statemachine>
				<pseudostate id="i" kind="initial"/><state name="Idle"/>
				<state name="Run"><region><pseudostate id="i1" kind="initial"/><state name="Slow"/><state name="Fast"/></region>
				<region><pseudostate id="i2" kind="initial"/><state name="Quiet"/></region></state>
				<finalstate name="Done"/>
				<transition source="i" target="Idle"/><transition source="Idle" target="Run" event="go"/>
				<transition source="i1" target="Slow"/><transition source="Slow" target="Fast" event="faster"/>
				<transition source="i2" target="Quiet"/><transition source="Run" target="Done" event="stop"/>
				</statemachine></class></model>""");
		Result r = astah(d, "-l", "cx", "-p", "ASTAH", "-t", "Fan", "fan.xml");
		assertEquals(0, r.exit(), r.out());
		// gcc -c only compiles; nothing links the machine.
		ProgramRun.execOk(d, "gcc", "-c", "fan.c");
		String c = Files.readString(d.resolve("fan.c"));
		// go enters both regions of Run; stop leads to the final state
		assertTrue(c.contains("(&instanceVarCopy)->stateVar = Run;\n            (&instanceVarCopy)->stateVarRunRegion1 = Slow;\n"
				+ "            (&instanceVarCopy)->stateVarRunRegion2 = Quiet;"), c);
		assertTrue(c.contains("(&instanceVarCopy)->stateVar = Done;"), c);
	}
}
