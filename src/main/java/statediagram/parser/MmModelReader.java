package statediagram.parser;

/**
 * Reads the XMI 2.x export of the tool -p MM names, in the OMG's canonical form. It needs nothing
 * beyond the shared XMI reading.
 */
public class MmModelReader extends XmiModelReader {
}
