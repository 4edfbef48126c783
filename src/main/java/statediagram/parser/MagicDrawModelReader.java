package statediagram.parser;

/**
 * Reads the XMI 2.5 export of MagicDraw (Cameo). It needs nothing beyond the shared XMI reading:
 * events name their signal, comments hold their text in a body attribute.
 */
public class MagicDrawModelReader extends XmiModelReader {
}
