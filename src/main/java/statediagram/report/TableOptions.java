package statediagram.report;

/**
 * Options of a table written by a SheetWriter; the state table takes none.
 */
public class TableOptions {
}
