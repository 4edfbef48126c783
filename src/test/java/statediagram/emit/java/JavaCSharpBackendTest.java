package statediagram.emit.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import codegen.ProgramRun;
import codegen.ProgramRun.Result;

/**
 * The Java and C# back ends through Main: the class generated from a PlantUML, a draw.io and an
 * SSC model compiles with javac or mcs, and a driver sends it events and prints the states it is
 * in and the actions it ran, with the settings that change the code's shape on and off.
 */
class JavaCSharpBackendTest {

	/**
	 * This path is relative to the project root, not to dir, where the child processes run.
	 */
	private static final Path DATA = Path.of("src/test/resources/javacs");

	/** the lamp: nested states, inner transitions, a guard, a choice with else, shallow history */
	private static final String[] LAMP = { "switch_on", "brighter", "tick", "cooler", "switch_off", "tick", "switch_on",
			"check", "check" };
	/**
	 * One line per event, as the driver prints it. Lines without actions have lost their trailing
	 * space in driveJava and driveCSharp.
	 */
	private static final String LAMP_RUN = """
			init Off entry Off;
			switch_on 1 Dim,On
			brighter 1 Bright,On,Warm do Dim;entry Bright;
			tick 16 Bright,On,Warm tick On;
			cooler 1 Bright,Cold,On
			switch_off 1 Off exit Cold;exit Bright;exit On;entry Off;
			tick 16 Off tick;
			switch_on 1 Bright,On,Warm entry Bright;
			check 1 Off exit Bright;exit On;entry Off;
			check 0 Off
			""";

	@TempDir
	Path dir;

	/** runs Main, which must succeed */
	private String generate(String... args) throws Exception {
		Result r = ProgramRun.run(dir, "", args);
		assertEquals(0, r.exit(), r.out());
		return r.out();
	}

	/** runs Main, which must refuse the model with the message */
	private void refuses(String message, String... args) throws Exception {
		Result r = ProgramRun.run(dir, "", args);
		// A refusal needs both a nonzero exit and the message. A message printed on a successful
		// run does not count.
		assertTrue(r.exit() != 0 && r.out().contains(message), r.out());
	}

	/**
	 * Copies the lamp; C# has no inner transition on a composite state, so there the one of On
	 * belongs to Warm, which gives the same run.
	 */
	private void lamp(String lang) throws Exception {
		String model = Files.readString(DATA.resolve("lamp.puml"));
		Files.writeString(dir.resolve("lamp.puml"), lang.equals("java") ? model : model.replace("On : tick", "Warm : tick"));
	}

	/** generates the lamp with the settings and returns its code */
	private String lampWith(String lang, String settings) throws Exception {
		lamp(lang);
		Files.writeString(dir.resolve("codegen.cfg"), settings);
		generate("-p", "PlantUML", "-l", lang, "lamp.puml");
		// The code file takes the model's file name, so lamp.puml gives lamp.java or lamp.cs.
		return Files.readString(dir.resolve(lang.equals("java") ? "lamp.java" : "lamp.cs"));
	}

	/** compiles the Java class with the driver, both in package pkg unless it is empty, and runs it */
	private String driveJava(String pkg, String name, String... events) throws Exception {
		Files.createDirectories(dir.resolve("drv"));
		// The package line is prepended so the driver shares the package of the generated class.
		Files.writeString(dir.resolve("drv/Driver.java"),
				(pkg.isEmpty() ? "" : "package " + pkg + ";\n") + Files.readString(DATA.resolve("Driver.java")));
		ProgramRun.execOk(dir, "javac", "-d", "out", name + ".java", "drv/Driver.java");
		String prefix = pkg.isEmpty() ? "" : pkg + ".";
		List<String> command = new ArrayList<String>(List.of("java", "-cp", "out", prefix + "Driver", prefix + name));
		command.addAll(List.of(events));
		// This strips the space the driver prints before the line break when there are no actions.
		// For example, "check 0 Off \n" becomes "check 0 Off\n", so the expectations need no \s.
		return ProgramRun.execOk(dir, command.toArray(new String[0])).replace(" \n", "\n");
	}

	/** compiles the C# sources with the driver and runs it on the class cls */
	private String driveCSharp(List<String> sources, String cls, String... events) throws Exception {
		// The child runs in dir, so the driver source needs an absolute path.
		List<String> command = new ArrayList<String>(List.of("mcs", "-out:driver.exe", DATA.resolve("Driver.cs").toAbsolutePath().toString()));
		command.addAll(sources);
		ProgramRun.execOk(dir, command.toArray(new String[0]));
		// cls carries the namespace when there is one, as in "lights.lamp".
		command = new ArrayList<String>(List.of("mono", "driver.exe", cls));
		command.addAll(List.of(events));
		return ProgramRun.execOk(dir, command.toArray(new String[0])).replace(" \n", "\n");
	}

	private String drive(String lang, String name, String... events) throws Exception {
		return lang.equals("java") ? driveJava("", name, events) : driveCSharp(List.of(name + ".cs"), name, events);
	}

