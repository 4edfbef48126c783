package statediagram.emit;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.drawer.DiagramExporter;
import statediagram.model.OrderedTransitions;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import statediagram.model.Transition2;
import statediagram.paths.StringEscaper;
import statediagram.runtime.StateMachineRunner;
import statediagram.simulator.EventInfo;
import util.CodeWriter;

/**
 * Base of the code generators. It writes the event and transition handling of a machine through
 * the emitters of the target language: for each state a case of the switch on the state variable
 * of its parent, inner states before outer ones, and per event the guards, the exit actions up to
 * the common ancestor, the transition action, the entry actions down to the target and the update
 * of the state variables. It behaves as StateMachineRunner does in the simulator.
 */
public abstract class AbstractMachineGen {

	/**
	 * How the generated code reaches the state variables: the instance data itself, a copy passed
	 * by pointer, or a local copy.
	 */
	public enum StateVarScope {
		NONE, COPY, AMPERSAND_COPY
	}

	protected StateMachine machine;
	protected String machineName;
	protected SyntaxEmitter syntax;
	/** the file the generated code is written to */
	protected FileWriter fileWriter;
	/** the name of the model file the code is generated from */
	protected String sourceName;
	protected String changeCheckCode = null;
	/** set while the code of a region function is written, whose copy is passed by pointer */
	protected boolean inRegionHandler = false;
	private EventInfo eventInfo = null;

	protected AbstractMachineGen(StateMachine machine, String name) {
		this.machine = machine;
		this.machineName = name;
		this.syntax = new EmitterFactory().createSyntaxEmitter(name);
	}

	/**
	 * Writes the Copyright setting, the text each generated file starts with.
	 */
	public void writeFileHeader(CodeWriter w, SyntaxEmitter s) {
		String copyright = CodegenConfig.getInstance().getUserProperties().getProperty("Copyright");
		if (copyright != null && !copyright.isBlank()) {
			w.writeLine(copyright);
		}
	}

	/**
	 * Writes the event handling of sm, a machine or a region, at the given indentation.
	 */
	public void writeMachineCode(CodeWriter w, String sourceName, int indent, StateMachine sm) throws CodeGenException {
		EmitterFactory factory = new EmitterFactory();
		Emitters e = new Emitters(factory.createExprEmitter(machineName), factory.createLabelEmitter(),
				factory.createIdentifierEmitter(w, syntax));
		writeLevel(w, indent, sm, sm.getHierarchy().getRootState(), e);
	}

	/**
	 * Opens the generated file on writer: the Copyright setting, the model file and the date in
	 * comments that start with comment, then the header code of the model.
	 */
	protected CodeWriter openFile(String name, FileWriter writer, String sourceName, String comment) {
		CodegenConfig cfg = CodegenConfig.getInstance();
		fileWriter = writer;
		this.sourceName = sourceName;
		CodeWriter w = new CodeWriter();
		w.setWriter(writer);
		CodeWriter.setFileName(name);
		writeFileHeader(w, syntax);
		w.writeLine(comment + " This file is generated from " + sourceName + " - do not edit manually");
		w.writeLine(comment + " Generated on: " + cfg.getDateHeaderSuffix() + cfg.getVersionHeaderSuffix());
		if (machine.hasHeaderCode()) {
			w.writeLine(machine.getHeaderCode());
		}
		w.writeLine("");
		return w;
	}

	/**
	 * The body of the event handler after its declarations: the action code of the machine, its
	 * event handling, the statement that makes the copy of the state variables the live ones, the
	 * post-action code and the return of evConsumed; both statements end with end.
	 */
	protected void writeEventHandling(CodeWriter w, int indent, String copyBack, String end) throws CodeGenException {
		if (machine.hasActionCode()) {
			w.writeLine(w.indentBlock(machine.getActionCode(), indent, false));
		}
		writeMachineCode(w, sourceName, indent, machine);
		w.writeLine(w.indent(indent) + copyBack + end);
		if (machine.hasPostActionCode()) {
			w.writeLine(w.indentBlock(machine.getPostActionCode(), indent, false));
		}
		w.writeLine(w.indent(indent) + "return evConsumed" + end);
	}

