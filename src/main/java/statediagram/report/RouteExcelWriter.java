/*
 * Writes test routes to an .xls workbook, one sheet per route and one row per step. Each row gives
 * the step's source, target and trigger, plus the annotations collected from both states and their
 * ancestors. writeWorkbook creates the shared wrapping cell style before any sheet is filled, and
 * createStyledCell applies it to every cell, so cells should only be made while a workbook is
 * being written.
 */
package statediagram.report;

import codegen.CodegenConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import statediagram.model.State;

public class RouteExcelWriter {
    private static final Logger LOG = Logger.getLogger(RouteExcelWriter.class.getName());

    private HSSFCellStyle wrapStyle = null;

    /**
     * Both the workbook and the output file are resources of the try, so they are closed on
     * success and on failure. The file base + "_tests.xls" is opened before the sheets are built,
     * and an IOException is logged and rethrown unchecked.
     */
    public void writeWorkbook(final String base, final List<TestRoute> routes) {
        if (base == null || routes == null) {
            throw new IllegalArgumentException("Filename and routes must not be null");
        }
        try (HSSFWorkbook wb = new HSSFWorkbook();
             FileOutputStream fileOut = new FileOutputStream(base + "_tests.xls")) {
            wrapStyle = wb.createCellStyle();
            wrapStyle.setWrapText(true);

            int index = 0;
            for (TestRoute route : routes) {
                // Sheets are numbered from 0 in list order, so every name in the workbook is
                // distinct.
                HSSFSheet sheet = wb.createSheet("Test Route " + index++);
                this.writeRoute(route, sheet);
            }

            wb.write(fileOut);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Failed to write excel file: " + base, e);
            throw new RuntimeException("Failed to write test routes to Excel", e);
        }
    }


    private void writeRoute(final TestRoute route, final HSSFSheet sh) {
        if (route == null || sh == null) {
            throw new IllegalArgumentException("Route and sheet must not be null");
        }
        int rownum = 0;
        HSSFRow row = sh.createRow(rownum++);
        // create first row
        HSSFCell cell = createStyledCell(0, row);
        cell.setCellValue(new HSSFRichTextString("From"));
        cell = createStyledCell(1, row);
        cell.setCellValue(new HSSFRichTextString("To"));
        cell = createStyledCell(2, row);
        cell.setCellValue(new HSSFRichTextString("Trigger"));
        cell = createStyledCell(3, row);
        cell.setCellValue(new HSSFRichTextString("Constraints of 'From' state"));
        cell = createStyledCell(4, row);
        cell.setCellValue(new HSSFRichTextString("Constraints of 'To' state"));

        for (TestStep step : route.getSteps()) {
            HSSFRow nextRow = sh.createRow(rownum++);
            cell = createStyledCell(0, nextRow);
            cell.setCellValue(new HSSFRichTextString(step.getFromName()));
            cell = createStyledCell(1, nextRow);
            cell.setCellValue(new HSSFRichTextString(step.getToName()));
            cell = createStyledCell(2, nextRow);
            cell.setCellValue(new HSSFRichTextString(step.getTrigger()));

            // Only the first state of each set is used; iterator().next() throws
            // NoSuchElementException when a set is empty.
            State from = step.getFromStates().iterator().next();
            State to = step.getToStates().iterator().next();

            String fromConstraints = this.buildConstraintText(from);
            String toConstraints = this.buildConstraintText(to);

            // Verbose mode also prints both constraint texts to standard output.
            if (CodegenConfig.getInstance().isVerbose()) {
                System.out.println("Contraints for 'from' state " + from.getName() + ":");
                System.out.println(fromConstraints);
                System.out.println("");

                System.out.println("Contraints for 'to' state " + to.getName() + ":");
                System.out.println(toConstraints);
                System.out.println("");
            }

            // Add the constraints
            cell = createStyledCell(3, nextRow);
            HSSFRichTextString fromNotes = new HSSFRichTextString(fromConstraints);
            cell.setCellValue(fromNotes);

            cell = createStyledCell(4, nextRow);
            HSSFRichTextString toNotes = new HSSFRichTextString(toConstraints);
            cell.setCellValue(toNotes);
        }

    }

    // Render a state's constraints as text
    private String buildConstraintText(final State state) {
        // Walks the parent chain up to a state named root, which is left out, or to the top. Each
        // annotation is inserted at the front so the outermost comes first: B with annotation "b"
        // under A with "a" under root gives "a\nb\n".
        if (state == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        State current = state;
        while (current != null) {
            if ("root".equals(current.getName())) {
                break;
            }
            if (current.hasAnnotation()) {
                sb.insert(0, current.getAnnotation() + "\n");
            }
            current = current.getParent();
        }

        return sb.toString();
    }

    // Construct a wrapping cell with the given style
    HSSFCell createStyledCell(final int index, final HSSFRow row) {
        // Relies on wrapStyle having been set by writeWorkbook; before that the field is still
        // null.
        HSSFCell cell = row.createCell(index);
        cell.setCellStyle(wrapStyle);
        return cell;
    }
}
