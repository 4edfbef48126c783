/*
 * Read-only log view for simulator output, built on an RSyntaxTextArea inside an RTextScrollPane.
 * Its gutter shows line numbers and a per-line icon, and a strip at the bottom shows the project
 * file, config path, language and port. Every log method appends through appendLine, which adds a
 * trailing newline, then reads the area's line count to find the line just written and attaches an
 * icon there through the gutter. Because of that trailing newline the document always ends in an
 * empty line, which is why the icon row is the line count minus 2, or minus the message's line
 * count plus 1. clear removes icons and text together.
 */
package statediagram.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import util.KeywordScanner;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.Gutter;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Simulation log display.
 * 
 */
public class LogPanel extends javax.swing.JPanel
{
    private static final long serialVersionUID = 1L;
    /**
     * Taken from scrollPane in the constructor. Every icon-adding method and clear rely on it, so
     * they need the constructor to have run first.
     */
    private Gutter gutter = null;
    private ImageIcon errorIcon = null;
    private ImageIcon warningIcon = null;
    private ImageIcon infoIcon = null;
    private ImageIcon simClockIcon = null;
    private ImageIcon simEventIcon = null;

    /**
     * Creates new form LogPanel
     */
    public LogPanel()
    {
        initComponents();
        
        // The icon row header has to be enabled on the scroll pane, or the tracking icons added
        // later would not be shown.
        gutter = scrollPane.getGutter();
        gutter.setBookmarkingEnabled(true);
        scrollPane.setIconRowHeaderEnabled(true);
        gutter.setBookmarkingEnabled(true);

        // Icons are loaded from classpath resources. getResource returns null for a missing file,
        // and ImageIcon then fails, so each of the five images must be present for construction to
        // succeed.
        errorIcon = new ImageIcon(getClass().getResource("/statediagram/simulator/images/error16x16.gif"));
        warningIcon = new ImageIcon(getClass().getResource("/statediagram/simulator/images/warning16x16.gif"));
        infoIcon = new ImageIcon(getClass().getResource("/statediagram/simulator/images/info16x16.gif"));
        simClockIcon = new ImageIcon(getClass().getResource("/statediagram/simulator/images/simclock16x16.gif"));
        simEventIcon = new ImageIcon(getClass().getResource("/statediagram/simulator/images/simevent16x16.gif"));

        // Syntax highlighting:
        textArea.setSyntaxEditingStyle("text/plain");
        scrollPane.setLineNumbersEnabled(true);
    }

    /**
     * Text containing M10 or M20 goes through logMessages, so it is split into lines and tagged
     * with icons. Any other non-null text is appended as one block with no icon, even if it
     * contains E10 or E20. A null argument logs "Unknown error".
     */
    public void logError(String errorMessages)
    {
        if (errorMessages != null)
        {
            if (errorMessages.contains("M10") || errorMessages.contains("M20"))
            {
                // Normal split by carriage return into single messages:
                logMessages(errorMessages);
            }
            else
            {
                // Append message (containing any carriage returns):
                appendLine(errorMessages, null);
            }
        }
        else
        {
            appendLine("Unknown error", null);
        }
    }

    /**
     * Appends one or more log lines to the log view.
     * Lines containing M10 or M20 are marked with a warning icon,
     * lines containing E10 or E20 with an error icon.
     *
     * @param lines log text, split at the line separator
     */
    public void logMessages(String lines)
    {
        if (lines == null) return;

        // Each element of the split becomes its own appended line and gets its own icon check.
        String[] logLines = lines.split(System.getProperty("line.separator"));
        for (String logMessage : logLines)
        {
            appendLine(logMessage, null);

            // The warning test comes first, so a line containing both M10 and E10 gets the warning
            // icon only.
            if (logMessage.contains("M10") || logMessage.contains("M20"))
            {
                try
                {
                    int lineCount = textArea.getLineCount(); 
                    // Worked example: starting from an empty document, appending "A" gives "A\n".
                    // getLineCount returns 2, so row 0, the line just written, gets the icon.
                    gutter.addLineTrackingIcon(lineCount - 2, warningIcon);
                }
                catch (BadLocationException ex)
                {
                }
            }
            else if (logMessage.contains("E10") || logMessage.contains("E20"))
            {
                try
                {
                    int lineCount = textArea.getLineCount(); 
                    gutter.addLineTrackingIcon(lineCount - 2, errorIcon);
                }
                catch (BadLocationException ex)
                {
                }
            }
        }
    }

