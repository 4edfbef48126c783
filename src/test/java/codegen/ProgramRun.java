package codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the program as a user runs it, Main in its own process, and the tools that build and run
 * what it generates.
 */
public final class ProgramRun {

	/** exit status and output of a run */
	public record Result(int exit, String out) {
	}

	private ProgramRun() {
	}

	/** runs Main with the arguments in a folder, the input typed on its standard input */
	public static Result run(Path workDir, String input, String... args) throws Exception {
		// The child runs on this JVM with this class path and this user.home, so it loads the
		// classes under test and reads the same home folder as the test.
		List<String> command = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"), "codegen.Main"));
		command.addAll(List.of(args));
		return exec(workDir, input, command);
	}

	/** runs a command in a folder */
	public static Result exec(Path workDir, String input, List<String> command) throws Exception {
		// Standard error joins standard output, so error messages land in Result.out and only one
		// pipe has to be drained.
		Process p = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		// Closing standard input gives the child end of input, so a read on it returns instead of
		// waiting.
		p.getOutputStream().close();
		// Reading until end of stream comes before waitFor, so a child that fills the pipe is
		// never left blocked while the test waits for it.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A child that hangs fails the test after 120 seconds instead of stalling the build.
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		return new Result(p.exitValue(), out);
	}

	/** runs a command that must succeed and returns its output */
	public static String execOk(Path workDir, String... command) throws Exception {
		Result r = exec(workDir, "", List.of(command));
		assertEquals(0, r.exit(), String.join(" ", command) + "\n" + r.out());
		return r.out();
	}

	/** copies test resources into the folder, each under its file name */
	public static void copy(Path dir, String... resources) throws IOException {
		for (String r : resources) {
			// The path is relative to the test's working folder, so tests run from the project
			// root. Subfolders are dropped: "reports/machine.puml" becomes dir/machine.puml.
			Files.copy(Path.of("src/test/resources", r), dir.resolve(Path.of(r).getFileName()));
		}
	}
}
