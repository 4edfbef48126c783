/*
 * Edits the code generator settings held by the CodegenConfig singleton and shows a live preview
 * of the state machine handler signature for the h-file and the c-file. The constructor builds the
 * Swing components, fills every text field and check box from the current configuration,
 * normalizes the given source path and renders the first preview. Each check box toggle, or Enter
 * in a text field, writes its value straight into the singleton and then calls updatePreview.
 * There is no apply or cancel step: values are stored as soon as they change, and Close only
 * disposes the window.
 */
package statediagram.ui;

import java.awt.Dialog;
import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import util.KeywordScanner;
import codegen.CodegenConfig;
import statediagram.codegen.output.CStyleSyntax;
import statediagram.codegen.output.HeaderGenerator;
import statediagram.codegen.output.HeaderWriter;
import statediagram.codegen.output.MachineGenerator;
import statediagram.model.StateMachine;

/**
 * Dialog for the editing of the code generator specific configuration settings.
 *
 */
public class CodeGenSettingsDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * Holds the path after KeywordScanner.normalizePath has run in the constructor; updatePreview
     * passes it both to the MachineGenerator constructors and to the two signature calls.
     */
    private String sourcePath = "";

    /**
     * Model whose handler signature is previewed; it is assigned before the first updatePreview
     * call, which builds its generators from it.
     */
    private StateMachine stateMachine = null;
    
    /**
     * Constructor.
     * 
     * @param parent parent dialog
     * @param modal display modal
     * @param sourcePath current path to state machine source
     * @param stateMachine state machine instance

     */
    public CodeGenSettingsDialog(Dialog parent, boolean modal, String sourcePath, StateMachine stateMachine)
    {
        super(parent, modal);
        // Must come before the setText and setSelected calls below, because initComponents is what
        // creates every field and check box; until then they are null.
        initComponents();

        // Stored here and read by updatePreview on every later settings change.
        this.stateMachine = stateMachine;

        // Enable values from the Properties object:
        userParamField.setText(CodegenConfig.getInstance().getHsmFunctionUserDefinedParameter());
        userEventParamField.setText(CodegenConfig.getInstance().getHsmFunctionUserDefinedEventParameter());
        headerPrefixField.setText(CodegenConfig.getInstance().getStateMachineFunctionPrefixHeader());
        cFilePrefixField.setText(CodegenConfig.getInstance().getStateMachineFunctionPrefixCFile());

        // Each user parameter and prefix check box is ticked only when its configured string is
        // non-empty, so an empty value appears as an unchecked box next to an empty field.
        // setSelected fires no ActionEvent, so filling the boxes here neither writes back into the
        // configuration nor triggers the handlers.
        userEventParamCheck.setSelected(!CodegenConfig.getInstance().getHsmFunctionUserDefinedEventParameter().isEmpty());
        userParamCheck.setSelected(!CodegenConfig.getInstance().getHsmFunctionUserDefinedParameter().isEmpty());
        // The three boolean options have no text field and are copied directly from their getters.
        eventParamCheck.setSelected(CodegenConfig.getInstance().isHsmFunctionWithEventParameter());
        instanceParamsCheck.setSelected(CodegenConfig.getInstance().isHsmFunctionWithInstanceParameters());
        returnEventCheck.setSelected(CodegenConfig.getInstance().isReturnEventProcessed());
        cFilePrefixCheck.setSelected(!CodegenConfig.getInstance().getStateMachineFunctionPrefixCFile().isEmpty());
        headerPrefixCheck.setSelected(!CodegenConfig.getInstance().getStateMachineFunctionPrefixHeader().isEmpty());

        // The raw path is normalized only here, after the fields are filled and just before
        // updatePreview, which is its first reader.
        this.sourcePath = KeywordScanner.normalizePath(sourcePath);
        
        updatePreview();
    }

    /**
     * Rebuilds both preview texts from scratch. A fresh MachineGenerator is built for each of the
     * two calls, so nothing from an earlier preview is reused. Every handler calls this only after
     * writing its setting, so the preview reflects the state of the configuration at that moment.
     */
    private void updatePreview()
    {
        String stateMachineSignature;
        String callSignature;

        // The h-file preview is HeaderWriter's prototype of the machine function, using the same
        // syntax object type and source path as the c-file preview.
        HeaderWriter headerWriter = new HeaderWriter(new MachineGenerator(stateMachine, sourcePath));
        stateMachineSignature = headerWriter.stateMachineFunctionDecl(new CStyleSyntax(), sourcePath);
        hSignaturePreview.setText(stateMachineSignature);

        // The c-file preview comes from a separate HeaderGenerator over its own MachineGenerator,
        // using the same CStyleSyntax type and the same source path as the h-file preview.
        HeaderGenerator headerGenerator = new HeaderGenerator(new MachineGenerator(stateMachine, sourcePath));
        callSignature = headerGenerator.machineCall(new CStyleSyntax(), sourcePath);

        // The appended "{..." only marks the start of the function body in the displayed text; the
        // generated signature itself is not altered.
        cSignaturePreview.setText(callSignature + "{...");
    }

    /**
     * Shared by the check box toggle and by Enter in the prefix field. When ticked, the field text
     * is stored as it is, even if empty. When unticked, the value is reset to the
     * StateMachineFunctionPrefixHeader entry of the default properties, not to an empty string as
     * the user parameter methods do.
     */
    private void applyHeaderPrefix()
    {
        // Set Java property and update code preview:
        if (headerPrefixCheck.isSelected())
        {
            CodegenConfig.getInstance().setStateMachineFunctionPrefixHeader(headerPrefixField.getText());
        }
        else
        {
            // Switch back to default prefix:
            CodegenConfig.getInstance().setStateMachineFunctionPrefixHeader(CodegenConfig.getInstance().getDefaultProperties().getProperty("StateMachineFunctionPrefixHeader"));
        }
        updatePreview();
    }

    /**
     * Same pattern as applyHeaderPrefix, for the c-file prefix. Unticking restores the
     * StateMachineFunctionPrefixCFile entry of the default properties. If that default is
     * non-empty and the getter returns it, the constructor ticks the box again the next time the
     * dialog opens.
     */
    private void applyCFilePrefix()
    {
        // Set Java property and update code preview:
        if (cFilePrefixCheck.isSelected())
        {
            CodegenConfig.getInstance().setStateMachineFunctionPrefixCFile(cFilePrefixField.getText());
        }
        else
        {
            // Switch back to default prefix:
            CodegenConfig.getInstance().setStateMachineFunctionPrefixCFile(CodegenConfig.getInstance().getDefaultProperties().getProperty("StateMachineFunctionPrefixCFile"));
        }
        updatePreview();
    }

    /**
     * Unticking stores an empty string, which the constructor reads back as an unchecked box.
     * Ticking stores the field text, so ticking with an empty field also reads back as unchecked
     * on the next opening.
     */
    private void applyUserEventParam()
    {
        // Set Java property and update code preview:
        if (userEventParamCheck.isSelected())
        {
            CodegenConfig.getInstance().setHsmFunctionUserDefinedEventParameter(userEventParamField.getText());
        }
        else
        {
            CodegenConfig.getInstance().setHsmFunctionUserDefinedEventParameter("");
        }
        updatePreview();
    }

    /**
     * Reached only from Enter in userParamField. The check box handler onUserParamToggled repeats
     * this same body inline instead of calling it.
     */
    private void applyUserParam()
    {
        // Set Java property and update code preview:
        if (userParamCheck.isSelected())
        {
            CodegenConfig.getInstance().setHsmFunctionUserDefinedParameter(userParamField.getText());
        }
        else
        {
            CodegenConfig.getInstance().setHsmFunctionUserDefinedParameter("");
        }
        updatePreview();
    }

    /**
     * Creates every component, wires each check box, each text field and the Close button to a
     * handler, and arranges them with GroupLayout. It must finish before the constructor reads or
     * writes any field.
     */
    private void initComponents() {
        optionsPanel = new JPanel();
        instanceParamsCheck = new JCheckBox();
        eventParamCheck = new JCheckBox();
        userParamCheck = new JCheckBox();
        userParamField = new JTextField();
        userEventParamCheck = new JCheckBox();
        userEventParamField = new JTextField();
        headerPrefixCheck = new JCheckBox();
        headerPrefixField = new JTextField();
        cFilePrefixCheck = new JCheckBox();
        cFilePrefixField = new JTextField();
        returnEventCheck = new JCheckBox();
        hSignaturePreview = new JTextField();
        closeButton = new JButton();
        hSignatureLabel = new JLabel();
        cSignatureLabel = new JLabel();
        cSignaturePreview = new JTextField();

        // Closing the window frees the dialog in the same way as the Close button. Settings
        // written so far stay in the singleton.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // Each check box is labeled with the configuration property name it controls.
        instanceParamsCheck.setText("HsmFunctionWithInstanceParameters");
        instanceParamsCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onInstanceParamsToggled(evt);
            }
        });

        eventParamCheck.setText("HsmFunctionWithEventParameter");
        eventParamCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onEventParamToggled(evt);
            }
        });

        userParamCheck.setText("HsmFunctionUserDefinedParameter");
        userParamCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onUserParamToggled(evt);
            }
        });

        // A JTextField fires its ActionEvent only when Enter is pressed. Typing alone therefore
        // changes neither the configuration nor the preview; the text is taken when Enter is
        // pressed or when the matching check box is toggled.
        userParamField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onUserParamChanged(evt);
            }
        });

        userEventParamCheck.setText("HsmFunctionUserDefinedEventParameter");
        userEventParamCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onUserEventParamToggled(evt);
            }
        });

        userEventParamField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onUserEventParamChanged(evt);
            }
        });

        headerPrefixCheck.setText("StateMachineFunctionPrefixHeader");
        headerPrefixCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onHeaderPrefixToggled(evt);
            }
        });

        headerPrefixField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onHeaderPrefixChanged(evt);
            }
        });

        cFilePrefixCheck.setText("StateMachineFunctionPrefixCFile");
        cFilePrefixCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCFilePrefixToggled(evt);
            }
        });

        cFilePrefixField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCFilePrefixChanged(evt);
            }
        });

        returnEventCheck.setText("ReturnEventProcessed");
        returnEventCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onReturnEventToggled(evt);
            }
        });

        // Both preview fields are read-only and do not request focus; only updatePreview writes to
        // them.
        hSignaturePreview.setEditable(false);
        hSignaturePreview.setRequestFocusEnabled(false);

        closeButton.setText("Close");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCloseClicked(evt);
            }
        });

        hSignatureLabel.setText("Preview of state machine handler signature (h-file):");

        cSignatureLabel.setText("Preview of state machine handler signature (c-file):");

        cSignaturePreview.setEditable(false);
        cSignaturePreview.setRequestFocusEnabled(false);

        GroupLayout optionsPanelLayout = new GroupLayout(optionsPanel);
        optionsPanel.setLayout(optionsPanelLayout);
        // Horizontal layout: the c-file label sits on its own row, Close is right-aligned at 106
        // pixels wide, the seven check boxes share one column, and the four text fields fill a
        // second column beside them.
        optionsPanelLayout.setHorizontalGroup(
            optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(optionsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cSignatureLabel, GroupLayout.PREFERRED_SIZE, 321, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
            .addGroup(optionsPanelLayout.createSequentialGroup()
                .addGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, optionsPanelLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(closeButton, GroupLayout.PREFERRED_SIZE, 106, GroupLayout.PREFERRED_SIZE))
                    .addGroup(optionsPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(cSignaturePreview, GroupLayout.Alignment.TRAILING)
                            .addComponent(hSignaturePreview)
                            .addGroup(optionsPanelLayout.createSequentialGroup()
                                .addComponent(hSignatureLabel)
                                .addGap(0, 277, Short.MAX_VALUE))
                            .addGroup(optionsPanelLayout.createSequentialGroup()
                                .addGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(instanceParamsCheck)
                                    .addComponent(eventParamCheck)
                                    .addComponent(returnEventCheck)
                                    .addComponent(cFilePrefixCheck)
                                    .addComponent(userEventParamCheck)
                                    .addComponent(userParamCheck)
                                    .addComponent(headerPrefixCheck))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(cFilePrefixField)
                                    .addComponent(userParamField)
                                    .addComponent(userEventParamField)
                                    .addComponent(headerPrefixField))))))
                .addContainerGap())
        );
        // Vertical layout: one row per option, with each text field baseline-aligned to its check
        // box, followed by the two labeled previews and Close. The gap after returnEventCheck is
        // the one that stretches when the dialog grows taller.
        optionsPanelLayout.setVerticalGroup(
            optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(optionsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(instanceParamsCheck)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(eventParamCheck)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(userParamCheck)
                    .addComponent(userParamField))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(userEventParamCheck)
                    .addComponent(userEventParamField))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(headerPrefixCheck)
                    .addComponent(headerPrefixField))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cFilePrefixCheck)
                    .addComponent(cFilePrefixField))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(returnEventCheck)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 8, Short.MAX_VALUE)
                .addComponent(hSignatureLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(hSignaturePreview, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cSignatureLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cSignaturePreview, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(closeButton)
                .addContainerGap())
        );

        // The content pane holds only optionsPanel, stretched to fill it, with a preferred extent
        // of 611 by 366 pixels set by the two gaps.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 611, Short.MAX_VALUE)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(optionsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 366, Short.MAX_VALUE)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(optionsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the window to the preferred size of the layout above.
        pack();
    }

    /**
     * Reads the box state after the click has already toggled it, stores it, then refreshes the
     * preview.
     */
    private void onInstanceParamsToggled(ActionEvent evt) {//GEN-FIRST:event_instanceParamsCheckActionPerformed
        final boolean checked = instanceParamsCheck.isSelected();

        // Set Java property and update code preview:
        CodegenConfig.getInstance().setHsmFunctionWithInstanceParameters(checked);
        updatePreview();
    }//GEN-LAST:event_instanceParamsCheckActionPerformed

    private void onEventParamToggled(ActionEvent evt) {//GEN-FIRST:event_eventParamCheckActionPerformed
        final boolean checked = eventParamCheck.isSelected();

        // Set Java property and update code preview:
        CodegenConfig.getInstance().setHsmFunctionWithEventParameter(checked);
        updatePreview();
    }//GEN-LAST:event_eventParamCheckActionPerformed

    /**
     * Duplicates applyUserParam: ticked stores the field text, unticked stores an empty string.
     */
    private void onUserParamToggled(ActionEvent evt) {//GEN-FIRST:event_userParamCheckActionPerformed

        // Set Java property and update code preview:
        if (userParamCheck.isSelected())
        {
            CodegenConfig.getInstance().setHsmFunctionUserDefinedParameter(userParamField.getText());
        }
        else
        {
            CodegenConfig.getInstance().setHsmFunctionUserDefinedParameter("");
        }
        updatePreview();
    }//GEN-LAST:event_userParamCheckActionPerformed

    /**
     * Reached only through onReturnEventToggled; it stores the flag before refreshing the preview,
     * like every other handler.
     */
    private void applyReturnEventFlag()
    {
        // Set Java property and update code preview:
        final boolean checked = returnEventCheck.isSelected();
        CodegenConfig.getInstance().setReturnEventProcessed(checked);
        updatePreview();
    }

    private void onReturnEventToggled(ActionEvent evt) {//GEN-FIRST:event_returnEventCheckActionPerformed
        applyReturnEventFlag();
    }//GEN-LAST:event_returnEventCheckActionPerformed

    /**
     * Only closes the window; settings were already written to the singleton as they changed, so
     * nothing is rolled back.
     */
    private void onCloseClicked(ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
        dispose();
    }//GEN-LAST:event_closeButtonActionPerformed

    private void onUserEventParamToggled(ActionEvent evt) {//GEN-FIRST:event_userEventParamCheckActionPerformed
        applyUserEventParam();
    }//GEN-LAST:event_userEventParamCheckActionPerformed

    private void onHeaderPrefixToggled(ActionEvent evt) {//GEN-FIRST:event_headerPrefixCheckActionPerformed
        applyHeaderPrefix();
    }//GEN-LAST:event_headerPrefixCheckActionPerformed

    private void onCFilePrefixToggled(ActionEvent evt) {//GEN-FIRST:event_cFilePrefixCheckActionPerformed
        applyCFilePrefix();
    }//GEN-LAST:event_cFilePrefixCheckActionPerformed

    /**
     * The four field handlers reuse the same apply methods as their check boxes. Enter in a field
     * therefore has an effect only while its box is ticked; otherwise it re-stores the empty
     * string or the default prefix.
     */
    private void onUserParamChanged(ActionEvent evt) {//GEN-FIRST:event_userParamFieldActionPerformed
        applyUserParam();
    }//GEN-LAST:event_userParamFieldActionPerformed

    private void onUserEventParamChanged(ActionEvent evt) {//GEN-FIRST:event_userEventParamFieldActionPerformed
        applyUserEventParam();
    }//GEN-LAST:event_userEventParamFieldActionPerformed

    private void onHeaderPrefixChanged(ActionEvent evt) {//GEN-FIRST:event_headerPrefixFieldActionPerformed
        applyHeaderPrefix();
    }//GEN-LAST:event_headerPrefixFieldActionPerformed

    private void onCFilePrefixChanged(ActionEvent evt) {//GEN-FIRST:event_cFilePrefixFieldActionPerformed
        applyCFilePrefix();
    }//GEN-LAST:event_cFilePrefixFieldActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton closeButton;
    private JTextField cSignaturePreview;
    private JCheckBox userEventParamCheck;
    private JTextField userParamField;
    private JCheckBox userParamCheck;
    private JCheckBox eventParamCheck;
    private JCheckBox instanceParamsCheck;
    private JCheckBox returnEventCheck;
    private JTextField userEventParamField;
    private JCheckBox cFilePrefixCheck;
    private JTextField headerPrefixField;
    private JCheckBox headerPrefixCheck;
    private JTextField cFilePrefixField;
    private JLabel cSignatureLabel;
    /**
     * Together with cSignaturePreview, written only by updatePreview.
     */
    private JTextField hSignaturePreview;
    private JLabel hSignatureLabel;
    private JPanel optionsPanel;
    // End of variables declaration//GEN-END:variables
}
