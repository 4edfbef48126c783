/*
 * Keeps the diagram's comment shapes keyed by id and turns each shape's value attribute into plain
 * text. The value is unescaped with KeywordScanner, "<br>" becomes a newline and paragraph tags
 * are dropped. getCommentText reads one comment by id. topLevelComments collects the text of every
 * comment whose parent attribute is "1".
 */
package statediagram.drawio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;

import util.KeywordScanner;

public class CommentStore {
    public Map<String, Element> comments = new HashMap<>();



    /**
     * Return the comment text of the comment with id withId
     *
     * @param withId
     *      id of the comment node
     *
     * @return the comment text (html-label '<br>' are translated to newline characters)
     */
    public String getCommentText(String withId) {
        Element element = comments.get(withId);
        // An unknown id gives null, while a known shape without a value attribute gives an empty
        // string.
        if (element == null) {
            return null;
        }
        String label = element.getAttributeValue("value");
        if (label == null) {
            return "";
        } else {
            label = KeywordScanner.unescapeLabel(label);
            label = label
                    .replace("<br>","\n")
                    .replace("<p>", "")
                    .replace("</p>", "");
            return label;
        }
    }

    public ArrayList<String> topLevelComments() {
        ArrayList<String> result = new ArrayList<>();
        // Iterates a HashMap, so the order of the returned texts is not fixed.
        for (String id : comments.keySet()) {
            Element element = comments.get(id);
            if (element.getAttributeValue("parent").equals("1")) {


                String lines = element.getAttributeValue("value", "");
                lines = KeywordScanner.unescapeLabel(lines);
                lines = lines
                        .replace("<br>","\n")
                        .replace("<p>", "")
                        .replace("</p>", "");

                result.add(lines);
            }
        }
        return result;
    }
}
