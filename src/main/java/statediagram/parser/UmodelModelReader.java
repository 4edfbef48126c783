package statediagram.parser;

/**
 * Reads the XMI 2.x export of UModel in the OMG's canonical form. It needs nothing beyond the
 * shared XMI reading.
 */
public class UmodelModelReader extends XmiModelReader {
}
