package statediagram.parser;

/**
 * Reads the XMI 2.1 export of Visual Paradigm. It needs nothing beyond the shared XMI reading:
 * the path is looked up through its ownedMember elements like any other, behaviours hold their
 * code in their name.
 */
public class VisualParadigmModelReader extends XmiModelReader {
}
