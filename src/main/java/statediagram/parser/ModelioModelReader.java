package statediagram.parser;

/**
 * Reads the Eclipse UML2 XMI files of Modelio's export and of Papyrus. It needs nothing beyond
 * the shared XMI reading: the root element is the model, guards are owned rules the transition
 * names, comments hold their text in a body child. Without -t it takes the first state machine.
 */
public class ModelioModelReader extends XmiModelReader {
}
