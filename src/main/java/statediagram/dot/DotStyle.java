package statediagram.dot;

import codegen.CodegenConfig;
import statediagram.drawer.DiagramExporter;
import statediagram.model.Transition2;

/**
 * This class is used to store the styles of all elements in the graph.
 * Since this information is used throughout the diagram generation, 
 * this class is used as a storage for this convenient information.
 */
public class DotStyle {
	
	private static final String DEFAULT_FONT = "Helvetica";
	
	/**
	 * Contains the config settings
	 */
	private final CodegenConfig settings = CodegenConfig.getInstance();

	/**
	 * Render mode, set in the constructor and changeable via setMode.
	 */
	private DiagramExporter.RenderMode mode = null;
	
	// --- styles
	private int activePenWidth;
	
	protected String lineBreak = "<br ALIGN=\"LEFT\"/>";
	
	/**
	 * Default constructor, starts in simulation mode.
	 */
	public DotStyle() {
		this.mode = DiagramExporter.RenderMode.SIMULATION;
		// This value is used as the penwidth for highlighted nodes and pens, so it takes the
		// active border thickness from the config rather than any font setting.
		this.activePenWidth = settings.getStateBorderThicknessActive ();
	}
	
	/**
	 * Returns the font attributes: font name and size
	 * It is recommended always to use the same notation for font attributes:
	 * <pre>
	 * fontname="Helvetica"; fontsize=10
	 * </pre>
	 */
	public String fontAttributes() {
		// An unset or empty font name falls back to Helvetica, so the attribute never has an empty
		// value; the name is quoted so that one with spaces stays a single value.
		String s = settings.getFontName();
		if (s == null || s.isEmpty()) {
			s = DEFAULT_FONT; 
		}
		return "fontname=\"" + s + "\"; " + "fontsize=" + settings.getFontSize();
	}	

	/**
	 * Returns an attribute used for adding a font size to labels.
	 */
	public String fontSizeAttribute() {
		return "fontsize=" + settings.getFontSize();
	}
	
	/**
	 * Maps a compass-point port to the one on the opposite side of a node, so an edge leaving east
	 * enters west and "ne" pairs with "sw". Any other input, including "", gives "", which leaves
	 * the port unset; a null port throws.
	 */
	String oppositePort(String port) {
		
		if (port.equals(":e")) {
			return ":w";
		} else if (port.equals(":w")) {
			return ":e";
		} else if (port.equals(":n")) {
			return ":s";
		} else if (port.equals(":s")) {
			return ":n";
		} else if (port.equals(":ne")) {
			return ":sw";
		} else if (port.equals(":nw")) {
			return ":se";
		} else if (port.equals(":sw")) {
			return ":ne";
		} else if (port.equals(":se")) {
			return ":nw";
		} else { //  ""
			return "";
		}
	}
	
	public int getActivePenWidth() {
		return this.activePenWidth;
	}
	
	public void setMode(DiagramExporter.RenderMode mode) {
		this.mode = mode;
	}
	
	/**
	 * Only NOTHING mode turns highlighting off; any other mode, including null, highlights.
	 */
	public boolean isHighlightActiveStates() {
		if (this.mode==DiagramExporter.RenderMode.NOTHING) {
			return false;
		} else {
			return true;
		}	
	}	
	
	/**
	 * Converts special symbols in a label in HTML code.
	 */
	protected String escapeLabel(String labelText) {
		String text = "";
		
		if (labelText==null) return null;
		for(int i=0; i<labelText.length(); i++) {
			if (labelText.charAt(i) == '&' ) {
				text += "&amp;";
			} else if (labelText.charAt(i) == '\n' ) {
				text += lineBreak;
			} else if (labelText.charAt(i) == '\r' ) {
				text += lineBreak;
			} else if (labelText.charAt(i) == '>' ) {
				text += "&gt;";
			} else if (labelText.charAt(i) == '<' ) {
				text += "&lt;";
			} else if (labelText.charAt(i) == '|' ) {
				text += "&brvbar;";
			} else if (labelText.charAt(i) == '/' ) {
				text += "&#47;";
			} else if (labelText.charAt(i) == '"' ) {
				text += "&quot;";
			} else if (labelText.charAt(i) == '{' ) {
				text += "&#123;";
			} else if (labelText.charAt(i) == '}' ) {
				text += "&#125;";
			} else if (labelText.charAt(i) == '\\' ) {
				text += "&#92;";
			} else if (labelText.charAt(i) == '§' ) {
				text += "&#167;";
			} else if (labelText.charAt(i) == '[' ) {
				text += "&#91;";
			} else if (labelText.charAt(i) == ']' ) {
				text += "&#93;";
			} else {
				text += labelText.charAt(i);
			}
		}
		return text;
	}
	
	
	/**
	 * Returns the label attribute for an edge containing only
	 * the truncated and escaped transition label text.
	 */
	String labelAttributes(Transition2 transition, String port, String labelText) {

		// The text is cut before escaping so the configured limit counts visible characters;
		// escaping first could split an entity like "&amp;" and would count it as five characters.
		String transitionText = truncate(labelText, CodegenConfig.getInstance().getNumberOfTransitionChars());

		transitionText = escapeLabel(transitionText);
		if (!CodegenConfig.getInstance().isShowOnlyHotTransitions()) {
			String text = "";
			// The port names the label attribute (for example "headlabel"), and the angle brackets
			// make Graphviz read the escaped text as an HTML-like label.
			text += port + "=<" + transitionText + "> ";
			if (!this.isHighlightActiveStates()) {
				return text + " " + "color=black" + ", " + this.fontAttributes() + ", " + "fontcolor=black";
			} else {
				return text + " " + "color=black" + ", " + this.fontAttributes() + ", " + "fontcolor=black";
			}
		} else {
			// When only hot transitions are shown, other edges still get drawn but are made
			// invisible, with no label.
			return "color=transparent";
		}
	}
	
