/*
 * Drives the program through its GUI entry point on a live display, waiting on the dot file the
 * window rewrites on each redraw and talking to the simulator over loopback UDP. The remaining
 * tests build a model with CodeGenerator and exercise drawing, undo history, timers, action
 * parsing and image export without a window. launch reads the window back from the CodegenConfig
 * singleton, which every test shares. Each windowed test disposes its window in finally, and the
 * drawing test restores the font and display properties it changes.
 */
package statediagram.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import codegen.CodeGenerator;
import codegen.CodegenConfig;
import codegen.Main;
import codegen.ProgramRun;
import statediagram.model.StateMachine;
import statediagram.drawer.DiagramExporter;
import statediagram.runtime.ActionTextParser;
import statediagram.runtime.StateMachineRunner;
import statediagram.runtime.Timer;
import statediagram.runtime.TimerCommandProcessor;
import statediagram.simulator.ImageExporter;
import statediagram.undo.eventtree.EditorTree;
import statediagram.undo.overview.EventOverviewPanel;

/**
 * The editor and simulator window opened through Main on a display, then the rules it rests on:
 * UDP messages, timers of the action code and the undo history.
 */
class WindowTest {

	/**
	 * A fresh directory for each test; model copies, dot output and generated sources are all
	 * written here.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void configure() {
		// Names a configuration file expected to be absent before loading, so the tests do not
		// pick up settings kept in the working directory.
		CodegenConfig.getInstance().setConfigFileName("no-such.cfg");
		CodegenConfig.getInstance().loadConfiguration();
	}

	/** opens the window as Main does, on a thread of its own, once it has drawn the model */
	private static Simulator launch(Path dot, String... args) throws Exception {
		// Windowed tests are skipped, not failed, when no display is available.
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		// Clearing the editor slot first means the wait below can only succeed for the window this
		// launch opens, not one left by an earlier test.
		CodegenConfig.getInstance().editor = null;
		// Main.main may block while the window runs, so it gets its own thread; its exceptions are
		// swallowed, and a failed launch shows up as the wait below timing out.
		Thread main = new Thread(() -> {
			try {
				Main.main(args);
			} catch (Exception e) {
			}
		});
		// Daemon, so a window still running does not keep the test JVM alive.
		main.setDaemon(true);
		main.start();
		// The predicate ignores the dot text and checks the editor slot; awaitDot supplies the
		// retry loop and also requires a complete dot file to exist.
		awaitDot(dot, d -> CodegenConfig.getInstance().editor != null && CodegenConfig.getInstance().editor.isShowing());
		return CodegenConfig.getInstance().editor;
	}

