/*
 * Builds a two-tab panel: an Editor tab with a tree of the model built from the undo history, and
 * a Simulation tab with the model's distinct events plus start/stop, timer and timer-ratio
 * controls. buildUi creates placeholder trees with a single "root" node. attachSimulator must run
 * before event clicks, the start button, the ratio field or refreshEditor are used, because it
 * sets the simulator and swaps in the real editor tree. setEvents must come before updateEvents,
 * which reuses the builder it creates. A refresh saves the expanded rows, rebuilds the tree model
 * from the undo history and re-expands the rows whose path text matches.
 */
package statediagram.undo.eventtree;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.model.OrderedTransitions;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition2;
import statediagram.simulator.TransitionEvent;
import statediagram.ui.Simulator;
import statediagram.ui.UndoRedoEngine;

public class SimulationPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Created by setEvents and reused by updateEvents, so updateEvents depends on an earlier
	 * setEvents call.
	 */
	private EventTreeModelBuilder eventTreeBuilder;
	private final EditorTreeModelBuilder editorTreeBuilder;
	private DefaultTreeModel treeModel;
	private Simulator simulator;
	/**
	 * Set by attachSimulator; refreshFromModel rebuilds the editor tree model from this history.
	 */
	UndoRedoEngine undoHistory;
	private EventTreeCellRenderer eventRenderer;
	JPopupMenu popupMenu;
	JMenuItem copyMenuItem;

	/**
	 * Comma-joined toString text of each expanded row's TreePath, such as "[root, A]," for one
	 * row. Each saveExpandedPaths call replaces it.
	 */
	private StringBuilder expandedPaths;

	private JCheckBox timersCheckBox;
	private JScrollPane editorScroll;
	private JScrollPane eventScroll;
	private JTree editorTree;
	private JTree eventTree;
	private JPanel simulationPanel;
	private JPanel timersPanel;
	private JPanel ratioPanel;
	private JToggleButton startButton;
	private JTabbedPane tabs;
	private JFormattedTextField ratioField;
	private JLabel ratioLabel;

	/**
	 * Creates new form SimulationPanel
	 */
	public SimulationPanel()
	{
		buildUi();
		// Runs after buildUi, so the configured default replaces the "10" text put into the field
		// there.
		ratioField.setValue(CodegenConfig.getInstance().getTimerRatioDefault());
		editorTreeBuilder = new EditorTreeModelBuilder();
	}

	public void refreshNode(DefaultMutableTreeNode node) {
		treeModel.nodeChanged(node);
	}

	public void refreshFromModel(StateMachine mod) {
		// Expansion is captured before the model is swapped, because setting a new model on a
		// JTree drops its expanded state. The new nodes are different objects, so paths are
		// matched by their text afterwards.
		saveExpandedPaths();
		this.setTreeModel(undoHistory);
		restoreExpandedPaths(expandedPaths.toString());
	}

	public String saveExpandedPaths() {

		expandedPaths = new StringBuilder();

		// Any exception ends the scan, and the paths gathered up to that point are kept.
		try {

			// Only visible rows are counted, so an expanded node inside a collapsed branch is not
			// recorded.
			for (int i = 0; i < editorTree.getRowCount(); i++) {
				TreePath path = editorTree.getPathForRow(i);
				if (editorTree.isExpanded(i)) {
					expandedPaths.append(path.toString() + ",");
				}
			}
		} catch (Exception e) {
		}

		return expandedPaths.toString();
	}

	public void restoreExpandedPaths(String myExpandedPaths) {

		// getRowCount is read again on each pass, and expanding row i inserts its children right
		// after it. Those children are then visited in the same loop and can be re-expanded as
		// well.
		for (int i = 0; i < editorTree.getRowCount(); i++) {
			String path = editorTree.getPathForRow(i).toString();
			// A substring test on the saved text: a row is expanded when its path's toString
			// appears in the saved string, even though the nodes are new objects.
			if (myExpandedPaths.contains(path)) {
				editorTree.expandRow(i);
			}
		}
	}

	/**
	 * Keeps the simulator and history, and gives the event tree its icon renderer. It then
	 * installs an EditorTree bound to both, with an editing cell editor, in place of the
	 * placeholder tree that buildUi created.
	 */
	public void attachSimulator(Simulator simulator, UndoRedoEngine undoHistory) {
		this.simulator = simulator;
		this.undoHistory = undoHistory;
		eventRenderer = new EventTreeCellRenderer();
		eventTree.setCellRenderer(eventRenderer);
		
		// The field is reassigned, so saveExpandedPaths, restoreExpandedPaths, refreshEditor and
		// selectByName all act on this tree from now on.
		editorTree = new EditorTree(simulator, undoHistory);
		((EditorTree)editorTree).initTree();
		editorTree.setCellEditor(new EditorTreeCellEditor(editorTree, undoHistory));
		editorTree.setEditable(true);
		editorTree.putClientProperty("JTree.lineStyle", "Angled");
		this.eventTree.setMaximumSize(null);
		this.eventTree.setName("Event List");
		this.editorScroll.setViewportView(editorTree);								// overrides the standard tree in the view
	}

	/**
	 * The cast holds only once attachSimulator has replaced the plain JTree from buildUi.
	 */
	public void refreshEditor() {
		 ((EditorTree) editorTree).refresh();
	}

	/**
	 * Keeps the builder and owner from setEvents and swaps in only the list. rebuildFrom clears
	 * the keys it has already seen, so the new list is deduplicated from scratch.
	 */
	public void updateEvents(StateMachine model, List<Transition2> events) {
		eventTree.setModel(eventTreeBuilder.rebuildFrom(events));
	}

	/**
	 * A new builder is bound to root, which becomes the owner of every TransitionEvent placed in
	 * the tree.
	 */
	public void setEvents(StateMachine root, List<Transition2> events) {
		eventTreeBuilder = new EventTreeModelBuilder(events, root);
		eventTree.setModel(eventTreeBuilder.buildModel());
	}

	/**
	 * The built model is kept in treeModel so refreshNode and getTreeModel refer to the model the
	 * tree currently shows.
	 */
	public void setTreeModel(UndoRedoEngine undoHistory) {
		this.treeModel = editorTreeBuilder.build(undoHistory);
		editorTree.setModel(treeModel);
	}

	public final void checkEvents(List<Transition2> transitions, StateMachine model) {
		if(!transitions.isEmpty()) {
			for(Transition2 t : transitions) {

			}
		}
	}

	JTabbedPane getTabbedPane(){
		return tabs;
	}

	/**
	 * Index 1 is the Simulation tab, the second tab added in buildUi.
	 */
	public void enableSimulationTab() {
		tabs.setEnabledAt(1, true);
	}

	public void disableSimulationTab() {
		tabs.setEnabledAt(1, false);
	}

	/**
	 * Disables the Editor tab (index 0) and selects Simulation. No method in this class enables
	 * index 0 again.
	 */
	public void showSimulationTab() {
		tabs.setEnabledAt(0, false);
		tabs.setSelectedIndex(1);
	}

	public DefaultTreeModel getTreeModel() {
		return this.treeModel;
	}
	
	public EditorTreeModelBuilder getBuilder() {
		return editorTreeBuilder;
	}


	/**
	 * Creates and lays out every component. Both trees start with a placeholder "root" model until
	 * setTreeModel or setEvents installs a real one.
	 */
	private void buildUi()
	{

		tabs = new JTabbedPane();
		editorScroll = new JScrollPane();
		editorTree = new JTree();

		simulationPanel = new JPanel();
		eventScroll = new JScrollPane();
		eventTree = new JTree();
		timersPanel = new JPanel();

		timersCheckBox = new JCheckBox();
		startButton = new JToggleButton();
		ratioPanel = new JPanel();
		ratioLabel = new JLabel();
		ratioField = new JFormattedTextField();

		this.setMinimumSize(new Dimension(0, 0));
		this.setPreferredSize(new Dimension(500, 100));
		this.setLayout(new BorderLayout());

		tabs.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));

		editorScroll.setBorder(null);

		editorTree.setBorder(null);
		DefaultMutableTreeNode node = new DefaultMutableTreeNode("root");
		editorTree.setModel(new DefaultTreeModel(node));
		editorTree.setAutoscrolls(true);
		editorScroll.setViewportView(editorTree);

		tabs.addTab("Editor", editorScroll);

		simulationPanel.setLayout(new GridBagLayout());

		eventScroll.setBorder(null);
		eventScroll.setMinimumSize(new Dimension(81, 69));

		DefaultMutableTreeNode node2 = new DefaultMutableTreeNode("root");
		eventTree.setModel(new DefaultTreeModel(node2));
		// A click on an event row either fires that event or offers to copy its text; see
		// handleEventClick.
		eventTree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				handleEventClick(e);
			}
		});
		eventScroll.setViewportView(eventTree);

		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		// With both weights set, the event list takes all spare space. The timer and ratio rows
		// get no weight and keep their preferred heights.
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		simulationPanel.add(eventScroll, gridBagConstraints);

		timersPanel.setLayout(new GridBagLayout());

		timersCheckBox.setText("Activate Timers");
		timersCheckBox.setToolTipText("Activate Automatic Timer Simulation");
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();

		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridy = 0;
		timersPanel.add(timersCheckBox, gridBagConstraints1);
		timersCheckBox.getAccessibleContext().setAccessibleName("With Timers");
		timersCheckBox.getAccessibleContext().setAccessibleDescription("Activate Timer Simulation");

		startButton.setText("Start");
		startButton.setActionCommand("");
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleSimulation(e);
			}
		});
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();

		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 0;
		timersPanel.add(startButton, gridBagConstraints2);
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();

		gridBagConstraints3.gridx = 0;
		// Rows 5 and 6 only place these panels below the event list in order. The empty rows
		// between them take no space.
		gridBagConstraints3.gridy = 5;
		gridBagConstraints3.fill = GridBagConstraints.VERTICAL;
		simulationPanel.add(timersPanel, gridBagConstraints3);

		ratioPanel.setLayout(new GridBagLayout());

		ratioLabel.setHorizontalAlignment(SwingConstants.LEFT);
		ratioLabel.setText("Timer Ratio 1:");
		ratioLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();

		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = 0;
		gridBagConstraints4.anchor = GridBagConstraints.WEST;
		ratioPanel.add(ratioLabel, gridBagConstraints4);

		// The "###" pattern shows the ratio as a whole number without grouping. ratioChanged runs
		// when the field fires its action, typically on Enter.
		ratioField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("###"))));
		ratioField.setText("10");
		ratioField.setToolTipText("Ratio to slow down timers");
		ratioField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ratioChanged(e);
			}
		});
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();

		gridBagConstraints5.gridx = 1;
		gridBagConstraints5.gridy = 0;
		ratioPanel.add(ratioField, gridBagConstraints5);
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();

		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.gridy = 6;
		simulationPanel.add(ratioPanel, gridBagConstraints6);

		tabs.addTab("Simulation", simulationPanel);

		this.add(tabs, BorderLayout.CENTER);

		tabs.getAccessibleContext().setAccessibleName("Simulation");
	}

	private void handleEventClick(MouseEvent e) {
		try {

			// Row -1 means no row is under the pointer, and row 0 is the root, whose user object
			// is the plain "Events" string rather than a TransitionEvent. Both are ignored before
			// the casts in eventTextAt.
			int selRow = eventTree.getRowForLocation(e.getX(), e.getY());
			if (selRow == -1)
				return;
			if (selRow == 0)
				return;

			// Text is built as event plus "[guard]" when there is one, for example "e[x]";
			// unlike the tree key it has no ":\n" suffix.
			final String eventText = this.eventTextAt(e);

			// A left click sends the text to the simulator. A right click builds a new popup each
			// time, and its item copies the same text to the system clipboard when the mouse is
			// released.
			if (SwingUtilities.isLeftMouseButton(e))
				simulator.fireEvent(eventText);

			else if (SwingUtilities.isRightMouseButton(e)) {
				popupMenu = new JPopupMenu();
				copyMenuItem = new JMenuItem("Copy Event Text");
				popupMenu.add(copyMenuItem);
				copyMenuItem.addMouseListener(new MouseAdapter() {

					@Override
					public void mouseReleased(MouseEvent e) {
						if (eventText != null) {
							StringSelection strToCopy = new StringSelection(eventText);
							Toolkit.getDefaultToolkit().getSystemClipboard().setContents(strToCopy, null);
						}
					}
				});
				popupMenu.show((JComponent) e.getSource(), e.getX(), e.getY());
			}
		} catch (CodeGenException ex) {
			// A CodeGenException raised while firing is logged at SEVERE level and not rethrown.
			Logger.getLogger(SimulationPanel.class.getName()).log(Level.SEVERE, null, ex);
		}

	}

	/**
	 * Expects the point to lie on a non-root node holding a TransitionEvent, which
	 * handleEventClick checks first. Event "e" with guard "x" gives "e[x]"; a null or empty guard
	 * gives just "e".
	 */
	protected String eventTextAt(MouseEvent e) {
		final DefaultMutableTreeNode node = (DefaultMutableTreeNode) eventTree.getPathForLocation(e.getX(), e.getY()).getLastPathComponent();
		String text = ((TransitionEvent) node.getUserObject()).transition.getEvent();

		final String guard = ((TransitionEvent) node.getUserObject()).transition.getGuard();
		if (guard != null && guard.length() != 0) {
			text += "[" + guard + "]";
		}
		return text;
	}

	public boolean timersEnabled() {
		return timersCheckBox.getModel().isSelected();
	}

	/**
	 * The toggle's selected state picks start or stop. The timer check box is read only when
	 * starting, and stopping re-enables it.
	 */
	private void toggleSimulation(ActionEvent evt) {
		boolean toggle = startButton.getModel().isSelected();
		boolean timer = timersEnabled();

		if (toggle) {
			startButton.setText("Stop");
			simulator.start(timer);
		} else {
			simulator.setRunning(toggle);
			timersCheckBox.setEnabled(true);
			startButton.setText("Start");
		}
	}

	private void ratioChanged(ActionEvent evt) {
		// getValue returns the last committed number, so text that has not been committed yet is
		// not used.
		int ratio = ((Number) ratioField.getValue()).intValue();
		simulator.setTimerRatio(ratio);
	}

	public final void onRatioChanged(int ratio)
	{}

	/**
	 * Walks the editor tree depth first, in postorder, and selects the first state or choice node
	 * whose name equals text. Because children come before their parents, a deeper match wins over
	 * a shallower node with the same name. Every node's user object must be an EditorNode, and no
	 * match leaves the selection unchanged.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void selectByName(String text)
	{
		final TreeNode root = (TreeNode) editorTree.getModel().getRoot();
		Enumeration e = ((DefaultMutableTreeNode)root).depthFirstEnumeration();
		while (e.hasMoreElements()) {
			final DefaultMutableTreeNode currNode = (DefaultMutableTreeNode) e.nextElement();
			final EditorNode editorNode = (EditorNode) currNode.getUserObject();

			// check for start(sub-)states
			if(editorNode.getKind() == EditorNode.Kind.STATE) {
				final State state = editorNode.getState();
				if (state != null && state.getName() != null)
				{
					if( state.getName().equals(text) )
					{
						final TreeNode[] nodes = currNode.getPath();
						editorTree.setSelectionPath(new TreePath(nodes));
						return;
					}	
				}
			}
			else if (editorNode.getKind() == EditorNode.Kind.CHOICE) {
				final OrderedTransitions choice = editorNode.getChoice();
				if (choice.getName() != null)
				{
					if( choice.getName().equals(text) )
					{
						final TreeNode[] nodes = currNode.getPath();
						editorTree.setSelectionPath(new TreePath(nodes));
						return;
					}
				}				
			}
		}

	}
}
