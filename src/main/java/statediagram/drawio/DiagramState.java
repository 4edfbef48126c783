/*
 * Holds one diagram shape with its id, label, integer bounds and enclosing shape, plus flags for
 * the start, final and choice kinds. One constructor takes values that are already read. The other
 * reads the bounds from the element's mxGeometry child and picks the label by kind. Final states
 * and unnamed choices get generated names from counters shared by all instances.
 */
package statediagram.drawio;

import org.jdom2.Element;

import codegen.CodeGenException;

public class DiagramState {
    /**
     * These counters are shared by all instances and never reset here, so generated names keep
     * counting up, e.g. Final0 then Final1.
     */
    private static int finalCount = 0;
    private static int choiceCount = 0;

    public int x;
    public int y;
    public int width;
    public int height;
    public DiagramState parent = null;
    public String label;

    public String id;

    boolean isStart = false;
    boolean isFinal = false;
    boolean isChoice = false;

    /**
     * A shape of another tool's drawing, its label and bounds already read.
     */
    public DiagramState(String id, String label, int x, int y, int width, int height) {
        this.id = id;
        this.label = label;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public DiagramState(Element element, boolean finalState, boolean startState, boolean choiceState) throws CodeGenException {
        this.id = element.getAttributeValue("id").toString();
        Element geometry = element.getChild("mxGeometry");
        if (geometry == null) {
            throw new CodeGenException(
                "E : unexpected export format of DrawIO. Missing state geometry element mxGeometry.");
        }
        // The editor leaves out a coordinate of zero and may write fractions; these are cut to
        // whole numbers.
        this.x = (int) Double.parseDouble(geometry.getAttributeValue("x", "0"));
        this.y = (int) Double.parseDouble(geometry.getAttributeValue("y", "0"));
        this.width = (int) Double.parseDouble(geometry.getAttributeValue("width", "0"));
        this.height = (int) Double.parseDouble(geometry.getAttributeValue("height", "0"));

        // Only the first true flag in the order final, start, choice takes effect.
        if (finalState) {
            this.label = "Final" + finalCount++;
            isFinal = true;

        } else if (startState) {
            // Start shapes take their id as label.
            this.label = id;
            isStart = true;

        } else if (choiceState) {
            this.label = element.getAttributeValue("value");
            // A blank or missing value counts as unnamed.
            if (label == null || label.isBlank()) {
                this.label = "Choice" + choiceCount++;
            }
            isChoice = true;
        } else {
            this.label = element.getAttributeValue("value").toString();
        }
    }


}