    /**
     * Like logMessages, but every line gets the info icon whatever its content.
     */
    public void logInfo(String message)
    {
        if (message == null) return;

        String[] logLines = message.split(System.getProperty("line.separator"));
        for (String logMessage : logLines)
        {
            appendLine(logMessage, null);

            int lineCount = textArea.getLineCount(); 
            try
            {
                gutter.addLineTrackingIcon(lineCount - 2, infoIcon);
            }
            catch (BadLocationException ex)
            {
            }
        }
    }

    /**
     * The message may span several lines; the icon goes on its first line. Example: if countLines
     * reports 2 for "a\nb" and the document was empty, the text becomes "a\nb\n" with 3 lines, so
     * 3 - 2 - 1 = 0, the first line of the message.
     */
    public void logSimulationTime(String time)
    {
        int lines = KeywordScanner.countLines(time);
        appendLine(time, null);

        int lineCount = textArea.getLineCount(); 
        try
        {
            gutter.addLineTrackingIcon(lineCount - lines - 1, simClockIcon);
            // Reinstalls the text area's UI delegate after the icon is added, which also redraws
            // the area.
            textArea.updateUI();
        }
        catch (BadLocationException ex)
        {
        }
    }

    /**
     * Same row arithmetic as logSimulationTime, using the event icon.
     */
    public void logSimulationEvent(String event)
    {
        int lines = KeywordScanner.countLines(event);
        appendLine(event, null);

        int lineCount = textArea.getLineCount(); 
        try
        {
            gutter.addLineTrackingIcon(lineCount - lines - 1, simEventIcon);
            textArea.updateUI();
        }
        catch (BadLocationException ex)
        {
        }

    }
    
    /**
     * Appends a single line to the log view.
     *
     * @param message 
     * @param attributeSet
     */
    public void appendLine(String message, AttributeSet attributeSet)
    {
        Document doc = textArea.getDocument();
        try
        {
            doc.insertString(doc.getLength(), message + "\n", attributeSet);
        }
        catch (Exception e)
        {
        }
    }

    public void clear()
    {
        // Icons are removed together with the text, so no icon is left on a line that no longer
        // exists.
        gutter.removeAllTrackingIcons();
        textArea.setText("");
    }

    public void scrollToEnd()
    {
        // Moving the caret to the end makes the viewport scroll to the last line.
        textArea.setCaretPosition(textArea.getDocument().getLength());        
    }

    public void setConfigPath(String path)
    {
        configPathLabel.setText(path);
    }

    public void setProjectFile(String projectFileName)
    {
        projectFileText.setText(projectFileName);
    }

    public void setPort(int port)
    {
        String scriptLinkPort = Integer.toString(port);
        // The port is shown inside an HTML label, after a numeric character reference.
        portValueLabel.setText("<html><tag>&#8694; " +  scriptLinkPort + " </tag></html>");
    }

    public void setLanguage(String languageName)
    {
        languageValueLabel.setText(languageName);
    }