	/** the emitters a generation run writes through */
	private static class Emitters {
		final ExprEmitter expr;
		final LabelEmitter labels;
		final IdentifierEmitter ident;

		Emitters(ExprEmitter expr, LabelEmitter labels, IdentifierEmitter ident) {
			this.expr = expr;
			this.labels = labels;
			this.ident = ident;
		}
	}

	/**
	 * Writes text, which may span several lines, at the indentation level; null or empty text
	 * writes nothing.
	 */
	private void line(CodeWriter w, int indent, String text) {
		if (text != null && !text.isBlank()) {
			w.writeLine(w.indentBlock(text.stripTrailing(), indent, false));
		}
	}

	/** the states that can be active below parent, in their order in the model */
	private static List<State> activeChildren(StateMachine sm, State parent) {
		List<State> children = new ArrayList<State>();
		for (State s : sm.getHierarchy().getChildren(parent, false)) {
			if (!s.isPseudoState()) {
				children.add(s);
			}
		}
		return children;
	}

	/**
	 * The suffix of the state variable holding the active child of parent: none for the top
	 * level of the machine, the region's name for the top level of a region, else the parent's
	 * name.
	 */
	public static String stateVarSuffix(StateMachine sm, State parent) {
		if (parent == sm.getHierarchy().getRootState()) {
			return (sm instanceof Transition) ? ((Transition) sm).getName() : "";
		}
		return parent.getName();
	}

	/** the text of a state constant in the target language */
	private String stateLiteral(State s) {
		return syntax.stateConstPrefix() + syntax.stateConst(s.getName());
	}

	/**
	 * The switch over the children of parent: per child its case, with the handling of the
	 * child's own children first.
	 */
	private void writeLevel(CodeWriter w, int indent, StateMachine sm, State parent, Emitters e) throws CodeGenException {
		List<State> children = activeChildren(sm, parent);
		if (children.isEmpty()) {
			return;
		}
		String suffix = stateVarSuffix(sm, parent);
		line(w, indent, syntax.switchStart(suffix));
		for (int i = 0; i < children.size(); i++) {
			State s = children.get(i);
			line(w, indent, i == 0 ? syntax.stateDeclaration(s, sm) : syntax.stateHeader(s, sm));
			writeState(w, indent + 1, sm, s, e);
			line(w, indent + 1, syntax.caseEnd(s.getName()));
		}
		line(w, indent, syntax.switchEnd(suffix));
	}

	/**
	 * The code of one state: its do action, its children and regions, then its own transitions,
	 * which run only if no inner state consumed the event.
	 */
	private void writeState(CodeWriter w, int indent, StateMachine sm, State s, Emitters e) throws CodeGenException {
		line(w, indent, e.expr.formatOperand(syntax.doAction(s)));
		writeLevel(w, indent, sm, s, e);
		for (Transition region : s.getRegions()) {
			line(w, indent, syntax.invocation(sm, region, machineName));
		}
		List<Transition2> transitions = orderTransitions(sm.getTransitionsFrom(s, null));
		if (transitions.isEmpty()) {
			return;
		}
		boolean nested = s.isComposite() || s.hasRegions();
		if (nested) {
			line(w, indent, e.labels.notConsumedStart());
		}
		writeEventSelection(w, nested ? indent + 1 : indent, sm, s, transitions, e);
		if (nested) {
			line(w, indent, e.labels.notConsumedEnd());
		}
	}

