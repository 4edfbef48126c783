/*
 * Renders a hierarchical state machine as an .xls table: four header rows name the states level by
 * level, then one row per state lists its transitions in one cell per column state. Nesting shows
 * through column position and fill colour: each top-level state and its descendants take one
 * palette row, and the nesting level picks the colour within it. Styles are shared through a cache
 * keyed by level and colour row. The colour row counter is reset before every pass so each
 * top-level state keeps the same colour in every section. The workbook is written to disk only at
 * the end of writeTable.
 */
package statediagram.report;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;

import codegen.CodeGenException;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition2;
import statediagram.runtime.StateMachineRunner;

// Class to write a states table to an Excel spreadsheet
public class StateTableExcelWriter extends BaseSheetWriter implements SheetWriter {

    // colors in HSSColor.XX that get translated to a RGB value in palette[][] (see below)

    private int colorRow = 0;
    /**
     * Wrapped, thin-bordered style used for transition cells. The coloured level styles come from
     * getCachedStyle and have neither wrapping nor borders.
     */
    HSSFCellStyle baseStyle;

    private HSSFWorkbook wb = null;
    HSSFSheet sh = null;
    /**
     * Holds at most 16 styles, since every caller passes a level from 0 to 3 and the colour row
     * stays within the four palette rows.
     */
    Map<StyleKey, HSSFCellStyle> styleCache = null;

    /**
     * Rows are indexed by colour row and columns by nesting level, so palette[2][1] is the level 1
     * colour of the third top-level group. Each row needs at least four entries because levels 0
     * to 3 are looked up.
     */
    private short palette[][] = {
            {
                    HSSFColor.HSSFColorPredefined.AQUA.getIndex(),
                    HSSFColor.HSSFColorPredefined.LIGHT_CORNFLOWER_BLUE.getIndex(),
                    HSSFColor.HSSFColorPredefined.LIGHT_BLUE.getIndex(),
                    HSSFColor.HSSFColorPredefined.INDIGO.getIndex(),
            },
            {
                    HSSFColor.HSSFColorPredefined.GREEN.getIndex(),
                    HSSFColor.HSSFColorPredefined.BRIGHT_GREEN.getIndex(),
                    HSSFColor.HSSFColorPredefined.LIGHT_GREEN.getIndex(),
                    HSSFColor.HSSFColorPredefined.LIGHT_TURQUOISE.getIndex(),
            },
            {
                    HSSFColor.HSSFColorPredefined.RED.getIndex(),
                    HSSFColor.HSSFColorPredefined.PINK.getIndex(),
                    HSSFColor.HSSFColorPredefined.ROSE.getIndex(),
                    HSSFColor.HSSFColorPredefined.LIGHT_ORANGE.getIndex(),
            },
            {
                    HSSFColor.HSSFColorPredefined.GOLD.getIndex(),
                    HSSFColor.HSSFColorPredefined.YELLOW.getIndex(),
                    HSSFColor.HSSFColorPredefined.LIGHT_YELLOW.getIndex(),
                    HSSFColor.HSSFColorPredefined.LIGHT_ORANGE.getIndex(),
            }
    };

    public StateTableExcelWriter() {
        super();
        this.wb = new HSSFWorkbook();
        this.sh = wb.createSheet();

        // Built once here and applied to every transition cell.
        this.baseStyle = wb.createCellStyle();
        this.baseStyle.setWrapText(true);

        this.baseStyle.setBorderBottom(BorderStyle.THIN);
        this.baseStyle.setBorderTop(BorderStyle.THIN);
        this.baseStyle.setBorderLeft(BorderStyle.THIN);
        this.baseStyle.setBorderRight(BorderStyle.THIN);

        styleCache = new HashMap<StyleKey, HSSFCellStyle>();
    }

    /*
     * Retrieve a style from the cache, or create a new style and cach it before returning
     *
     */
    private HSSFCellStyle getCachedStyle(final int index) {
        HSSFCellStyle style;
        // A fresh StyleKey is built for each lookup, which finds the stored style only because
        // StyleKey defines equals and hashCode on its two fields.
        if (styleCache.containsKey(new StyleKey(index, colorRow))) {
            style = styleCache.get(new StyleKey(index, colorRow));
        } else {
            style = wb.createCellStyle();
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            style.setFillForegroundColor(palette[colorRow][index]);
            styleCache.put(new StyleKey(index, colorRow), style);
        }

        return style;
    }


    /**
     * With four palette rows the sequence is 0, 1, 2, 3, 0, so a fifth top-level state reuses the
     * first group's colours.
     */
    private void nextColorRow() {
        // Cycle through the color rows, restarting at row 0 when we reach the end
        if (colorRow == palette.length - 1) {
            colorRow = 0;
        } else {
            colorRow++;
        }
    }

    private void resetColorRow() {
        colorRow = 0;
    }

