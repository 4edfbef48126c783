package statediagram.ui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import codegen.CodeGenException;
import codegen.CodeGenerator;
import codegen.CodegenConfig;
import statediagram.drawer.DiagramExporter;
import statediagram.model.EventTargetMapper;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.paths.PathHelper;
import statediagram.runtime.ActionTextParser;
import statediagram.runtime.ControlMessages;
import statediagram.runtime.StateMachineRunner;
import statediagram.runtime.Timer;
import statediagram.runtime.TimerCommandProcessor;
import statediagram.simulator.ImageExporter;
import statediagram.simulator.json.StateWithCoordinates;
import statediagram.undo.eventtree.SimulationPanel;
import statediagram.undo.overview.EventOverviewPanel;

/**
 * The editor and simulator window: the diagram drawn by dot in the middle, the state tree, the
 * event tree and the event overview beside it, the log below. The editor renames states in the
 * state tree, with undo and redo, and generates code; the simulator runs the machine, driven by
 * the event tree, by timers from the action code and by event names arriving over UDP.
 */
public class Simulator extends JFrame {

	private static final long serialVersionUID = 1L;

	public enum WindowMode {
		SIMULATION, EDITOR
	}

	private final WindowMode mode;
	private final String outputFile;
	private final String inputFile;
	/** the receiver name of messages for this simulator: -SIN, else the model's file name */
	private final String instanceName;
	private StateMachine diagram;
	private StateMachineRunner runner = new StateMachineRunner();
	private final TimerCommandProcessor timers = new TimerCommandProcessor();
	private final ActionTextParser actions = new ActionTextParser();
	private final List<StateWithCoordinates> coordinates = new ArrayList<StateWithCoordinates>();
	private final SimulationPanel simulationPanel = new SimulationPanel();
	private final EventOverviewPanel eventOverview = new EventOverviewPanel();
	private final LogPanel logPanel = new LogPanel();
	private final JLabel image = new JLabel();
	private final JButton undoButton = new JButton("Undo");
	private final JButton redoButton = new JButton("Redo");
	private UndoRedoEngine undo;
	/** advances the timers of the action code while the simulation runs */
	private final javax.swing.Timer ticker;
	private DatagramSocket socket;

