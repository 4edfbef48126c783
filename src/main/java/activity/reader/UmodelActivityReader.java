package activity.reader;

/**
 * Reads the activities of UModel's XMI 2.x export in the OMG's canonical form. It needs nothing
 * beyond the shared XMI reading.
 */
public class UmodelActivityReader extends ActivityReader {
}
