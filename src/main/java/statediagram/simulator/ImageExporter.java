package statediagram.simulator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import statediagram.simulator.json.StateWithCoordinates;

/**
 * Turns dot text into an image with Graphviz: the text is collected between the graph's header
 * and footer, then dot writes it as a PNG file. Each export writes a file of its own, so an image
 * can be embedded in the graph drawn next.
 */
public class ImageExporter {

	private final String dotPath;
	private int maxStateDepth;
	private final StringBuilder content = new StringBuilder();

	/**
	 * The path may be quoted, as in the configuration's example; without a path dot is looked up
	 * on the PATH.
	 */
	public ImageExporter(String dotPath) {
		// Quotes are removed anywhere in the path, then the ends are stripped.
		this.dotPath = (dotPath == null || dotPath.isBlank()) ? "dot" : dotPath.replace("\"", "").strip();
	}

	public void reset() {
		content.setLength(0);
	}

	public void setMaxStateDepth(int depth) {
		maxStateDepth = depth;
	}

	public void append(String dot) {
		content.append(dot);
	}

	public String getHeader() {
		return "digraph G {\n";
	}

	public String getFooter() {
		return "}\n";
	}

	public String getContent() {
		return content.toString();
	}

	/**
	 * Runs dot on the text and returns the absolute path of the PNG it wrote.
	 *
	 * @throws IOException with dot's messages when dot cannot be run or fails
	 */
	public String exportImage(String dot, List<StateWithCoordinates> coordinates) throws IOException, InterruptedException {
		final File dotFile = File.createTempFile("statediagram", ".dot");
		// The PNG shares the temp file's base name; both files are deleted when the JVM exits.
		final File image = new File(dotFile.getPath().replaceFirst("\\.dot$", ".png"));
		dotFile.deleteOnExit();
		image.deleteOnExit();
		Files.writeString(dotFile.toPath(), dot, StandardCharsets.UTF_8);
		final Process p = new ProcessBuilder(dotPath, "-Tpng", "-o", image.getPath(), dotFile.getPath())
				.redirectErrorStream(true).start();
		// Output is read in full before waitFor: the merged stream otherwise fills and blocks dot.
		// It holds dot's error messages too.
		final String messages = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException("dot failed: " + messages);
		}
		return image.getAbsolutePath();
	}
}
