package statediagram.parser;

/**
 * Reads the canonical XMI 2.5 export of MagicDraw (Cameo). It needs nothing beyond the shared XMI
 * reading: references are idref children, events name the signal they wait for.
 */
public class MagicDrawModelReader extends XmiModelReader {
}
