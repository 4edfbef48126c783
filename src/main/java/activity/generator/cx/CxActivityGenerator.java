package activity.generator.cx;

import java.io.FileWriter;
import java.util.LinkedHashSet;
import java.util.Set;

import activity.model.Activity;
import activity.model.Activity.Flow;
import activity.model.Activity.Kind;
import activity.model.Activity.Node;
import codegen.CodeGenException;
import codegen.CodegenConfig;
import util.CodeWriter;

/**
 * Writes the C code of a prepared activity: one function named after it that runs the actions
 * in flow order, an if/else chain for each decision, the branches of a fork one after the other,
 * a for loop where a flow goes back (continue on that flow, break where the loop is left, also
 * to the start of an outer loop), the calls of other behaviours as functions, a return at each
 * final node. The function's prefix, parameters and return statement and those of the called
 * functions come from the Activity* settings. The header holds the prototypes of both in an
 * include guard.
 */
public class CxActivityGenerator {

	private final CodegenConfig cfg = CodegenConfig.getInstance();

	/**
	 * Writes the source; it includes the header, named from dirName, the base name of the output.
	 */
	public void generateSource(String dirName, FileWriter writer, String modelName, Activity activity) throws CodeGenException {
		CodeWriter w = open(writer, modelName);
		if (activity.getHeader() != null) {
			w.writeLine(activity.getHeader().strip());
		}
		w.writeLine("#include \"" + dirName + "_" + activity.getName() + cfg.getActivityFileNamePostfix() + ".h\"");
		w.writeLine("");
		w.writeLine(cfg.getActivityFunctionPrefixCFile() + " " + activity.getName() + "(" + cfg.getActivityFunctionParameterDefinition()
				+ ") {");
		writeFlow(w, activity.getInitial(), null, null, 1);
		w.writeLine("}");
	}

	public void generateHeader(String headerName, FileWriter writer, String modelName, Activity activity) throws CodeGenException {
		CodeWriter w = open(writer, modelName);
		String name = headerName.toUpperCase();
		String guard = cfg.isUseUnderlineForIncludeProtection() ? "__" + name + "_H__" : name + "_H";
		w.writeLine("#ifndef " + guard);
		w.writeLine("#define " + guard);
		w.writeLine("");
		String prefix = cfg.getActivityFunctionPrefixHeader() + " ";
		w.writeLine(prefix + activity.getName() + "(" + cfg.getActivityFunctionParameterDefinition() + ");");
		Set<String> called = new LinkedHashSet<String>();
		for (Node n : activity.getNodes()) {
			if (n.getKind() == Kind.CALL && n.getOrder() >= 0 && !n.getText().equals(activity.getName())) {
				called.add(n.getText());
			}
		}
		for (String f : called) {
			w.writeLine(prefix + f + "(" + cfg.getActivitySubfunctionParameterDefinition() + ");");
		}
		w.writeLine("");
		w.writeLine("#endif");
	}

	private CodeWriter open(FileWriter writer, String modelName) {
		CodeWriter w = new CodeWriter();
		w.setWriter(writer);
		String copyright = cfg.getUserProperties().getProperty("Copyright");
		if (copyright != null && !copyright.isBlank()) {
			w.writeLine(copyright);
		}
		w.writeLine("/* This file is generated from " + modelName + " - do not edit manually */");
		w.writeLine("/* Generated on: " + cfg.getDateHeaderSuffix() + cfg.getVersionHeaderSuffix() + " */");
		w.writeLine("");
		return w;
	}

	/**
	 * Writes the nodes from n on until stop, the end of the flow, or - inside the loop starting
	 * at header - the flow back to it (continue) or the node the loop is left to (break).
	 */
	private void writeFlow(CodeWriter w, Node n, Node stop, Node header, int level) {
		while (n != null && n != stop) {
			if (n == header) {
				w.writeIndented("continue;", level);
				return;
			}
			if (header != null && n == header.getLoopExit()) {
				w.writeIndented("break;", level);
				return;
			}
			if (n.isLoopHeader() && n != header) {
				w.writeIndented("for (;;) {", level);
				writeFlow(w, writeNode(w, n, null, n, level + 1), null, n, level + 1);
				w.writeIndented("}", level);
				n = n.getLoopExit();
			} else {
				n = writeNode(w, n, stop, header, level);
			}
		}
	}

	/**
	 * Writes the node and returns the node the flow goes on at, null at its end.
	 */
	private Node writeNode(CodeWriter w, Node n, Node stop, Node header, int level) {
		switch (n.getKind()) {
		case ACTION:
			if (n.getText() != null) {
				w.writeLine(w.indentBlock(n.getText().strip(), level, true));
			}
			break;
		case CALL:
			w.writeIndented(n.getText() + "(" + cfg.getActivitySubfunctionCallingParameter() + ");", level);
			break;
		case FINAL:
			w.writeIndented(cfg.getActivityFunctionReturnCode(), level);
			return null;
		case FLOW_FINAL:
			return null;
		case DECISION:
			for (Flow f : n.getOutgoing()) {
				boolean first = f == n.getOutgoing().get(0);
				w.writeIndented(f.isElse() ? (first ? "{" : "} else {") : (first ? "" : "} else ") + "if (" + f.getGuard() + ") {", level);
				writeBranch(w, f, n.getJoin(), header, level + 1);
			}
			w.writeIndented("}", level);
			return n.getJoin();
		case FORK:
			for (Flow f : n.getOutgoing()) {
				writeBranch(w, f, n.getJoin(), header, level);
			}
			return n.getJoin();
		default:
			break;
		}
		if (n.getOutgoing().isEmpty()) {
			return null;
		}
		return writeBranch(w, n.getOutgoing().get(0), stop, header, level);
	}

	/**
	 * Writes the flow f starts up to stop; returns the node it goes on at for a flow of a node
	 * that does not branch.
	 */
	private Node writeBranch(CodeWriter w, Flow f, Node stop, Node header, int level) {
		if (f.isBack() && f.getTarget() == header) {
			w.writeIndented("continue;", level);
			return null;
		}
		if (f.getSource().getKind() == Kind.DECISION || f.getSource().getKind() == Kind.FORK) {
			writeFlow(w, f.getTarget(), stop, header, level);
			return null;
		}
		return f.getTarget();
	}
}
