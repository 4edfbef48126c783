/*
 * The first test works end to end in a fresh temporary folder for each modelling tool: it copies a
 * model and a C driver, runs the program, compiles the output with warnings as errors and checks
 * what the driver prints on each branch. The other tests describe small activities in a compact
 * flow notation and run the preparer. They then read node order, joins, loop headers, loop exits
 * and flow flags, or expect a CodeGenException.
 */
package activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import activity.model.Activity;
import activity.model.Activity.Flow;
import activity.model.Activity.Kind;
import activity.model.Activity.Node;
import activity.model.ActivityPreparer;
import codegen.CodeGenException;
import codegen.ProgramRun;
import codegen.ProgramRun.Result;

/**
 * Activity diagrams to C. Through the program: each tool's XMI export of two activities (a
 * sequence; a decision with else, a loop and a call of the first) gives C files that a driver
 * runs in the diagram's order on both branches. Then the preparer's rules: flow order, where the
 * branches of decisions and forks meet, loops and where they are left, and what cannot be written.
 */
class ActivityTest {

	@TempDir
	Path dir;

	@ParameterizedTest
	@CsvSource({ "EA, ea.xmi, Model:Toaster", "UMODEL, umodel.xmi, Model:Toaster", "Modelio, modelio.uml, Model:toaster" })
	void generatesCThatRunsTheActionsInFlowOrder(String tool, String model, String path) throws Exception {
		ProgramRun.copy(dir, "activity/" + model, "activity/driver.c", "activity/driver.h");
		// The empty string is the standard input; -o act gives the output files the act_ prefix
		// checked below.
		Result r = ProgramRun.run(dir, "", "-A", "-l", "cx", "-p", tool, "-t", path, "-o", "act", model);
		assertEquals(0, r.exit(), r.out());
		for (String f : new String[] { "act_toast.c", "act_toast.h", "act_heat.c", "act_heat.h" }) {
			assertTrue(Files.exists(dir.resolve(f)), f);
		}
		ProgramRun.execOk(dir, "gcc", "-Wall", "-Werror", "-o", "drv", "driver.c", "act_toast.c", "act_heat.c");
		// The two runs differ only in the second number, 2 with argument 1 and 3 with argument 0,
		// so the rest of the order is the same on both branches.
		assertEquals("1 2 4 4 4 10 11 \n", ProgramRun.execOk(dir, "./drv", "1"));
		assertEquals("1 3 4 4 4 10 11 \n", ProgramRun.execOk(dir, "./drv", "0"));
	}

	/** builds an activity from "source>target[guard]" flows; node kinds come from the first letter of the id */
	private static Map<String, Node> build(Activity a, String... flows) {
		Map<String, Node> nodes = new HashMap<String, Node>();
		Map<Character, Kind> kinds = Map.of('I', Kind.INITIAL, 'F', Kind.FINAL, 'E', Kind.FLOW_FINAL, 'A', Kind.ACTION, 'D',
				Kind.DECISION, 'M', Kind.MERGE, 'K', Kind.FORK, 'J', Kind.JOIN);
		for (String f : flows) {
			// Splitting at '>', '[' or ']' turns "D1>A1[else]" into D1, A1 and else. "I>D1" yields
			// two parts because split drops trailing empty strings, so p[2] exists only when a
			// guard is written.
			String[] p = f.split("[>\\[\\]]");
			for (String id : new String[] { p[0], p[1] }) {
				// computeIfAbsent creates each node once, however many flows name it; an id whose
				// first letter is not a key of kinds gets a null kind.
				nodes.computeIfAbsent(id, i -> a.addNode(i, kinds.get(i.charAt(0)), i, i + "();"));
			}
			a.addFlow(p[0], p[1], p.length > 2 ? p[2] : null);
		}
		return nodes;
	}

	private static Map<String, Node> prepare(String... flows) throws CodeGenException {
		Activity a = new Activity("a");
		Map<String, Node> nodes = build(a, flows);
		// initialize, prepare and finish run in this order; the map is returned so tests can
		// inspect the prepared nodes.
		a.initialize();
		new ActivityPreparer().prepare(a);
		a.finish();
		return nodes;
	}

	@Test
	void branchesOfDecisionsAndForksMeetWhereTheyJoin() throws Exception {
		// D2's branches meet at M2 and D1's at M1, fork K's branches meet at J, D3's branches end
		// at F and E and never meet, and A9 has no path from I.
		Map<String, Node> n = prepare("I>D1", "D1>D2[x]", "D1>A1[else]", "A1>M1", "D2>A2[y]", "D2>M2", "A2>M2", "M2>M1", "M1>K",
				"K>A3", "K>A4", "A3>J", "A4>J", "J>D3", "D3>F[z]", "D3>E", "A9>F");
		for (Node node : n.values()) {
			for (Flow f : node.getOutgoing()) {
				assertTrue(node == n.get("A9") || f.getSource().getOrder() < f.getTarget().getOrder(), f.getSource() + ">" + f.getTarget());
			}
		}
		// A9 is not reachable, so it keeps order -1 and its flow is the one exception to forward
		// order.
		assertEquals(-1, n.get("A9").getOrder());
		assertSame(n.get("M1"), n.get("D1").getJoin());
		assertSame(n.get("M2"), n.get("D2").getJoin());
		assertSame(n.get("J"), n.get("K").getJoin());
		assertNull(n.get("D3").getJoin());
		// D2>M2 has no guard, yet D2's second outgoing flow is expected to count as else.
		assertTrue(n.get("D2").getOutgoing().get(1).isElse());
		assertFalse(n.values().stream().anyMatch(Node::isLoopHeader));
	}

	@Test
	void aFlowBackStartsALoopThatIsLeftWhereItsFlowsLeaveIt() throws Exception {
		// D2 flows back to M2, and by else to M1, so one loop sits inside another; D1's else
		// leaves the outer loop at A2, and the inner loop is left at M1.
		Map<String, Node> n = prepare("I>M1", "M1>D1", "D1>A1[i < 3]", "D1>A2[else]", "A1>M2", "M2>A3", "A3>D2", "D2>M2[again()]",
				"D2>M1[else]", "A2>F");
		assertTrue(n.get("M1").isLoopHeader());
		assertTrue(n.get("M2").isLoopHeader());
		assertSame(n.get("A2"), n.get("M1").getLoopExit());
		assertSame(n.get("M1"), n.get("M2").getLoopExit());
		assertTrue(n.get("D2").getOutgoing().get(0).isBack());
		assertFalse(n.get("A1").getOutgoing().get(0).isBack());
		assertNull(n.get("D1").getJoin());
	}

	@Test
	void refusesWhatStructuredCodeCannotSay() throws Exception {
		// D flows back to M and also to A1 and A2, so the loop would have two exits; the strings
		// are only failure messages.
		assertThrows(CodeGenException.class, () -> prepare("I>M", "M>D", "D>A1[x]", "D>A2[y]", "D>M[else]", "A1>F", "A2>E"),
				"a loop left to two nodes");
		assertThrows(CodeGenException.class, () -> prepare("I>D", "D>A1", "D>A2[else]", "A1>F", "A2>F"), "two else flows");
		assertThrows(CodeGenException.class, () -> prepare("I>A1", "A1>A2", "A1>F", "A2>F"), "an action that branches");
		assertThrows(CodeGenException.class, () -> prepare("A1>F"), "no initial node");
	}
}
