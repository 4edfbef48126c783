/*
 * Generates Lua and Swift code from state models in a temporary folder and checks it in two ways.
 * The Lua modules are run by copying driver.lua beside them, running lua5.4 with the event names,
 * and comparing the printed lines, one per event, with expected text. The Swift files are not run:
 * the whole file is collapsed to single spaces, and expected fragments must appear in it. Every
 * helper works in the one folder, so each test copies its resources and calls generate before lua
 * or flat.
 */
package statediagram.emit.lua;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import codegen.ProgramRun;
import codegen.ProgramRun.Result;

/**
 * The Swift and Lua back ends (-l swift, -l lua): the Lua modules run with lua5.4; the Swift
 * classes, for want of a compiler, are read for what the model puts in them.
 */
class SwiftLuaBackendTest {

	/**
	 * JUnit gives each test a fresh folder. Copied models, codegen.cfg and the generated files all
	 * share it.
	 */
	@TempDir
	Path dir;

	/** what the Lua module of the regions model does, whatever the settings */
	private static final String FAN_RUN = """
			init [entry Off]
			switch_on 1 On,Slow,Dim [entry On;entry Dim]
			toggle 1 On,Fast,Bright [entry Fast]
			darker 1 On,Fast,Dim [exit Bright;entry Dim]
			slower 1 On,Slow,Dim [slower]
			switch_off 1 Off [exit On;entry Off]
			""";

	/**
	 * Fails the test on any nonzero exit and uses the program's output as the message, so a
	 * generator error shows why.
	 */
	private void generate(String... args) throws Exception {
		Result r = ProgramRun.run(dir, "", args);
		assertEquals(0, r.exit(), r.out());
	}

	/** runs the driver on a generated module with the events */
	private String lua(String module, String... events) throws Exception {
		// The command is lua5.4 driver.lua, then the module name, then the events in order.
		// driver.lua must already be in the folder.
		List<String> command = new ArrayList<String>(List.of("lua5.4", "driver.lua", module));
		command.addAll(List.of(events));
		return ProgramRun.execOk(dir, command.toArray(new String[0]));
	}

	/** the generated file with each run of white space made one blank */
	private String flat(String file) throws Exception {
		// For example, "{\n\t\tvar x" becomes "{ var x", so the expected fragments need not match
		// indentation or line breaks.
		return Files.readString(dir.resolve(file)).replaceAll("\\s+", " ");
	}

	private static void assertHolds(String code, String... parts) {
		for (String part : parts) {
			// Each fragment is collapsed the same way as the file. On failure the message shows
			// the missing fragment and then the whole code.
			assertTrue(code.contains(part.replaceAll("\\s+", " ")), part + "\n" + code);
		}
	}

	@Test
	void luaMachinesRunAsTheirModelsSay() throws Exception {
		// The Lua test needs the driver, unlike the Swift test.
		ProgramRun.copy(dir, "swiftlua/lamp.puml", "swiftlua/lamp.drawio", "swiftlua/fan.xml", "swiftlua/driver.lua");
		// deep history of On, shallow history of Bright, an internal transition and a choice
		generate("-p", "PlantUML", "-l", "lua", "lamp.puml");
		// Each line shows the event, a number, the active states and the actions run. After
		// switch_off, the later switch_on comes back to On,Bright,Cold rather than the initial
		// On,Dim.
		assertEquals("""
				init [entry Off]
				switch_on 1 On,Dim []
				brighter 1 On,Bright,Warm [do Dim;entry Bright]
				cooler 1 On,Bright,Cold []
				check 1 On,Bright,Cold [exit Cold;exit On;entry Bright]
				tick 0 On,Bright,Cold []
				switch_off 1 Off [exit Cold;exit On;entry Off]
				tick 16 Off []
				tick 16 Off []
				switch_on 1 On,Bright,Cold [entry Bright]
				darker 1 On,Dim [exit Cold]
				brighter 1 On,Bright,Cold [do Dim;entry Bright]
				check 1 Off [exit Cold;exit On;entry Off]
				""", lua("lamp", "switch_on", "brighter", "cooler", "check", "tick", "switch_off", "tick", "tick", "switch_on",
						"darker", "brighter", "check"));
		// -o drawn names the module, which is why lua loads "drawn". In this model the second
		// switch_on lands in On,Dim again, not in Bright.
		generate("-p", "DrawIO", "-l", "lua", "-o", "drawn", "lamp.drawio");
		assertEquals("""
				init [entry Off]
				switch_on 1 On,Dim []
				brighter 1 On,Bright [do Dim;entry Bright]
				check 1 On,Dim [exit On;again]
				switch_off 1 Off [do Dim;exit On;entry Off]
				tick 16 Off []
				tick 16 Off []
				switch_on 1 On,Dim []
				check 1 Off [do Dim;exit On;entry Off]
				""", lua("drawn", "switch_on", "brighter", "check", "switch_off", "tick", "tick", "switch_on", "check"));
		// orthogonal regions: toggle moves both
		generate("-p", "SSC", "-l", "lua", "fan.xml");
		// Toggle changes both regions at once, from Slow,Dim to Fast,Bright.
		assertEquals(FAN_RUN, lua("fan", "switch_on", "toggle", "darker", "slower", "switch_off"));
	}