	/**
	 * Orders transitions by event, in the order the events first appear; transitions with a guard
	 * come before those without one, which act as the else branch of their event.
	 */
	private static List<Transition2> orderTransitions(List<Transition2> transitions) {
		List<String> events = new ArrayList<String>();
		for (Transition2 t : transitions) {
			if (!events.contains(t.getEvent())) {
				events.add(t.getEvent());
			}
		}
		List<Transition2> ordered = new ArrayList<Transition2>(transitions);
		ordered.sort(Comparator.comparingInt((Transition2 t) -> events.indexOf(t.getEvent()))
				.thenComparingInt(t -> isElse(t) ? 1 : 0));
		return ordered;
	}

	private static boolean isElse(Transition2 t) {
		return !t.hasGuard() || t.getGuard().equalsIgnoreCase("else");
	}

	/**
	 * One branch per event; within it one branch per guard.
	 */
	private void writeEventSelection(CodeWriter w, int indent, StateMachine sm, State s, List<Transition2> transitions,
			Emitters e) throws CodeGenException {
		List<List<Transition2>> groups = new ArrayList<List<Transition2>>();
		for (Transition2 t : transitions) {
			if (groups.isEmpty() || !String.valueOf(groups.get(groups.size() - 1).get(0).getEvent()).equals(String.valueOf(t.getEvent()))) {
				groups.add(new ArrayList<Transition2>());
			}
			groups.get(groups.size() - 1).add(t);
		}
		boolean unknownEventHandler = CodegenConfig.getInstance().getUnknownEventHandler() != null;
		for (int i = 0; i < groups.size(); i++) {
			List<Transition2> group = groups.get(i);
			String condition = e.expr.formatFlag(group.get(0).getEvent(), false, machineName);
			line(w, indent, e.expr.formatSlice(condition, i, groups.size(), unknownEventHandler, false));
			if (group.size() == 1 && isElse(group.get(0))) {
				writeTransition(w, indent + 1, sm, s, group.get(0), e);
				continue;
			}
			for (int j = 0; j < group.size(); j++) {
				Transition2 t = group.get(j);
				String guard = isElse(t) ? "" : e.expr.formatValue(t.getGuard());
				line(w, indent + 1, e.expr.formatSlice(guard, j, group.size(), false, false));
				writeTransition(w, indent + 2, sm, s, t, e);
			}
			line(w, indent + 1, e.expr.formatSlice("", group.size(), group.size(), false, false));
		}
		line(w, indent, e.expr.formatSlice("", groups.size(), groups.size(), unknownEventHandler, false));
	}

	/**
	 * The code of one transition handled in state s: trace, exits, action, entries, validation
	 * and the consumed flag.
	 */
	private void writeTransition(CodeWriter w, int indent, StateMachine sm, State s, Transition2 t, Emitters e)
			throws CodeGenException {
		line(w, indent, syntax.eventHandler(t, s.getName(), getEventInfo()));
		State target = machine.findState(t.getTargetId());
		if (t.isInner() || target == null) {
			line(w, indent, action(t, e));
		} else {
			line(w, indent, syntax.transitionCall(s, target, t));
			State lca = commonAncestor(parentOf(s), parentOf(target));
			// exits from the source up to the common ancestor
			for (State x = s; x != null && x != lca; x = parentOf(x)) {
				if (x == s) {
					writeDeepExit(w, indent, sm, x, e);
				} else {
					// left from inside one of its regions: the other regions of x exit too
					for (Transition region : x.getRegions()) {
						if (region != sm) {
							writeExitSwitch(w, indent, region, region.getHierarchy().getRootState(), e);
						}
					}
				}
				line(w, indent, e.expr.formatOperand(syntax.exitAction(x)));
			}
			line(w, indent, action(t, e));
			// entries from below the common ancestor down to the target
			List<State> path = new ArrayList<State>();
			for (State x = target; x != null && x != lca; x = parentOf(x)) {
				path.add(0, x);
			}
			for (State x : path) {
				if (x == target) {
					writeEntry(w, indent, x, false, e);
				} else {
					writeStateVar(w, indent, x);
					line(w, indent, e.expr.formatOperand(syntax.entryAction(x)));
					// entered through one of its regions: the other regions take their initial transition
					for (Transition region : x.getRegions()) {
						if (region != machine.getStateMachineOf(path.get(path.indexOf(x) + 1))) {
							writeDefaultEntry(w, indent, region, region.getHierarchy().getRootState(), e);
						}
					}
				}
			}
			if (CodegenConfig.getInstance().isValidationCall()) {
				line(w, indent, syntax.validationHandlerCall(s.getName(), target.getName(), machineName));
			}
		}
		line(w, indent, e.labels.setConsumed(t));
	}