	/**
	 * The lamp with shallow and deep history, the pump drawn in draw.io and the fan with two
	 * regions in the program's own XML, each generated, compiled and driven.
	 */
	private void runsTheModels(String lang) throws Exception {
		lamp(lang);
		generate("-p", "PlantUML", "-l", lang, "lamp.puml");
		assertEquals(LAMP_RUN, drive(lang, "lamp", LAMP));
		// Changing On[H] to On[H*] turns the shallow history of On into a deep one.
		Files.writeString(dir.resolve("lamp.puml"), Files.readString(dir.resolve("lamp.puml")).replace("On[H]", "On[H*]"));
		generate("-p", "PlantUML", "-l", lang, "lamp.puml");
		// the deep history brings back Cold
		String run = drive(lang, "lamp", "switch_on", "brighter", "cooler", "switch_off", "switch_on");
		assertTrue(run.endsWith("switch_on 1 Bright,Cold,On entry Bright;\n"), run);

		ProgramRun.copy(dir, "javacs/pump.drawio", "javacs/fan.xml");
		generate("-p", "DrawIO", "-l", lang, "pump.drawio");
		assertEquals("""
				init Idle entry Idle;
				up 0 Idle
				start 1 Run,Slow
				up 0 Run,Slow do Slow;
				stop 1 Run,Slow do Slow;
				up 1 Fast,Run do Slow;
				stop 1 Idle exit Fast;entry Idle;
				poke 16 Idle poke;
				down 0 Idle
				""", drive(lang, "pump", "up", "start", "up", "stop", "up", "stop", "poke", "down"));
		// fan.xml was copied with the pump above and is read through the SSC parser.
		generate("-p", "SSC", "-l", lang, "fan.xml");
		assertEquals("""
				init Off entry Off;
				switch_on 1 Dim,On,Slow entry On;entry Dim;
				toggle 1 Bright,Fast,On entry Fast;
				darker 1 Dim,Fast,On exit Bright;entry Dim;
				slower 1 Dim,On,Slow slower;
				toggle 1 Bright,Fast,On entry Fast;
				switch_off 1 Off exit Bright;exit On;entry Off;
				""", drive(lang, "fan", "switch_on", "toggle", "darker", "slower", "toggle", "switch_off"));
	}

	@Test
	void generatesJava() throws Exception {
		runsTheModels("java");
		Files.writeString(dir.resolve("codegen.cfg"), "MAX_MODEL_DEPTH_JAVA=2\n");
		// The lamp nests deeper than 2, so Java refuses it once the limit is lowered.
		refuses("M1021", "-p", "PlantUML", "-l", "java", "lamp.puml");
	}

	@Test
	void generatesCSharp() throws Exception {
		runsTheModels("csharp");
		// C# returns whether the event was processed, as Main says
		assertTrue(generate("-p", "PlantUML", "-l", "csharp", "lamp.puml").contains("ReturnEventProcessed set to 'yes'"));
		// This restores the unchanged lamp, whose inner transition on the composite state On the
		// C# back end refuses.
		Files.copy(DATA.resolve("lamp.puml"), dir.resolve("lamp.puml"), StandardCopyOption.REPLACE_EXISTING);
		refuses("M1018", "-p", "PlantUML", "-l", "csharp", "lamp.puml");
		Files.writeString(dir.resolve("codegen.cfg"), "MAX_MODEL_DEPTH_CSHARP=2\n");
		// fan.xml is still in dir from runsTheModels, and its nesting is over the lowered C#
		// limit.
		refuses("M1021", "-p", "SSC", "-l", "csharp", "fan.xml");
	}

	@Test
	void javaWithIntConstants() throws Exception {
		String code = lampWith("java", "UseJavaEnums=no\n");
		// UseJavaEnums=no turns states into int constants and makes processEvent take an int.
		assertTrue(code.contains("public static final int Off = ") && code.contains("public int processEvent(int msg)"), code);
		assertFalse(code.contains("enum"), code);
		assertEquals(LAMP_RUN, driveJava("", "lamp", LAMP));
	}

	@Test
	void javaInPackageWithBaseClass() throws Exception {
		String code = lampWith("java", "Namespace=lights\nBaseClassMachine=Base\n");
		assertTrue(code.contains("package lights;") && code.contains("public class lamp extends Base {"), code);
		// The driver is compiled into package lights as well, and run under its qualified name.
		assertEquals(LAMP_RUN, driveJava("lights", "lamp", LAMP));
	}

	@Test
	void csharpPartialInNamespaceWithBaseClass() throws Exception {
		String code = lampWith("csharp", "Namespace=lights\nBaseClassMachine=Base\nPartialClass=yes\n");
		assertTrue(code.contains("namespace lights {") && code.contains("public partial class lamp : Base {"), code);
		// the other part of the class compiles only with a partial class
		Files.writeString(dir.resolve("part.cs"), "namespace lights { public partial class lamp { } }\n");
		assertEquals(LAMP_RUN, driveCSharp(List.of("lamp.cs", "part.cs"), "lights.lamp", LAMP));
	}

	@Test
	void csharpSeparateStateClasses() throws Exception {
		String code = lampWith("csharp", "SeparateStateClasses=yes\nBaseClassStates=StateBase\n");
		assertTrue(code.contains("public class BrightState : StateBase {") && code.contains("m_bright.exit();"), code);
		assertEquals(LAMP_RUN, driveCSharp(List.of("lamp.cs"), "lamp", LAMP));
	}

	@Test
	void printsTheKeysTheBackEndsRead() throws Exception {
		String java = generate("-gencfg", "-l", "java");
		String csharp = generate("-gencfg", "-l", "csharp");
		for (String key : List.of("Namespace=", "BaseClassMachine=", "UseJavaEnums=")) {
			// Each key must start a line, so a key appearing inside another line does not count.
			assertTrue(java.contains("\n" + key), key);
		}
		for (String key : List.of("Namespace=", "BaseClassMachine=", "PartialClass=", "SeparateStateClasses=", "BaseClassStates=",
				"AdditionalLocalMachineVars=")) {
			assertTrue(csharp.contains("\n" + key), key);
		}
	}
}
