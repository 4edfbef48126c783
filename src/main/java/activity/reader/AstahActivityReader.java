package activity.reader;

import com.change_vision.jude.api.inf.model.IAction;
import com.change_vision.jude.api.inf.model.IActivity;
import com.change_vision.jude.api.inf.model.IActivityDiagram;
import com.change_vision.jude.api.inf.model.IActivityNode;
import com.change_vision.jude.api.inf.model.IComment;
import com.change_vision.jude.api.inf.model.IControlNode;
import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.model.IFlow;
import com.change_vision.jude.api.inf.model.INamedElement;
import com.change_vision.jude.api.inf.model.IPackage;

import activity.model.Activity;
import activity.model.Activity.Kind;
import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.parser.AstahModelReader;

/**
 * Reads the activity diagrams of a project file of the modelling tool through its Java API, whose
 * jar files must be on the class path. Every activity diagram of the element the -t path names,
 * and of the elements it owns, becomes an Activity: its initial, final, flow final, fork and join
 * nodes, its decision/merge nodes (a decision where several flows leave), its actions with their
 * text as code, its call behaviour actions calling the activity they name, its flows with their
 * guards, and the header code of a "header:" comment of the activity.
 */
public class AstahActivityReader extends ActivityReader {

	@Override
	public void load(String filename) throws Exception {
		String path = CodegenConfig.getInstance().getModelClassPath();
		// Only the element the path names and the packages below it are read.
		AstahModelReader.readProject(filename, project -> read(AstahModelReader.findElement(project, path)));
		if (activities.isEmpty()) {
			throw new CodeGenException("The model file holds no activity below '" + path + "'.");
		}
	}

	private void read(INamedElement e) {
		for (IDiagram d : e.getDiagrams()) {
			if (d instanceof IActivityDiagram) {
				// Each activity diagram becomes its own Activity, in the order the tool returns
				// them.
				activities.add(read(((IActivityDiagram) d).getActivity()));
			}
		}
		if (e instanceof IPackage) {
			// Only packages are searched for owned elements.
			for (INamedElement owned : ((IPackage) e).getOwnedElements()) {
				read(owned);
			}
		}
	}

	private Activity read(IActivity a) {
		Activity activity = new Activity(a.getName());
		for (IComment c : a.getComments()) {
			String note = c.getBody().strip();
			if (note.startsWith("header:")) {
				activity.setHeader(note.substring("header:".length()));
			}
		}
		for (IActivityNode n : a.getActivityNodes()) {
			Kind kind = null;
			String text = null;
			if (n instanceof IControlNode) {
				kind = kind((IControlNode) n, a);
			} else if (n instanceof IAction && ((IAction) n).isCallBehaviorAction()) {
				IActivity called = ((IAction) n).getCallingActivity();
				kind = Kind.CALL;
				// A call without a linked activity calls the function named after the node.
				text = called == null ? n.getName() : called.getName();
			} else if (n instanceof IAction) {
				kind = Kind.ACTION;
				text = n.getName();
			}
			if (kind != null) {
				activity.addNode(n.getId(), kind, n.getName(), text);
			}
		}
		for (IFlow f : a.getFlows()) {
			String guard = f.getGuard();
			// A blank guard becomes null, which marks the else flow.
			activity.addFlow(f.getSource().getId(), f.getTarget().getId(), guard == null || guard.isBlank() ? null : guard);
		}
		return activity;
	}

	/** the kind of a control node; the tool has one node for decision and merge */
	private static Kind kind(IControlNode n, IActivity a) {
		if (n.isInitialNode()) {
			return Kind.INITIAL;
		} else if (n.isFinalNode()) {
			return Kind.FINAL;
		} else if (n.isFlowFinalNode()) {
			return Kind.FLOW_FINAL;
		} else if (n.isForkNode()) {
			return Kind.FORK;
		} else if (n.isJoinNode()) {
			return Kind.JOIN;
		} else if (n.isDecisionMergeNode()) {
			// Decision and merge are one node type in the tool, so the flows leaving it decide the
			// kind.
			int leaving = 0;
			for (IFlow f : a.getFlows()) {
				if (f.getSource().getId().equals(n.getId())) {
					leaving++;
				}
			}
			// One or no leaving flow makes it a merge, which finish accepts.
			return leaving > 1 ? Kind.DECISION : Kind.MERGE;
		}
		return null;
	}
}
