package activity.reader;

/**
 * Reads the activities of Modelio's Eclipse UML2 XMI export. It needs nothing beyond the shared
 * XMI reading.
 */
public class ModelioActivityReader extends ActivityReader {
}