	private static String action(Transition2 t, Emitters e) {
		return t.hasAction() ? e.expr.formatOperand(t.getAction()) : null;
	}

	/**
	 * The parent of a state; for the top state of a region the state owning the region.
	 */
	protected State parentOf(State s) {
		State parent = s.getParent();
		for (Transition region : machine.getRegions()) {
			if (parent == region.getHierarchy().getRootState()) {
				return region.getParent();
			}
		}
		return parent;
	}

	/** the deepest state that is, or is an ancestor of, both a and b */
	private State commonAncestor(State a, State b) {
		for (State x = a; x != null; x = parentOf(x)) {
			for (State y = b; y != null; y = parentOf(y)) {
				if (x == y) {
					return x;
				}
			}
		}
		return null;
	}

	/** sets the state variable of the parent of s to s */
	private void writeStateVar(CodeWriter w, int indent, State s) {
		StateMachine sm = machine.getStateMachineOf(s);
		String access = syntax.renderAccess(syntax.resolveAccess(machine, s, inRegionHandler));
		line(w, indent, access + stateVarSuffix(sm, s.getParent()) + " = " + stateLiteral(s) + ";");
	}

	/**
	 * Exit actions of the active states below s, innermost first; the active child is known only
	 * at run time, so the code switches on the state variable of s, and of each of its regions.
	 */
	private void writeDeepExit(CodeWriter w, int indent, StateMachine sm, State s, Emitters e) throws CodeGenException {
		writeExitSwitch(w, indent, sm, s, e);
		for (Transition region : s.getRegions()) {
			writeExitSwitch(w, indent, region, region.getHierarchy().getRootState(), e);
		}
	}

	private void writeExitSwitch(CodeWriter w, int indent, StateMachine sm, State parent, Emitters e) throws CodeGenException {
		if (!hasExitAction(sm, parent)) {
			return;
		}
		String suffix = stateVarSuffix(sm, parent);
		List<State> children = activeChildren(sm, parent);
		line(w, indent, syntax.switchStart(suffix));
		for (int i = 0; i < children.size(); i++) {
			State c = children.get(i);
			line(w, indent, i == 0 ? syntax.stateDeclaration(c, sm) : syntax.stateHeader(c, sm));
			writeDeepExit(w, indent + 1, sm, c, e);
			line(w, indent + 1, e.expr.formatOperand(syntax.exitAction(c)));
			line(w, indent + 1, syntax.caseEnd(c.getName()));
		}
		line(w, indent, syntax.switchEnd(suffix));
	}