	/** the dot text last drawn (-L), once it satisfies the condition */
	private static String awaitDot(Path dot, Predicate<String> condition) throws Exception {
		// Up to 300 polls at 100 ms each, about 30 seconds in all.
		for (int i = 0; i < 300; i++) {
			// A missing file reads as empty, so the loop keeps waiting instead of throwing.
			String text = Files.exists(dot) ? Files.readString(dot) : "";
			// Requiring the closing brace line skips a file caught halfway through being written.
			if (text.endsWith("}\n") && condition.test(text)) {
				return text;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("not drawn as expected: " + (Files.exists(dot) ? Files.readString(dot) : "nothing"));
	}

	private static boolean highlighted(String dot, String state) {
		// The bracket after the name keeps Idle from matching a line for a state such as IdleX.
		return dot.lines().anyMatch(l -> l.startsWith("struct" + state + "[") && l.contains("color=\"red\""));
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose; the socket closes on return, so the window can bind that
		// port.
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** sends a message to the window and returns its answer, or "" when none is expected */
	private static String udp(int port, String message, boolean answer) throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			// A ten-second timeout turns a missing answer into an exception instead of hanging the
			// test.
			s.setSoTimeout(10000);
			byte[] data = message.getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
			if (!answer) {
				return "";
			}
			// Answers are read into a 4096-byte buffer, so any longer reply is cut at that size.
			DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
			s.receive(p);
			return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
		}
	}

	private static void awaitState(int port, String state) throws Exception {
		String dump = "";
		// Asks for a dump every 100 ms, up to 100 times, until the reply names the state; the
		// assertion then reports the last reply if it never did.
		for (int i = 0; i < 100 && !dump.equals("Innermost active state is: " + state); i++) {
			Thread.sleep(100);
			dump = udp(port, "__DUMP__", true);
		}
		assertEquals("Innermost active state is: " + state, dump);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> condition) {
		// Depth-first in component order, so a match nested in an earlier sibling wins over a
		// later direct child.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && condition.test((T) child)) {
				return (T) child;
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, condition);
				if (found != null) {
					return found;
				}
			}
		}
		// Null when nothing matches; click then fails with a NullPointerException.
		return null;
	}

	private static void click(Container c, String text) throws Exception {
		AbstractButton button = find(c, AbstractButton.class, b -> text.equals(b.getText()));
		// invokeAndWait returns only after the click's listeners have run on the event thread.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	@Test
	void simulatorFollowsUdpTimersAndDeepHistory() throws Exception {
		ProgramRun.copy(dir, "gui/machine.puml");
		Path dot = dir.resolve("machine.dot");
		int port = freePort();
		Simulator window = launch(dot, "-S", "-SIN", "sim", "-port", "" + port, "-L", dot.toString(), "-p", "PlantUML",
				dir.resolve("machine.puml").toString());
		try {
			assertEquals("sim", window.getTitle());
			// On the first drawing only the initial state Idle is red.
			assertTrue(highlighted(awaitDot(dot, d -> true), "Idle"));
			// a message for another simulator is left alone
			for (String event : List.of("go", "up", "heat", "other:stop", "sim:stop", "go")) {
				udp(port, event, false);
			}
			awaitState(port, "Hot");
			assertTrue(highlighted(awaitDot(dot, d -> highlighted(d, "Hot")), "Hot"));
			// the command-line simulator comes back to the same state under deep history
			assertTrue(ProgramRun.run(dir, "go\nup\nheat\nstop\ngo\nDUMP\n", "-s", "-p", "PlantUML", "machine.puml").out()
					.contains("Innermost active state is: Hot"));
			// cool sends stop to this simulator
			udp(port, "__ALL__:cool", false);
			// The __ALL__ prefix addresses every simulator, this one included.
			awaitState(port, "Idle");

			// the timer created on entering Idle and started by go fires timeout after a second
			click(window, "Activate Timers");
			// Both buttons are clicked before the event that starts the timer.
			click(window, "Start");
			udp(port, "go", false);
			// The dump is requested right after go, well within the one-second timeout, so the
			// machine is still in Low; awaitState then allows up to ten seconds for the timeout to
			// return it to Idle.
			assertEquals("Innermost active state is: Low", udp(port, "__DUMP__", true));
			awaitState(port, "Idle");
		} finally {
			// Disposed in finally so a failed assertion does not leave the window open for the
			// next test.
			window.dispose();
		}
	}

	@Test
	void editorRenamesUndoesRedoesAndGenerates() throws Exception {
		ProgramRun.copy(dir, "gui/desk.xml");
		Path dot = dir.resolve("desk.dot");
		Simulator window = launch(dot, "-E", "-port", "" + freePort(), "-L", dot.toString(), "-p", "SSC",
				dir.resolve("desk.xml").toString());
		try {
			// The first drawing already contains the state On.
			assertTrue(awaitDot(dot, d -> true).contains("structOn["));
			EditorTree tree = find(window, EditorTree.class, t -> true);
			SwingUtilities.invokeAndWait(() -> {
				// getNextMatch searches from row 0 for the first row whose text starts with On.
				TreePath on = tree.getNextMatch("On", 0, Position.Bias.Forward);
				tree.startEditingAtPath(on);
				// The editing field exists inside the tree only after startEditingAtPath, so it is
				// looked up in the same event-thread task.
				JTextField field = find(tree, JTextField.class, f -> true);
				field.setText("Shining");
				// postActionEvent commits the edit the way pressing Enter in the field would.
				field.postActionEvent();
			});
			assertFalse(awaitDot(dot, d -> d.contains("structShining[")).contains("structOn["));
			click(window, "Undo");
			// After Undo, On must be back and the name Shining gone completely.
			awaitDot(dot, d -> d.contains("structOn[") && !d.contains("Shining"));
			click(window, "Redo");
			awaitDot(dot, d -> d.contains("structShining["));

			// the settings chosen in the dialog shape the code generated from the renamed model
			SwingUtilities.invokeLater(find(window, JButton.class, b -> b.getText().equals("Settings"))::doClick);
			Window dialog = null;
			for (int i = 0; i < 100 && dialog == null; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows()) {
					// Keeps the last showing settings dialog found; it stays null if none appears,
					// and the click below then fails.
					dialog = w instanceof CodeGenSettingsDialog && w.isShowing() ? w : dialog;
				}
			}
			// The header check below shows the effect of this option on the generated function's
			// return type.
			click(dialog, "ReturnEventProcessed");
			click(dialog, "Close");
			click(window, "Generate");
			assertTrue(Files.readString(dir.resolve("desk.c")).contains("Shining"));
			assertTrue(Files.readString(dir.resolve("desk.h")).contains("DESK_EV_CONSUMED_FLAG_T desk("));
			// The generated source must also compile.
			ProgramRun.execOk(dir, "gcc", "-c", "desk.c");
		} finally {
			window.dispose();
		}
	}

	@Test
	void modelThatFailsToLoadOpensEmpty() throws Exception {
		// The XML is cut off mid-tag, so loading fails.
		Files.writeString(dir.resolve("broken.xml"), "<scxml><state id=\"Off\"");
		Path dot = dir.resolve("broken.dot");
		int port = freePort();
		Simulator window = launch(dot, "-E", "-port", "" + port, "-L", dot.toString(), "-p", "SSC",
				dir.resolve("broken.xml").toString());
		try {
			// No struct lines means no state was drawn.
			assertFalse(awaitDot(dot, d -> true).contains("struct"));
			// The dump still answers, with nothing after its prefix.
			assertEquals("Innermost active state is: ", udp(port, "__DUMP__", true));
			// Generate on the empty model fails its checks: the window says so and stays open
			click(window, "Generate");
			assertTrue(window.isShowing());
			assertTrue(find(window, JTextComponent.class, t -> t.getText().contains("Code generation failed")).getText()
					.contains("E2021: Error, can't determine the default state"));
			// the event overview has only its root: the root's copy item copies the empty list
			JTree overview = find(find(window, EventOverviewPanel.class, p -> true), JTree.class, t -> true);
			// A synthetic button-3 press marked as a popup trigger, two pixels below the top of
			// row 0, which is the root row.
			SwingUtilities.invokeAndWait(() -> overview.dispatchEvent(new MouseEvent(overview, MouseEvent.MOUSE_CLICKED, 0,
					InputEvent.BUTTON3_DOWN_MASK, 5, overview.getRowBounds(0).y + 2, 1, true, MouseEvent.BUTTON3)));
			JMenuItem copy = find(window, JMenuItem.class, i -> i.getText().equals("Copy Event Text"));
			// The item is activated by a button-1 release at (1,1) inside it, not by doClick.
			SwingUtilities.invokeAndWait(() -> copy.dispatchEvent(new MouseEvent(copy, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1,
					false, MouseEvent.BUTTON1)));
			// An empty event list is copied as the text [].
			assertEquals("[]", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		} finally {
			window.dispose();
		}
	}

	@Test
	void drawingShowsEntryDoAndExitRowsOnlyWithTheirCode() throws Exception {
		// Idle is composite, Work has two regions ra and rb, and t7 is an inner self-transition of
		// Idle with the action pong().
		Path model = dir.resolve("work.xml");
		Files.writeString(model, """
				<scxml><initial id="i"/><state id="Idle"><onentry>idle();</onentry><initial id="j"/><state id="I1"/></state>
				<state id="Work"><onentry>lampOn();</onentry><onexit>lampOff();</onexit>
				<region name="ra"><initial id="ia"/><state id="A1"/></region><region name="rb"><initial id="ib"/><state id="B1"/></region></state>
				<transition id="t1" source="i" target="Idle"/><transition id="t2" source="j" target="I1"/>
				<transition id="t3" source="ia" target="A1"/><transition id="t4" source="ib" target="B1"/>
				<transition id="t5" source="Idle" target="Work" event="start"/><transition id="t6" source="Work" target="Idle" event="stop"/>
				<transition id="t7" source="Idle" target="Idle" event="ping" inner="true">pong();</transition></scxml>""");
		CodegenConfig.getInstance().setTool(CodegenConfig.DrawingTool.SCXML);
		CodeGenerator generator = new CodeGenerator();
		generator.loadModel(model.toString());
		StateMachine sm = generator.getDiagram();
		StateMachineRunner runner = new StateMachineRunner();
		// The runner is started at the root state because writeDotFile takes it along with the
		// model.
		runner.start(sm.getHierarchy().getRootState(), sm);
		// Saved so the finally block can restore the shared font setting.
		String font = CodegenConfig.getInstance().getFontName();
		try {
			// a font name with a space, as many have
			CodegenConfig.getInstance().getUserProperties().setProperty("Fontname", "DejaVu Sans");
			// With no, none of the four rows may appear in the drawing; with yes, all four must.
			for (String display : List.of("no", "yes")) {
				CodegenConfig.getInstance().getUserProperties().setProperty("DisplayEntryExitDoCode", display);
				String dot = new DiagramExporter(DiagramExporter.DrawerType.DOT).writeDotFile(null, "", sm, runner,
						DiagramExporter.RenderMode.NOTHING, new ArrayList<>());
				assertFalse(dot.contains("null"), dot);
				// the inner transition of the composite Idle is a row of its cluster's label
				for (String row : List.of("Entry:<br ALIGN=\"LEFT\"/>idle();", "Entry:<br ALIGN=\"LEFT\"/>lampOn();",
						"Exit:<br ALIGN=\"LEFT\"/>lampOff();", "Inner Event:<br ALIGN=\"LEFT\"/><font color=\"black\">ping")) {
					assertEquals(display.equals("yes"), dot.contains(row), row + "\n" + dot);
				}
				// The text is wrapped in a digraph and rendered, so dot text the renderer rejects,
				// such as an unquoted spaced font name, throws and fails the test.
				new ImageExporter(CodegenConfig.getInstance().getDotPath()).exportImage("digraph G {\n" + dot + "}\n", null);
			}
		} finally {
			CodegenConfig.getInstance().getUserProperties().setProperty("DisplayEntryExitDoCode", "no");
			CodegenConfig.getInstance().getUserProperties().setProperty("Fontname", font);
		}
	}

	@Test
	void undoHistoryKeepsEveryStep() throws Exception {
		CodegenConfig.getInstance().setTool(CodegenConfig.DrawingTool.SCXML);
		CodeGenerator generator = new CodeGenerator();
		generator.loadModel("src/test/resources/gui/desk.xml");
		StateMachine model = generator.getDiagram();
		JButton undoButton = new JButton();
		JButton redoButton = new JButton();
		UndoRedoEngine undo = new UndoRedoEngine(model, undoButton, redoButton);
		// A fresh history has nothing to undo or redo, so both buttons start disabled.
		assertFalse(undoButton.isEnabled() || redoButton.isEnabled());
		model.findState("On").setName("Lit");
		// recordStep is given the model after each change; the step's label becomes the Undo
		// tooltip.
		undo.recordStep(model, "Rename On to Lit");
		model.findState("Lit").setName("Bright");
		undo.recordStep(model, "Rename Lit to Bright");
		assertEquals("Rename Lit to Bright", undoButton.getToolTipText());

		// Each undo returns the model as it was before that step; after the second, Undo is
		// disabled.
		assertTrue(undo.undo().getStateNames(false).contains("Lit"));
		assertEquals("Rename Lit to Bright", redoButton.getToolTipText());
		assertTrue(undo.undo().getStateNames(false).contains("On"));
		assertFalse(undoButton.isEnabled());
		// at either end the history stays where it is
		assertTrue(undo.undo().getStateNames(false).contains("On"));
		assertTrue(undo.redo().getStateNames(false).contains("Lit"));
		assertTrue(undo.redo().getStateNames(false).contains("Bright"));
		assertTrue(undo.redo().getStateNames(false).contains("Bright"));
		assertFalse(redoButton.isEnabled());
		assertTrue(undo.getModel().getStateNames(false).contains("Bright"));
		// a step taken after undos replaces the steps undone
		undo.undo();
		model = undo.undo();
		model.findState("On").setName("Glow");
		undo.recordStep(model, "Rename On to Glow");
		assertFalse(redoButton.isEnabled());
		assertTrue(undo.undo().getStateNames(false).contains("On"));
		assertTrue(undo.redo().getStateNames(false).contains("Glow"));
	}

	@Test
	void timersTickAndActionsAddressOtherSimulators() {
		TimerCommandProcessor processor = new TimerCommandProcessor();
		// Each //# tag gives one output line: the create, the cyclic start (counted even after
		// code on its line), a start for the unknown id u, and a stop without an id.
		assertEquals("Created timer: timerId=t timeout=30 event=tick\nstart timer cyclic: timerId=t\n"
				+ "Timer started does not exist.\nTimer id must be present",
				processor.runTimerCommands("//#<TimerCreate id=\"t\" timeout_ms=\"30\" event=\"tick\"/>\n"
						+ "start(); //#<TimerStartCyclic id=\"t\"/>\n//#<TimerStartOnce id=\"u\"/>\n//#<TimerStop/>"));
		Timer timer = processor.timers.get("t");
		List<String> ticks = new ArrayList<String>();
		// With a 30 ms timeout, every third tick returns the event, and the cyclic timer then
		// starts over.
		for (int i = 0; i < 6; i++) {
			ticks.add(timer.tick());
		}
		assertEquals(List.of("", "", "tick", "", "", "tick"), ticks);
		processor.runTimerCommands("//#<TimerPause id=\"t\"/>");
		// A paused timer returns nothing from tick.
		assertEquals("", timer.tick() + timer.tick() + timer.tick());
		processor.runTimerCommands("//#<TimerResume id=\"t\"/>\n//#<TimerStartOnce id=\"t\"/>");
		// After resume and a one-shot start, six ticks must yield the event exactly once.
		assertEquals("tick", timer.tick() + timer.tick() + timer.tick() + timer.tick() + timer.tick() + timer.tick());

		ActionTextParser parser = new ActionTextParser();
		// //@ tags name events to send; only the send without a receiver produces the error line.
		assertEquals("Error in ActionTextParser - no event/receiver specified\n",
				parser.parseActions("//@<EventSend event=\"on\" receiver=\"fan\"/>\n//@<EventBroadcast event=\"off\"/>\n"
						+ "//@<EventSend event=\"on\"/>"));
		// The broadcast's receiver is __ALL__.
		assertEquals("fan:on __ALL__:off", parser.actions.get(0).receiver + ":" + parser.actions.get(0).event + " "
				+ parser.actions.get(1).receiver + ":" + parser.actions.get(1).event);
	}

	@Test
	void failingDotIsReported() {
		ImageExporter exporter = new ImageExporter(CodegenConfig.getInstance().getDotPath());
		// An edge with no target must throw, and the message must carry the renderer's syntax
		// error.
		assertTrue(assertThrows(Exception.class, () -> exporter.exportImage("digraph G { a -> }", null)).getMessage()
				.contains("syntax error"));
	}
}
