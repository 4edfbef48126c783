package statediagram.simulator;

import java.util.List;

import codegen.CodeGenException;
import statediagram.simulator.json.StateWithCoordinates;

/**
 * Turns dot text into an image with Graphviz. Shell until the window is joined to the program.
 */
public class ImageExporter {

	public ImageExporter(String dotPath) throws CodeGenException {
		throw new CodeGenException("ImageExporter is not joined yet");
	}

	public void reset() throws CodeGenException {
		throw new CodeGenException("ImageExporter is not joined yet");
	}

	public void setMaxStateDepth(int depth) throws CodeGenException {
		throw new CodeGenException("ImageExporter is not joined yet");
	}

	public void append(String dot) throws CodeGenException {
		throw new CodeGenException("ImageExporter is not joined yet");
	}

	public String getHeader() throws CodeGenException {
		throw new CodeGenException("ImageExporter is not joined yet");
	}

	public String getFooter() throws CodeGenException {
		throw new CodeGenException("ImageExporter is not joined yet");
	}

	public String getContent() throws CodeGenException {
		throw new CodeGenException("ImageExporter is not joined yet");
	}

	public String exportImage(String dot, List<StateWithCoordinates> coordinates) throws CodeGenException {
		throw new CodeGenException("ImageExporter is not joined yet");
	}
}