	public Simulator(WindowMode mode, String outputFile, String inputFile, String configPath) {
		CodegenConfig cfg = CodegenConfig.getInstance();
		cfg.editor = this;
		this.mode = mode;
		this.outputFile = outputFile;
		this.inputFile = inputFile;
		// Messages of the form "receiver:event" are matched against this name.
		instanceName = cfg.hasStateMachineNameOverride() ? cfg.getStateMachineNameOverride() : PathHelper.baseName(inputFile);
		setTitle(instanceName);
		// The tick period is TICK_DIVISOR times the ratio in milliseconds. A Swing timer fires on
		// the event thread, so tick never runs alongside a button action or a received message.
		ticker = new javax.swing.Timer(Timer.TICK_DIVISOR * cfg.getTimerRatioDefault(), e -> tick());

		logPanel.setConfigPath(configPath);
		logPanel.setProjectFile(inputFile);
		logPanel.setLanguage(cfg.getTargetLanguage().toString());
		logPanel.setPort(cfg.getUdpPort());

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		undoButton.addActionListener(e -> {
			// A null from undo leaves the shown model as it is.
			StateMachine m = undo.undo();
			if (m != null) {
				showModel(m);
			}
		});
		redoButton.addActionListener(e -> {
			try {
				showModel(undo.redo());
			} catch (Exception ex) {
				logPanel.logError(ex.getMessage());
			}
		});
		toolBar.add(undoButton);
		toolBar.add(redoButton);
		// the simulator generates no code, as on the command line
		if (mode == WindowMode.EDITOR) {
			JButton settings = new JButton("Settings");
			settings.addActionListener(e -> {
				CodeGenSettingsDialog dialog = new CodeGenSettingsDialog(null, true, outputPath(), diagram);
				dialog.setLocationRelativeTo(this);
				dialog.setVisible(true);
			});
			JButton generate = new JButton("Generate");
			generate.addActionListener(e -> generate());
			toolBar.add(settings);
			toolBar.add(generate);
			simulationPanel.disableSimulationTab();
		} else {
			simulationPanel.enableSimulationTab();
			simulationPanel.showSimulationTab();
		}

		image.setVerticalAlignment(SwingConstants.TOP);
		JSplitPane side = new JSplitPane(JSplitPane.VERTICAL_SPLIT, simulationPanel, eventOverview);
		side.setResizeWeight(0.7);
		JSplitPane top = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, side, new JScrollPane(image));
		top.setDividerLocation(280);
		JSplitPane all = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, logPanel);
		all.setResizeWeight(0.75);
		all.setDividerLocation(560);
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(all, BorderLayout.CENTER);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(1200, 800);
		// The socket is opened last. If listening fails, the socket stays null and every send only
		// logs an error.
		listen();
	}

	/**
	 * Shows a newly loaded model; its undo history starts with it.
	 */
	public void setDiagram(StateMachine diagram) {
		// Each loaded model gets a new history. Before the first call, undo is null, and the
		// buttons, generate and STACK need it.
		undo = new UndoRedoEngine(diagram, undoButton, redoButton);
		simulationPanel.attachSimulator(this, undo);
		showModel(diagram);
	}

	/**
	 * Shows a model in the trees and the event overview and starts it, which draws it.
	 */
	public void showModel(StateMachine model) {
		diagram = model;
		simulationPanel.refreshFromModel(model);
		simulationPanel.setEvents(model, model.getEventTable().getTransitions());
		eventOverview.setEventStarts(new EventTargetMapper().collectEventTargets(model, true));
		// Every model shown is restarted with the timers stopped.
		start(false);
	}

	/**
	 * Starts the machine from its initial states, the timers of the action code running only
	 * when asked. The drawing needs a started machine in the editor too.
	 */
	public void start(boolean withTimers) {
		// The ticker stops before the runner and the timers are replaced; timers from the previous
		// run are dropped.
		setRunning(false);
		runner = new StateMachineRunner();
		timers.timers.clear();
		// It stays empty when the start fails, so process still redraws.
		String output = "";
		try {
			State root = diagram.getHierarchy().getRootState();
			output = runner.start(root, diagram);
			if (mode == WindowMode.SIMULATION) {
				// the states under a deep-history state keep their history too while simulating
				diagram.getHierarchy().spreadDeepHistory(root);
			}
		} catch (Exception e) {
			logPanel.logError("Can't start the state machine: " + e.getMessage());
		}
		process(output);
		setRunning(withTimers);
	}

	public void setRunning(boolean running) {
		if (running) {
			ticker.start();
		} else {
			ticker.stop();
		}
	}

	public void setTimerRatio(int ratio) {
		ticker.setDelay(Timer.TICK_DIVISOR * ratio);
	}

	public void fireEvent(String event) throws CodeGenException {
		logPanel.logSimulationEvent(event);
		process(runner.processEvent(event));
	}

	/**
	 * The timers due are collected first: the events they fire may create timers.
	 */
	private void tick() {
		List<String> events = new ArrayList<String>();
		for (Timer t : timers.timers.values()) {
			String event = t.tick();
			if (!event.isEmpty()) {
				events.add(event);
			}
		}
		for (String event : events) {
			logPanel.logSimulationTime("Timeout: " + event);
			try {
				process(runner.processEvent(event));
			} catch (CodeGenException e) {
				logPanel.logError(e.getMessage());
			}
		}
	}

	/**
	 * Logs the code a step ran, runs its timer commands, sends its events to other simulators and
	 * draws the new state.
	 */
	private void process(String output) {
		if (!output.isEmpty()) {
			logPanel.logMessages(output);
		}
		String timerLog = timers.runTimerCommands(output);
		if (!timerLog.isEmpty()) {
			logPanel.logInfo(timerLog);
		}
		// This is cleared so actions parsed in earlier steps are not sent again.
		actions.clearActions();
		String errors = actions.parseActions(output);
		if (!errors.isEmpty()) {
			logPanel.logError(errors);
		}
		for (ActionTextParser.ParsedAction action : actions.actions) {
			// With no address, this simulator receives its own message too; receive fires it only
			// when the receiver is this instance or __ALL__.
			send(action.receiver + ":" + action.event, null);
		}
		redraw();
		logPanel.scrollToEnd();
	}

	/**
	 * Draws the model with dot, the active states highlighted in the simulator. With -L the dot
	 * text is written to that file too.
	 */
	private void redraw() {
		CodegenConfig cfg = CodegenConfig.getInstance();
		try {
			// A new exporter each time, so each drawing goes to a file of its own.
			ImageExporter exporter = new ImageExporter(cfg.getDotPath());
			exporter.reset();
			exporter.setMaxStateDepth(cfg.getMaxStateDepth());
			exporter.append(exporter.getHeader());
			exporter.append(new DiagramExporter(DiagramExporter.DrawerType.DOT).writeDotFile(null, "", diagram, runner,
					mode == WindowMode.SIMULATION ? DiagramExporter.RenderMode.SIMULATION : DiagramExporter.RenderMode.NOTHING,
					coordinates));
			exporter.append(exporter.getFooter());
			if (cfg.isDotOutputPathSet()) {
				Files.writeString(Path.of(cfg.getDotOutputPath()), exporter.getContent());
			}
			// read anew each time: an ImageIcon made from a file name is cached by that name
			image.setIcon(new ImageIcon(ImageIO.read(new File(exporter.exportImage(exporter.getContent(), coordinates)))));
		} catch (Exception e) {
			logPanel.logError("Can't draw the state machine: " + e.getMessage());
		}
	}

	/**
	 * Generates code from the model as it is now: its current step of the undo history, in the
	 * program's own XML format, is read as the model, with the settings in effect.
	 */
	private void generate() {
		CodegenConfig cfg = CodegenConfig.getInstance();
		CodegenConfig.DrawingTool tool = cfg.getTool();
		try {
			// The snapshot keeps the input file's name, in a fresh temporary directory, written in
			// the configured encoding.
			Path model = Files.createTempDirectory("codegen").resolve(new File(inputFile).getName());
			Files.writeString(model, undo.snapshots.get(undo.position).xml, Charset.forName(cfg.encoding));
			// Switching to SCXML makes the generator read the snapshot in this program's XML
			// format. The finally block restores the tool even when generation fails.
			cfg.setTool(CodegenConfig.DrawingTool.SCXML);
			new CodeGenerator().run(outputPath(), model.toString());
			logPanel.logInfo("Code generated: " + outputPath());
		} catch (Exception e) {
			logPanel.logError("Code generation failed: " + e.getMessage());
		} finally {
			cfg.setTool(tool);
		}
	}

	/**
	 * The path of the generated files: -o, else the model file's path cut at its first dot, as
	 * on the command line.
	 */
	private String outputPath() {
		if (outputFile != null || inputFile == null) {
			return outputFile;
		}
		// The cut is at the first dot of the whole path. Example: "model.v2.xml" gives "model".
		// With no dot, or a dot at index 0, the path is kept whole.
		int dotIndex = inputFile.indexOf('.');
		return dotIndex <= 0 ? inputFile : inputFile.substring(0, dotIndex);
	}

	/**
	 * Listens on the UDP port, joined to the multicast group if so configured, and hands every
	 * message to the Swing thread.
	 */
	private void listen() {
		CodegenConfig cfg = CodegenConfig.getInstance();
		try {
			if (cfg.isMulticastUdpConnection()) {
				MulticastSocket multicast = new MulticastSocket(cfg.getUdpPort());
				// Only the group address matters here; the port given with it is 0.
				multicast.joinGroup(new InetSocketAddress(InetAddress.getByName(cfg.getMulticastAddress()), 0), null);
				socket = multicast;
			} else {
				socket = new DatagramSocket(cfg.getUdpPort());
			}
		} catch (IOException e) {
			logPanel.logError("Can't listen on UDP port " + cfg.getUdpPort() + ": " + e.getMessage());
			return;
		}
		Thread listener = new Thread(() -> {
			// Longer datagrams are cut to 4096 bytes. The buffer is reused, which works because
			// each message is copied into a String before the next receive.
			byte[] buffer = new byte[4096];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (IOException e) {
					// A receive failure, such as a closed socket, ends the listener for good.
					return;
				}
				// Stripping keeps a trailing newline or spaces out of the event name.
				String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).strip();
				SocketAddress sender = packet.getSocketAddress();
				// Messages are handled on the Swing thread, like ticks and buttons, so the runner
				// and the UI are touched only there.
				EventQueue.invokeLater(() -> receive(message, sender));
			}
		}, "UDP " + cfg.getUdpPort());
		// As a daemon, the listener does not keep the JVM alive after the window closes.
		listener.setDaemon(true);
		listener.start();
	}

	/**
	 * A control message, an event name, or "receiver:event" for this simulator or for all
	 * (__ALL__). The innermost state of a dump is also sent back to the asker.
	 */
	private void receive(String message, SocketAddress sender) {
		try {
			if (message.equals(ControlMessages.DUMP)) {
				String dump = "Innermost active state is: " + runner.getInnermostActiveState();
				logPanel.logInfo(dump);
				// The answer goes back to the address the dump request came from.
				send(dump, sender);
			} else if (message.equals(ControlMessages.INIT) || message.equals(ControlMessages.RESET)) {
				start(simulationPanel.timersEnabled());
			} else if (message.equals(ControlMessages.STACK)) {
				logPanel.logInfo(undo.dumpStack());
			} else if (!message.contains(":")) {
				fireEvent(message);
			} else {
				// The split is at the first colon, so the event may contain colons. Example:
				// "m1:a:b" fires "a:b" in m1.
				String receiver = message.substring(0, message.indexOf(':'));
				if (receiver.equals(instanceName) || receiver.equals(ControlMessages.ALL)) {
					fireEvent(message.substring(message.indexOf(':') + 1));
				}
			}
		} catch (CodeGenException e) {
			logPanel.logError(e.getMessage());
		}
	}

	/**
	 * Sends a message to the given address, or else to the simulators on the UDP port: the
	 * multicast group, or this machine.
	 */
	private void send(String message, SocketAddress to) {
		CodegenConfig cfg = CodegenConfig.getInstance();
		try {
			if (to == null) {
				InetAddress host = cfg.isMulticastUdpConnection() ? InetAddress.getByName(cfg.getMulticastAddress())
						: InetAddress.getLoopbackAddress();
				to = new InetSocketAddress(host, cfg.getUdpPort());
			}
			byte[] data = message.getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, to));
		} catch (Exception e) {
			logPanel.logError("Can't send " + message + ": " + e.getMessage());
		}
	}
}
