package activity.reader;

/**
 * Reads the activity diagrams of a model file. Shell until the activity diagrams are joined.
 */
public class AstahActivityReader extends ActivityReader {
}
