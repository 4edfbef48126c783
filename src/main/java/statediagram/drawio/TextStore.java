package statediagram.drawio;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;

import util.KeywordScanner;

public class TextStore {
    public Map<String, Element> texts = new HashMap<>();


    /**
     * For the given id of the parent node, find the text with the parent as parent id
     * and return its text.
     *
     * @param withId
     *      id of the parent node
     *
     * @return the text or an empty string
     */
    public String getTextOfParent(String withId) {
        // Never returns null. An empty string means no text cell with a value has this parent.
        String text = "";

        // Texts are visited in HashMap order, so when a parent holds several texts, which one is
        // returned is not fixed.
        for (String id : texts.keySet()) {
            Element element = texts.get(id);

            String parentId = element.getAttributeValue("parent");
            if (parentId != null && parentId.equals(withId)) {
                String textValue = element.getAttributeValue("value");
                if (textValue != null) {
                    textValue = KeywordScanner.unescapeLabel(textValue);
                    textValue = textValue
                            .replace("<br>","\n")
                            .replace("<p>", "")
                            .replace("</p>", "");
                    text = textValue;
                    break;
                }
            }
        }
        return text;
    }
}
