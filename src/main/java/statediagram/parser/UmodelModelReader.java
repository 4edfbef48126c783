package statediagram.parser;

/**
 * Reads the XMI 2.1 export of UModel. It needs nothing beyond the shared XMI reading.
 */
public class UmodelModelReader extends XmiModelReader {
}