	/** true when a state below s, or in a region of one, has an exit action */
	private static boolean hasExitAction(StateMachine sm, State s) {
		for (State c : activeChildren(sm, s)) {
			if (c.hasExitAction() || hasExitAction(sm, c)) {
				return true;
			}
			for (Transition region : c.getRegions()) {
				if (hasExitAction(region, region.getHierarchy().getRootState())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Enters s: its state variable and entry action, then its sub states. A state with history,
	 * or below a deep history, resumes the sub state stored in its state variable; other states
	 * take the initial transition.
	 */
	private void writeEntry(CodeWriter w, int indent, State s, boolean resume, Emitters e) throws CodeGenException {
		StateMachine sm = machine.getStateMachineOf(s);
		if (!resume) {
			writeStateVar(w, indent, s);
		}
		line(w, indent, e.expr.formatOperand(syntax.entryAction(s)));
		if (s.isComposite()) {
			if (resume || s.isHistoryState() || s.isDeepHistory()) {
				boolean deep = resume || s.isDeepHistory();
				List<State> children = activeChildren(sm, s);
				for (int i = 0; i < children.size(); i++) {
					line(w, indent, e.ident.formatIdentifier(s.getName(), children.get(i).getName(), i, children.size()));
					writeEntry(w, indent + 1, children.get(i), deep, e);
				}
				line(w, indent, e.ident.formatIdentifier(s.getName(), "", children.size(), children.size()));
			} else {
				writeDefaultEntry(w, indent, sm, s, e);
			}
		}
		for (Transition region : s.getRegions()) {
			writeDefaultEntry(w, indent, region, region.getHierarchy().getRootState(), e);
		}
	}

	/**
	 * Takes the initial transition of parent: its action, then the entry of its target; a target
	 * that is a choice branches on the guards of the choice.
	 */
	private void writeDefaultEntry(CodeWriter w, int indent, StateMachine sm, State parent, Emitters e) throws CodeGenException {
		State target = sm.getInitialSubstate(parent);
		if (target == null) {
			return;
		}
		if (!(target instanceof OrderedTransitions)) {
			line(w, indent, action(sm.getInitialTransition(target), e));
			writeEntry(w, indent, target, false, e);
			return;
		}
		List<Transition2> branches = orderTransitions(sm.getTransitionsFrom(sm.getDefaultSibling(parent), null));
		for (int i = 0; i < branches.size(); i++) {
			Transition2 t = branches.get(i);
			line(w, indent, e.expr.formatSlice(isElse(t) ? "" : e.expr.formatValue(t.getGuard()), i, branches.size(), false, false));
			line(w, indent + 1, action(t, e));
			writeEntry(w, indent + 1, sm.findState(t.getTargetId()), false, e);
		}
		line(w, indent, e.expr.formatSlice("", branches.size(), branches.size(), false, false));
	}

	public EventInfo getEventInfo() {
		if (eventInfo == null) {
			eventInfo = new EventInfo(machine);
		}
		return eventInfo;
	}

	/**
	 * The trace number of the initialisation, the one after those of the transitions.
	 */
	public int getInitEventId() {
		return getEventInfo().getCount();
	}

	/**
	 * The code run when s is entered by default, as the simulator runs it.
	 */
	public String getInitialEntryCode(State s, StateMachine sm, int level) throws CodeGenException {
		String code = StateMachineRunner.initialEntryCode(s, sm);
		return level == 0 ? code : new CodeWriter().indentBlock(code, level, false);
	}

	/**
	 * Declarations of the state variables below s: one per composite state and per region, in the
	 * order in which the instance data is initialised.
	 */
	public String getStateVarDeclarations(String machineName, State s, StateMachine sm, String prefix, String suffix) {
		StringBuilder declarations = new StringBuilder();
		for (State child : sm.getHierarchy().getChildren(s, false)) {
			if (child.isComposite()) {
				declarations.append(prefix + syntax.stateVarName() + child.getName() + suffix);
				declarations.append(getStateVarDeclarations(machineName, child, sm, prefix, suffix));
			} else {
				for (Transition region : child.getRegions()) {
					declarations.append(prefix + syntax.stateVarName() + region.getName() + suffix);
					declarations.append(getStateVarDeclarations(machineName, region.getHierarchy().getRootState(), region,
							prefix, suffix));
				}
			}
		}
		return declarations.toString();
	}

	/**
	 * The state variables of sm from parent down, each with the initial state it holds: one line
	 * per variable, prefix + variable + infix + state + suffix.
	 */
	protected String getStateVarInits(StateMachine sm, State parent, String prefix, String infix, String suffix) {
		String inits = prefix + syntax.stateVarName() + stateVarSuffix(sm, parent) + infix + stateLiteral(sm.getInitialSubstate(parent)) + suffix;
		for (State child : activeChildren(sm, parent)) {
			if (child.isComposite()) {
				inits += getStateVarInits(sm, child, prefix, infix, suffix);
			}
			for (Transition region : child.getRegions()) {
				inits += getStateVarInits(region, region.getHierarchy().getRootState(), prefix, infix, suffix);
			}
		}
		return inits;
	}

	/**
	 * The tests that hold while s is active: for s and each state above it, the state variable of
	 * its parent, read through access, equals the state.
	 */
	protected List<String> getActiveTests(State s, String access) {
		List<String> tests = new ArrayList<String>();
		for (State x = s; x.getParent() != null; x = parentOf(x)) {
			tests.add(access + stateVarSuffix(machine.getStateMachineOf(x), x.getParent()) + " == " + stateLiteral(x));
		}
		return tests;
	}

	/**
	 * The events the machine reacts to, each once.
	 */
	protected List<String> collectEventNames(StateMachine sm) {
		return new ArrayList<String>(sm.getEventNames(true));
	}

	/**
	 * The states that can be active, the outermost first.
	 */
	public List<State> orderStates(List<State> states, StateMachine sm) {
		List<State> ordered = new ArrayList<State>();
		for (State s : states) {
			if (!s.isPseudoState()) {
				ordered.add(s);
			}
		}
		ordered.sort(Comparator.comparingInt(s -> {
			int depth = 0;
			for (State x = parentOf(s); x != null; x = parentOf(x)) {
				depth++;
			}
			return depth;
		}));
		return ordered;
	}

	/**
	 * The machine in the dot language of Graphviz, as a comment.
	 */
	public String getDotRepresentation(StateMachine sm) throws Exception {
		StateMachineRunner runner = new StateMachineRunner();
		runner.start(sm.getHierarchy().getRootState(), sm);
		String dot = new DiagramExporter(DiagramExporter.DrawerType.DOT).writeDotFile(null, machineName, sm, runner,
				DiagramExporter.RenderMode.DEFAULT, new ArrayList<>());
		return syntax.commentStart() + "\ndigraph " + machineName + " {\n" + dot + "}\n" + syntax.commentEnd();
	}

	/**
	 * The signature of the function handling a region: its declaration, or its definition.
	 */
	protected String getRegionSignature(String name, SyntaxEmitter se, Transition region, boolean declaration) {
		return se.handlerPrefix() + se.toSafeIdentifier(name) + (declaration ? "" : se.toTypeName(name)) + name + region.getName()
				+ "(" + se.formatParam(name, region);
	}

	/**
	 * The prototypes of the region functions.
	 */
	public void writeActionPrototypes(String name, StateMachine sm, CodegenConfig cfg, CodeWriter w, SyntaxEmitter se, int indent) {
		for (Transition region : sm.getRegions()) {
			w.writeLine(w.indent(indent) + getRegionSignature(name, se, region, true) + ";");
		}
	}

	/**
	 * Writes one function per region that handles the event in the region.
	 */
	public void writeRegionHandlers(String classname,String modelFilename,StateMachine machine,SyntaxEmitter se,LabelEmitter le,CodeWriter c,int indent) throws CodeGenException {
		
		LabelEmitter labels = new EmitterFactory().createLabelEmitter();

		c.writeLine("");
		c.writeLine("");
		for(Transition t:machine.getRegions()) {
			
			c.writeLine("");
			c.writeLine("");
			c.writeLine(c.indent(indent) + se.commentStart() + " Region code for state " + t.getName() + se.commentEnd());
			c.writeLine("");
			
			/*
			 * Trailing return type case handling for processEvent
			 */
			String methodSignature = getRegionSignature(classname, se, t, false);
			c.writeLine(c.indent(indent) + methodSignature + se.handlerBodyStart(classname));
			
			c.writeLine("");
			c.writeLine(c.indent(indent+1) + se.consumedFlagDecl(classname, labels));
			

		    /*
		     	*Add MSG ID, if set to true within settings - CPP only utilize "msg" so we make it fix here.
		    */	
		
			// in case of a passed event perform implicit conversion to name that functions use and skip that here.
			writeMsgConversion(classname, indent, c);

	
			// will write the code and declaration that node executes
			inRegionHandler = true;
			writeMachineCode(c,modelFilename,indent+1,t);
			inRegionHandler = false;

			c.writeLine("");
			c.writeLine(c.indent(indent+1)+"return evConsumed;");
			c.writeLine(c.indent(indent) + se.handlerBodyEnd());
			c.writeLine("");
			c.writeLine("");
		}
	
	}

	/**
	 * Code a region function runs before its event handling; none by default.
	 */
	protected void writeMsgConversion(String classname, int m_indent, CodeWriter c) {
	}

	/**
	 * Writes the trace table: as a Java class, or as a header declaring it and TraceEvent.
	 */
	public void generateTrace(String machineName, String traceName, FileWriter w, String modelName, boolean java, StateMachine sm) {
		CodeWriter c = new CodeWriter();
		c.setWriter(w);
		writeFileHeader(c, syntax);
		c.writeLine("/* This file is generated from " + modelName + " - do not edit manually */");
		if (java) {
			c.writeLine("public class " + traceName + " {");
			c.writeLine(c.indent(1) + "public static final String[] events = {");
			c.writeLine(traceTable(c, 2));
			c.writeLine(c.indent(1) + "};");
			c.writeLine("}");
			return;
		}
		String guard = traceName.toUpperCase() + "_H";
		c.writeLine("#ifndef " + guard);
		c.writeLine("#define " + guard);
		c.writeLine("");
		if (CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.CPPX) {
			c.writeLine("void TraceEvent(unsigned short evt);");
		} else {
			c.writeLine("void TraceEvent(" + machineName.toUpperCase() + "_INST_ID_T instId, unsigned short evt);");
		}
		c.writeLine("");
		c.writeLine("/* Text of each trace number */");
		if (CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.CPPX && CodegenConfig.getInstance().isUseStdLibrary()) {
			// C++ with the standard library gets no trace source file: the header holds the table
			c.writeLine("#include <array>");
			c.writeLine("const std::array<const char*, " + (getInitEventId() + 1) + "> " + traceName + "_events = {");
			c.writeLine(traceTable(c, 1));
			c.writeLine("};");
		} else {
			c.writeLine("extern const char* const " + traceName + "_events[];");
		}
		c.writeLine("");
		c.writeLine("#endif");
	}

	/**
	 * Writes the definition of the trace table.
	 */
	public void generateTraceSource(String machineName, String traceName, FileWriter w, String modelName, StateMachine sm) {
		CodeWriter c = new CodeWriter();
		c.setWriter(w);
		writeFileHeader(c, syntax);
		c.writeLine("/* This file is generated from " + modelName + " - do not edit manually */");
		c.writeLine("");
		if (CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.CPPX) {
			// a const table has internal linkage in C++ unless declared extern, as the header does
			c.writeLine("#include \"" + traceName + ".h\"");
		}
		c.writeLine("const char* const " + traceName + "_events[] = {");
		c.writeLine(traceTable(c, 1));
		c.writeLine("};");
	}

	/** the quoted trace texts, then the one of the initialisation */
	private String traceTable(CodeWriter c, int indent) {
		StringBuilder table = new StringBuilder();
		for (String trace : getEventInfo().getTraces()) {
			table.append(c.indent(indent) + "\"" + StringEscaper.escape(trace) + "\",\n");
		}
		return table.append(c.indent(indent) + "\"__INIT__\"").toString();
	}
}