	@Test
	void swiftClassHoldsTheMachine() throws Exception {
		// No driver is copied, because the Swift output is only read.
		ProgramRun.copy(dir, "swiftlua/lamp.puml", "swiftlua/fan.xml");
		generate("-p", "PlantUML", "-l", "swift", "lamp.puml");
		// The fragments require handlers to write to stateVarsCopy and to commit with stateVars =
		// stateVarsCopy at the end, so every check within one event reads the state from before
		// that event.
		assertHolds(flat("lamp.swift"), "class lamp {",
				"enum States: Int { case On case Dim case Bright case Warm case Cold case Off }",
				"enum Events: Int { case cooler case brighter case darker case tick case switch_on case switch_off case check }",
				"struct StateVars { var stateVar: States = States.Off var stateVarOn: States = States.Dim var stateVarBright: States = States.Warm }",
				"func initialize() { if initialized { return } initialized = true log(\"entry Off\")",
				"func processEvent(_ msg: Events) -> Int { var evConsumed: Int = 0 if !initialized { return 0 } stateVarsCopy = stateVars switch (stateVars.stateVar) {",
				// one dispatch per transition
				"case .Off: if (msg == Events.tick) { count = count + 1 evConsumed = 16 } else if (msg == Events.switch_on) { stateVarsCopy.stateVar = States.On; if stateVars.stateVarOn == States.Dim {",
				"case .Dim: log(\"do Dim\") if (msg == Events.brighter) { stateVarsCopy.stateVarOn = States.Bright; log(\"entry Bright\") if stateVars.stateVarBright == States.Warm { stateVarsCopy.stateVarBright = States.Warm; } else if stateVars.stateVarBright == States.Cold { stateVarsCopy.stateVarBright = States.Cold; } evConsumed = 1",
				"case .Warm: if (msg == Events.cooler) { stateVarsCopy.stateVarBright = States.Cold; evConsumed = 1 }",
				"} /* end switch Bright */ if evConsumed == 0 { if (msg == Events.darker) { switch (stateVars.stateVarBright) { case .Warm:",
				"log(\"exit Cold\") break; /* end of case Cold */ default: break } /* end switch Bright */ stateVarsCopy.stateVarOn = States.Dim; evConsumed = 1",
				"log(\"exit On\") stateVarsCopy.stateVar = States.Off; log(\"entry Off\") evConsumed = 1 } else if (msg == Events.check) { if (count > 1) {",
				"log(\"exit On\") stateVarsCopy.stateVar = States.On; if stateVars.stateVarOn == States.Dim { } else if stateVars.stateVarOn == States.Bright { log(\"entry Bright\") if stateVars.stateVarBright == States.Warm { } else if",
				"stateVars = stateVarsCopy return evConsumed }",
				"func isInCold() -> Bool { return stateVars.stateVarBright == States.Cold && stateVars.stateVarOn == States.Bright && stateVars.stateVar == States.On }");
		// With regions, processEvent ORs together the results of one private function per region.
		// The outer handler only tries its own transitions when both regions return 0.
		generate("-p", "SSC", "-l", "swift", "fan.xml");
		assertHolds(flat("fan.swift"), "class fan {", "func processEvent(_ msg: Events) -> Int {",
				"case .On: evConsumed |= fanFan(msg) evConsumed |= fanLight(msg) if evConsumed == 0 {",
				"private func fanFan(_ msg: Events) -> Int { var evConsumed: Int = 0 switch (stateVars.stateVarFan) {",
				"func isInFast() -> Bool { return stateVars.stateVarFan == States.Fast && stateVars.stateVar == States.On }");
	}

	@Test
	void settingsShapeTheCode() throws Exception {
		ProgramRun.copy(dir, "swiftlua/fan.xml", "swiftlua/driver.lua");
		// The file is written before either generation, so both the Swift run and the Lua run read
		// these settings.
		Files.writeString(dir.resolve("codegen.cfg"), """
				BaseClassMachine=Machine
				AdditionalLocalMachineVars=var seen = data
				SwiftEventHandlerParameters=_ msg: Events, _ data: Int
				SwiftRegionEventHandlerParameters=_ msg: Events, _ data: Int
				SwiftRegionEventHandlerCallingParameters=msg, data
				UnknownEventHandler=unknown
				""");
		generate("-p", "SSC", "-l", "swift", "fan.xml");
		// The extra handler parameter and the local variable from the settings must appear in both
		// processEvent and the region functions.
		assertHolds(flat("fan.swift"), "class fan: Machine {",
				"func processEvent(_ msg: Events, _ data: Int) -> Int { var evConsumed: Int = 0 var seen = data if !initialized",
				"evConsumed |= fanFan(msg, data)", "private func fanFan(_ msg: Events, _ data: Int) -> Int {");
		// an event no transition of a state takes falls into an empty else
		generate("-p", "SSC", "-l", "lua", "fan.xml");
		assertHolds(flat("fan.lua"), "else -- Intentionally left blank end");
		// With these settings in place, the Lua module still behaves exactly like the run without
		// them.
		assertEquals(FAN_RUN, lua("fan", "switch_on", "toggle", "darker", "slower", "switch_off"));
	}
}