    /**
     * Builds a GridBagLayout: the toolbar in row 0, the log scroll pane in row 1 and the info
     * strip in row 2.
     */
    private void initComponents() {
        toolBar = new JToolBar();
        clearButton = new JButton();
        infoPanel = new JPanel();
        projectLabel = new JLabel();
        configFileLabel = new JLabel();
        projectFileText = new JLabel();
        configPathLabel = new JLabel();
        languageLabel = new JLabel();
        languageValueLabel = new JLabel();
        portLabel = new JLabel();
        portValueLabel = new JLabel();
        scrollPane = new RTextScrollPane();
        textArea = new RSyntaxTextArea();

        //======== this ========
        setToolTipText("");
        // Preferred size of 400 by 100 pixels.
        setPreferredSize(new Dimension(400, 100));
        setLayout(new GridBagLayout());

        //======== toolBar ========
        toolBar.setFloatable(false);
        toolBar.setRollover(true);

        //---- clearButton ----
        clearButton.setText("Clear");
        clearButton.setFocusable(false);
        clearButton.setHorizontalTextPosition(SwingConstants.CENTER);
        clearButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        clearButton.addActionListener(e -> onClearClicked(e));
        toolBar.add(clearButton);

        // The toolbar holds only Clear; its internal padding of 352 pixels widens the cell it
        // occupies.
        add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(4, 0, 4, 0), 352, 3));

        //======== infoPanel ========
        {
            infoPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
            // The column widths alternate 0 and 5: components sit in the even columns (0, 2, 6, 8,
            // 12, 14, 18, 20), and the odd columns act as 5-pixel spacers.
            infoPanel.setLayout(new GridBagLayout());
            ((GridBagLayout)infoPanel.getLayout()).columnWidths = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0};
            ((GridBagLayout)infoPanel.getLayout()).rowHeights = new int[] {0};

            //---- projectLabel ----
            projectLabel.setHorizontalAlignment(SwingConstants.LEFT);
            projectLabel.setText("Project:  ");
            projectLabel.setEnabled(false);
            projectLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            infoPanel.add(projectLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
            projectLabel.getAccessibleContext().setAccessibleName("projectFile");

            //---- configFileLabel ----
            configFileLabel.setText("Config File:  ");
            configFileLabel.setEnabled(false);
            configFileLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            // Weight 0.5 on this label and on the two path labels shares the extra width of the
            // strip among them.
            infoPanel.add(configFileLabel, new GridBagConstraints(6, 0, 1, 1, 0.5, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
            configFileLabel.getAccessibleContext().setAccessibleName("configFile");

            //---- projectFileText ----
            infoPanel.add(projectFileText, new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));
            projectFileText.getAccessibleContext().setAccessibleName("projectFileText");

            //---- configPathLabel ----
            infoPanel.add(configPathLabel, new GridBagConstraints(8, 0, 1, 1, 0.5, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));
            configPathLabel.getAccessibleContext().setAccessibleName("configPathText");

            //---- languageLabel ----
            languageLabel.setText("Language:");
            languageLabel.setEnabled(false);
            infoPanel.add(languageLabel, new GridBagConstraints(12, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));

            //---- languageValueLabel ----
            infoPanel.add(languageValueLabel, new GridBagConstraints(14, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));

            //---- portLabel ----
            portLabel.setText("Port:");
            portLabel.setEnabled(false);
            infoPanel.add(portLabel, new GridBagConstraints(18, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));

            //---- portValueLabel ----
            infoPanel.add(portValueLabel, new GridBagConstraints(20, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
        }
        // Placed in row 2 so the strip sits below the log area, anchored to the bottom left and
        // stretched horizontally.
        add(infoPanel, new GridBagConstraints(0, 2, 1, GridBagConstraints.RELATIVE, 0.0, 0.0,
                GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(2, 4, 6, 4), 0, 1));

        //---- textArea ----
        textArea.setEditable(false);
        scrollPane.setViewportView(textArea);

        // Weights of 1.0 in both directions give the log area all remaining space when the panel
        // is resized.
        add(scrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 0, 5), 1, 1));
    }

    /**
     * Clear button handler; it empties both the text and the gutter icons.
     */
    private void onClearClicked(ActionEvent e) {// GEN-FIRST:event_clearButtonActionPerformed
        clear();

    }// GEN-LAST:event_clearButtonActionPerformed

    private JToolBar toolBar;
    private JButton clearButton;
    private JPanel infoPanel;
    private JLabel projectLabel;
    private JLabel configFileLabel;
    private JLabel projectFileText;
    private JLabel configPathLabel;
    private JLabel languageLabel;
    private JLabel languageValueLabel;
    private JLabel portLabel;
    private JLabel portValueLabel;
    private RTextScrollPane scrollPane;
    private RSyntaxTextArea textArea;

}