    @Override
    public void writeTable(final String base, final FileWriter o, final StateMachine sm, final TableOptions options) throws Exception {

        HSSFCell cell;
        int rownum = 0;

        // A null base falls through to the internal-error exception at the end. collectColumns
        // runs before any row is built.
        if (base != null) {
            System.out.println("Creating " + base + ".xls");
            this.collectColumns(sm);
            int depth = sm.getNestingDepth();

            HSSFRow row;

            {

                int colnum = 0;
                int colScratchpad = 0;
                int numBlankCellsToCreate = 0;
                int customColumnStyle = 0; // 0 is the default style

                // Create the first header row
                row = sh.createRow(rownum++);
                // Header names start at column depth, the same column where transitions start in
                // the body rows, so the depth leading cells are left as unstyled blanks.
                numBlankCellsToCreate = depth;
                colnum = fillBlankCells(row, numBlankCellsToCreate, colnum, null);

                // Iterate through all top level states of root object

                for (State iter : sm.getHierarchy().getTopStates()) {

                    if (iter.isPseudoState() == false) {

                        customColumnStyle = 0;

                        // Each top-level state gets its name cell followed by as many blank cells
                        // as getColumnSpan reports, all in the level 0 colour of its own colour
                        // row.
                        colScratchpad = getColumnSpan((iter));

                        cell = row.createCell(colnum++);
                        cell.setCellValue(iter.getName());
                        cell.setCellStyle(getCachedStyle(0));

                        numBlankCellsToCreate = colScratchpad;
                        colnum = fillBlankCells(row, numBlankCellsToCreate, colnum, getCachedStyle(customColumnStyle));

                        this.nextColorRow();
                    }

                }
            } // Hssf file header

            // Resetting here restarts the colour rows at the first top-level state. Without it,
            // the next header row would continue where this one left off and the colours would not
            // line up.
            this.resetColorRow();

            {
                int colnum = 0;
                int colScratchpad = 0;
                int numBlankCellsToCreate = 0;
                int customColumnStyle = 0;

                // Create the next header row
                row = sh.createRow(rownum++);

                // Level 1 names appear only when the machine is at least two levels deep;
                // otherwise the row stays empty, so the body still starts after four header rows.
                if (depth >= 2) {

                    numBlankCellsToCreate = depth;
                    colnum = fillBlankCells(row, numBlankCellsToCreate, colnum, null);

                    // Now iterate through all states at level 1.
                    for (State iter1 : sm.getHierarchy().getTopStates()) {

                        if (iter1.isPseudoState() == false) {

                            // An unnamed level 0 cell precedes each top-level state's children, in
                            // the same colour group.
                            cell = row.createCell(colnum++);
                            cell.setCellStyle(getCachedStyle(0));  // 1st level style

                            // Level 1
                            for (State l1Iter : iter1.getChildren()) {

                                if (l1Iter.isPseudoState() == false) {

                                    customColumnStyle = 1; // 0 is the default style

                                    colScratchpad = getColumnSpan((l1Iter));

                                    cell = row.createCell(colnum++);
                                    cell.setCellValue(l1Iter.getName());
                                    cell.setCellStyle(getCachedStyle(customColumnStyle));

                                    numBlankCellsToCreate = colScratchpad;
                                    colnum = fillBlankCells(row, numBlankCellsToCreate, colnum, getCachedStyle(customColumnStyle));

                                }
                            }

                            this.nextColorRow();
                        }
                    }

                }
            }

            this.resetColorRow();

            {
                int colnum = 0;
                int colScratchpad = 0;
                int numBlankCellsToCreate = 0;
                int customColumnStyle = 0;

                // Create the next header row
                row = sh.createRow(rownum++);

                int level = depth;

                // Same pattern one level deeper: one unnamed cell per top-level and per level 1
                // state, then the level 2 names with their spans.
                if (level >= 3) {

                    numBlankCellsToCreate = level;
                    colnum = fillBlankCells(row, numBlankCellsToCreate, colnum, null);

                    // Now iterate through all states at level 1.

                    for (State iter1 : sm.getHierarchy().getTopStates()) {

                        if (iter1.isPseudoState() == false) {

                            cell = row.createCell(colnum++);
                            cell.setCellStyle(getCachedStyle(0));

                            // Level 1
                            for (State l1Iter : iter1.getChildren()) {

                                if (l1Iter.isPseudoState() == false) {

                                    cell = row.createCell(colnum++);
                                    cell.setCellStyle(getCachedStyle(1));

                                    // Level 2
                                    for (State l2Iter : l1Iter.getChildren()) {

                                        if (l2Iter.isPseudoState() == false) {

                                            customColumnStyle = 2; // 0 is the default style

                                            colScratchpad = getColumnSpan((l2Iter));

                                            cell = row.createCell(colnum++);
                                            cell.setCellValue(l2Iter.getName());
                                            cell.setCellStyle(getCachedStyle(customColumnStyle));

                                            numBlankCellsToCreate = colScratchpad;
                                            colnum = fillBlankCells(row, numBlankCellsToCreate, colnum, getCachedStyle(customColumnStyle));
                                        }
                                    }

                                }
                            }

                            this.nextColorRow();
                        }
                    }
                }
            } // Second Level rows

            this.resetColorRow();

            {
                int colnum = 0;
                int colScratchpad = 0;
                int numBlankCellsToCreate = 0;
                int customColumnStyle = 0;

                // Create the next header row
                row = sh.createRow(rownum++);

                int level = depth;

                // Unlike the other header rows, this one needs depth to be exactly 4, and its
                // level 3 names get no span padding.
                if (level == 4) {

                    numBlankCellsToCreate = level;
                    colnum = fillBlankCells(row, numBlankCellsToCreate, colnum, null);

                    // Now iterate through all states at level 1.

                    for (State iter1 : sm.getHierarchy().getTopStates()) {

                        if (iter1.isPseudoState() == false) {

                            cell = row.createCell(colnum++);
                            cell.setCellStyle(getCachedStyle(0));

                            // Level 1
                            for (State l1Iter : iter1.getChildren()) {
                                if (l1Iter.isPseudoState() == false) {

                                    cell = row.createCell(colnum++);
                                    cell.setCellStyle(getCachedStyle(1));

                                    // Level 2
                                    for (State l2Iter : l1Iter.getChildren()) {
                                        if (l2Iter.isPseudoState() == false) {
                                            cell = row.createCell(colnum++);
                                            cell.setCellStyle(getCachedStyle(2));

                                            // Level 3
                                            for (State l3Iter : l2Iter.getChildren()) {
                                                if (l3Iter.isPseudoState() == false) {
                                                    customColumnStyle = 3; // 0 is the default style

                                                    cell = row.createCell(colnum++);
                                                    cell.setCellValue(l3Iter.getName());
                                                    cell.setCellStyle(getCachedStyle(customColumnStyle));
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            this.nextColorRow();
                        }
                    }
                }
            } // Third level rows

            this.resetColorRow();

            //
            // Write the transitions of each state
            //
            // e.g  a | c
            //      b | d
            //
            StateMachineRunner smr = new StateMachineRunner();
            smr.start(sm.getHierarchy().getRootState(), sm);

            // Each body row puts a state's name in the column matching its level; the cells left
            // of it carry the ancestors' colours, and blanks pad up to column depth. With depth 3,
            // a top-level state has its name in column 0 and blanks in 1 and 2. A level 1 state
            // has a coloured blank in 0, its name in 1 and a blank in 2. A level 2 state has its
            // name in 2. So transitions start at column 3 for all three.
            for (State iter1 : sm.getHierarchy().getTopStates()) {

                if (iter1.isPseudoState() == false) {

                    int colnum = 0;
                    // colnum restarts at 0 for every top-level row, and c does the same for every
                    // child row.
                    row = sh.createRow(rownum++);

                    // Level1
                    cell = row.createCell(colnum++);
                    cell.setCellValue(iter1.getName());
                    cell.setCellStyle(getCachedStyle(0));
                    // depth - 1 blanks in the level 0 colour bring colnum to depth before the
                    // transitions.
                    colnum = fillBlankCells(row, depth - 1, colnum, getCachedStyle(0));

                    // transitions
                    this.fillTransitionCells(row, iter1, sm, colnum);

                    for (State l1Iter : iter1.getChildren()) {
                        int c = 0;

                        if (l1Iter.isPseudoState() == false) {

                            row = sh.createRow(rownum++);

                            // Create a empty column prior to writing name of level+1
                            cell = row.createCell(c++);
                            cell.setCellStyle(getCachedStyle(0));

                            cell = row.createCell(c++);
                            cell.setCellValue(l1Iter.getName());
                            cell.setCellStyle(getCachedStyle(1));

                            colnum = c;

                            // fill outstanding cells up until transition
                            colnum = fillBlankCells(row, depth - 2, colnum, getCachedStyle(1));

                            // transitions
                            this.fillTransitionCells(row, l1Iter, sm, colnum);

                            for (State l2Iter : l1Iter.getChildren()) {
                                c = 0;
                                if (l2Iter.isPseudoState() == false) {

                                    row = sh.createRow(rownum++);

                                    // Create a empty column prior to writing name of level+1
                                    cell = row.createCell(c++);
                                    cell.setCellStyle(getCachedStyle(0));

                                    cell = row.createCell(c++);
                                    cell.setCellStyle(getCachedStyle(1));

                                    cell = row.createCell(c++);
                                    cell.setCellValue(l2Iter.getName());
                                    cell.setCellStyle(getCachedStyle(2));

                                    // c is 3 here and depth - 3 padding cells follow. For depth 2
                                    // the count is -1, so fillBlankCells adds none and transitions
                                    // start at column 3.
                                    colnum = c;

                                    // fill outstanding cells up until transition
                                    colnum = fillBlankCells(row, depth - 3, colnum, getCachedStyle(2));

                                    // transitions
                                    this.fillTransitionCells(row, l2Iter, sm, colnum);

                                    for (State l3Iter : l2Iter.getChildren()) {
                                        c = 0;

                                        if (l3Iter.isPseudoState() == false) {
                                            row = sh.createRow(rownum++);

                                            // Create a empty column prior to writing name of level+1
                                            cell = row.createCell(c++);
                                            cell.setCellStyle(getCachedStyle(0));

                                            cell = row.createCell(c++);
                                            cell.setCellStyle(getCachedStyle(1));

                                            cell = row.createCell(c++);
                                            cell.setCellStyle(getCachedStyle(2));

                                            cell = row.createCell(c++);
                                            cell.setCellValue(l3Iter.getName());
                                            cell.setCellStyle(getCachedStyle(3));

                                            // Level 3 states get no padding, so their transitions
                                            // start at column 4 whatever the depth.
                                            colnum = c;

                                            // transitions
                                            this.fillTransitionCells(row, l3Iter, sm, colnum);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The colour row advances once per non-pseudo top-level state, the same rule
                    // the header passes follow, so body and header colours match.
                    this.nextColorRow();
                }
            }

            // The file is opened only to write the finished workbook, and closed whatever happens.
            try (FileOutputStream fileOut = new FileOutputStream(base + ".xls")) {
                wb.write(fileOut);
            }
        } else {
            throw (new Exception("M1: Internal error in creating xls output"));
        }
    }

    // Fill in the transition cells of a state's row, one cell per table column
    private int fillTransitionCells(final HSSFRow row, final State currentState, final StateMachine sm, int colnum) throws IOException, CodeGenException {

        HSSFCell cell = null;

        // Writes one cell per entry in the inherited columns list, so colnum advances by its size.
        // For each column state, selectTransitions picks from all of the machine's transitions,
        // and those whose source id equals the row's state are joined with "\r" after each. An
        // empty selection gives a blank cell, and a selection with no match from this state also
        // leaves an empty string.
        for (State iter : columns) {   // iterate through the table columns
            List<Transition2> incoming;
            // The full transition list is requested by the root state's name, with quotation marks
            // left unescaped and choices resolved.
            incoming = selectTransitions(iter, sm.getTransitions(sm.getHierarchy().getRootState().getName(), StateMachine.QuoteMode.NOT_ESCAPE_QUOTATION_MARKS, StateMachine.TransitionFilter.RESOLVE_TRANS2_CHOICES, true));
            if (incoming.size() == 0) {
                cell = row.createCell(colnum++);
                cell.setCellValue("");
                cell.setCellStyle(baseStyle);
                continue;
            } else {
                cell = row.createCell(colnum++);
                String output = "";

                for (Transition2 iter1 : incoming) {
                    if (currentState.getId().equals(iter1.getSourceId())) { // find the right source state
                        output = output + iter1.toString() + "\r";
                    }
                }
                cell.setCellValue(output);
                cell.setCellStyle(baseStyle);
            }
        }
        return colnum;
    }

    // Fill outstanding cells with blank data
    private int fillBlankCells(final HSSFRow row, final int numBlankCellsToCreate, int colnum, final HSSFCellStyle style) {
        // Creates cells colnum to colnum + count - 1 and returns the next free column: colnum 2
        // and count 3 fill 2, 3 and 4 and return 5. A zero or negative count adds nothing and
        // returns colnum unchanged, and a null style leaves the cells unstyled.
        int x;
        for (x = 0; x < numBlankCellsToCreate; x++) {
            HSSFCell bc = row.createCell(colnum + x);
            if (style != null) {
                bc.setCellStyle(style);
            }
        }
        return colnum + x;
    }

    // Key of the style cache: style index and color row
    class StyleKey {
        /**
         * Value key for styleCache. equals and hashCode both use index and colorRow, so two keys
         * built separately for the same pair find the same style.
         */
        private int index;
        private int colorRow;

        public StyleKey(final int index, final int colorRow) {
            this.index = index;
            this.colorRow = colorRow;
        }

        @Override
        public int hashCode() {
            return Objects.hash(index, colorRow);
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            // Only another StyleKey with the same pair is equal; comparing getClass keeps equality
            // symmetric.
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            StyleKey other = (StyleKey) obj;
            return this.index == other.index && this.colorRow == other.colorRow;
        }

        @Override
        public String toString() {
            return "(" + this.index + ", " + this.colorRow + ")";
        }
    }

}