	/**
	 * Truncates a string to a given length and adds three dots.
	 */
	public String truncate(String strValue, int number) {
		
		if (strValue==null) return null;
		if (strValue.length() > number) {
			return strValue.substring(0, number) + "...";
		} else {
			return strValue;
		}
	}
	
	/**
	 * Attributes that have an effect on an entire node with a line as border.
	 */
	public String nodeAttributes(boolean isConditionTrue) {
		StringBuilder sb = new StringBuilder();
		sb.append(this.fontAttributes()).append(", ");
		
		// Red highlighting needs both a true condition and an active mode; otherwise the node
		// stays black.
		if (isConditionTrue && isHighlightActiveStates()) {
			sb.append("color=red, fontcolor=red");
		} else {
			sb.append("color=black, fontcolor=black");
		}
		
		return sb.toString();
	}

	/**
	 * Attributes that have an effect on an entire node filled with a color.
	 */
	public String filledNodeAttributes(boolean isConditionTrue) {
		StringBuilder sb = new StringBuilder();
		sb.append(this.fontAttributes()).append(", ");
		sb.append("fontcolor=white, ");
		// The font stays white in both branches, so the text remains readable on a blue or black
		// fill.
		if (isConditionTrue && isHighlightActiveStates()) {
			sb.append("fillcolor=blue, ");
		} else {
			sb.append("fillcolor=black, ");
		}
		sb.append("style=filled");
		return sb.toString();
	}

	/**
	 * Attributes that have an effect on an entire node with a background color and a visible border frame. 
	 */
	public String filledStyleAttributes(boolean isConditionTrue) {
		StringBuilder sb = new StringBuilder();
		sb.append(this.fontAttributes()).append(", ");
		sb.append("style=filled, ");
		if (isConditionTrue && isHighlightActiveStates()) {
			sb.append("color=red, fontcolor=red");
		} else {
			sb.append("color=black, fontcolor=black");
		}
		
		return sb.toString();
	}
		
	/**
	 * Attributes that have an effect on an entire node in rounded shape.
	 */
	public String roundedNodeAttributes(boolean isConditionTrue) {
		StringBuilder sb = new StringBuilder();
		sb.append(this.fontAttributes()).append(", ");
		if (isConditionTrue && isHighlightActiveStates()) {
			sb.append("penwidth=").append(getActivePenWidth()).append(", ").append("color=red, style=rounded");
		} else {
			sb.append("color=black, style=rounded");
		}
		
		return sb.toString();
	}
		
	/**
	 * Attributes that have an effect on a subgraph
	 * or an html table.
	 */
	public String penAttributes(boolean isConditionTrue) {
		
		StringBuilder sb = new StringBuilder();
		sb.append(this.fontAttributes()).append(", ");
		
		if (isConditionTrue && isHighlightActiveStates()) {
			sb.append("color=red, penwidth=").append(getActivePenWidth());
		} else {
			sb.append("color=black");
		}
		
		return sb.toString();
	}
	
	/**
	 * Attributes that have an effect on a subgraph
	 * or an html table.
	 */
	public String roundedPenAttributes(boolean isConditionTrue) {
		
		StringBuilder sb = new StringBuilder();
		sb.append(this.fontAttributes()).append(", ");
		sb.append("style=rounded, ");
		
		if (isConditionTrue && isHighlightActiveStates()) {
			sb.append("penwidth=").append(getActivePenWidth()).append(", " + "color=red");
		} else {
			sb.append("color=black");
		}
		
		return sb.toString();
	}
	
	/**
	 * Return attribute for comment boxes
	 */
	public String noteAttributes() {
		CodegenConfig c = CodegenConfig.getInstance();
		// Values are quoted so that colour names and font names with spaces stay single attribute
		// values.
		return String.format("shape=note, fillcolor=\"%s\" style=filled, fontname=\"%s\" fontsize=\"%s\" fontcolor=\"%s\" color=\"%s\"",
				   c.getStateNotesFillColor(), c.getStateNotesFont(), c.getStateNotesFontSize(),
				   c.getStateNotesFontColor(), c.getStateNotesFrameColor());		
	}
}
