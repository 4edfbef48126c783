package statediagram.parser;

import com.change_vision.jude.api.inf.model.IAttribute;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.IComment;
import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.model.IElement;
import com.change_vision.jude.api.inf.model.IFinalState;
import com.change_vision.jude.api.inf.model.IModel;
import com.change_vision.jude.api.inf.model.INamedElement;
import com.change_vision.jude.api.inf.model.IPackage;
import com.change_vision.jude.api.inf.model.IPseudostate;
import com.change_vision.jude.api.inf.model.IState;
import com.change_vision.jude.api.inf.model.IStateMachine;
import com.change_vision.jude.api.inf.model.IStateMachineDiagram;
import com.change_vision.jude.api.inf.model.ITransition;
import com.change_vision.jude.api.inf.model.IVertex;
import com.change_vision.jude.api.inf.project.ProjectAccessor;
import com.change_vision.jude.api.inf.project.ProjectAccessorFactory;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.model.RootState;
import statediagram.model.State;
import statediagram.model.StateMachine2;

/**
 * Reads a state machine from a project file of the modelling tool through its Java API, whose jar
 * files must be on the class path. The -t path "Model:Package:Class" names the class; the machine
 * of its first state machine diagram gives the states, regions, pseudostates and transitions, and
 * the comments of the class, machine and states the notes; the class's attributes become instance
 * data. The model is built by the methods the XMI readers share.
 */
public class AstahModelReader extends XmiModelReader {

	/** reads the model of an opened project */
	public interface ProjectReading {
		void read(IModel project) throws Exception;
	}

	/**
	 * Opens a project file through the API, reads its model and closes it. What goes wrong with the
	 * file becomes a CodeGenException; a missing API is a NoClassDefFoundError.
	 */
	public static void readProject(String filename, ProjectReading reading) throws CodeGenException {
		ProjectAccessor accessor = null;
		try {
			accessor = ProjectAccessorFactory.getProjectAccessor();
			accessor.open(filename);
			reading.read(accessor.getProject());
		} catch (CodeGenException e) {
			throw e;
		} catch (Exception e) {
			throw new CodeGenException("The project " + filename + " could not be read: " + e);
		} finally {
			// The project is closed on failure too, once an accessor was obtained.
			if (accessor != null) {
				accessor.close();
			}
		}
	}

	@Override
	public void parseFile(String filename) throws CodeGenException {
		readProject(filename, this::read);
	}

	private void read(IModel project) throws CodeGenException {
		String path = CodegenConfig.getInstance().getModelClassPath();
		INamedElement found = findElement(project, path);
		if (!(found instanceof IClass)) {
			throw new CodeGenException("The path '" + path + "' names no class in the model file.");
		}
		IClass cls = (IClass) found;
		IStateMachine machine = null;
		for (IDiagram d : cls.getDiagrams()) {
			// Only the first state machine diagram of the class is used.
			if (machine == null && d instanceof IStateMachineDiagram) {
				machine = ((IStateMachineDiagram) d).getStateMachine();
			}
		}
		if (machine == null) {
			throw new CodeGenException("The class '" + path + "' holds no state machine.");
		}
		// Transitions are added before the vertices, and connectTransitions runs only after every
		// vertex and internal transition has been added.
		for (ITransition t : machine.getTransitions()) {
			addTransition(t, false);
		}
		readVertices(machine.getVertexes(), null, null, diagram);
		for (IAttribute a : cls.getAttributes()) {
			addAttribute(a.getName(), a.getTypeExpression(), a.getInitialValue());
		}
		connectTransitions();
		// The notes of the class and of the machine belong to no state, so only their directives
		// take effect.
		readNotes(cls, null);
		readNotes(machine, null);
	}

	/**
	 * The element a -t path "Model:Package:Class" names: each part is the name of an element owned
	 * by the one before; the first may be the project's model itself.
	 */
	public static INamedElement findElement(IPackage model, String path) throws CodeGenException {
		INamedElement found = model;
		// For example, "Model:Pkg:Cls" and "Pkg:Cls" name the same class, because a first part
		// equal to the model's name is skipped. Parts are stripped of surrounding spaces.
		String[] parts = path.split(":");
		for (int i = 0; i < parts.length; i++) {
			String name = parts[i].strip();
			if (i == 0 && name.equals(model.getName())) {
				continue;
			}
			INamedElement owner = found;
			found = null;
			// Only packages are searched, so a path that runs through a non-package element fails
			// at the next part.
			if (owner instanceof IPackage) {
				for (INamedElement e : ((IPackage) owner).getOwnedElements()) {
					// When names repeat, the first owned element with the name wins.
					if (found == null && name.equals(e.getName())) {
						found = e;
					}
				}
			}
			if (found == null) {
				throw new CodeGenException("The path '" + path + "' names no class in the model file: no element '" + name + "' found.");
			}
		}
		return found;
	}

	/**
	 * Reads vertices below parent (null: the top of machine); owner is the state whose region
	 * holds them. A state with one region holds its sub states, one with several orthogonal
	 * regions.
	 */
	private void readVertices(IVertex[] vertices, State parent, RootState owner, StateMachine2 machine) throws CodeGenException {
		for (IVertex v : vertices) {
			String kind = "state";
			if (v instanceof IFinalState) {
				kind = "final";
			} else if (v instanceof IPseudostate) {
				kind = kind((IPseudostate) v);
			}
			// A blank name becomes null, so getStates(false) leaves such a state out.
			State s = addVertex(kind, v.getId(), blank(v.getName()) ? null : v.getName(), parent, owner, machine);
			if (!kind.equals("state")) {
				continue;
			}
			IState state = (IState) v;
			RootState rs = (RootState) s;
			if (!blank(state.getEntry())) {
				s.setEntryAction(state.getEntry());
			}
			if (!blank(state.getExit())) {
				s.setExitAction(state.getExit());
			}
			if (!blank(state.getDoActivity())) {
				s.setDoAction(state.getDoActivity());
			}
			int regions = state.getRegionSize();
			for (int i = 0; i < regions; i++) {
				// A single region nests its vertices directly below rs in the same tree. Each of
				// several regions gets its own unnamed region tree. A state with no region reads
				// nothing here.
				if (regions == 1) {
					readVertices(state.getSubvertexes(i), rs, rs, machine);
				} else {
					readVertices(state.getSubvertexes(i), null, rs, addRegion(rs, null));
				}
			}
			for (ITransition t : state.getInternalTransitions()) {
				// Internal transitions are added after the sub vertices, with inner set.
				addTransition(t, true);
			}
			readNotes(v, s);
		}
	}

	/** the UML kind of a pseudostate, as addVertex knows it */
	private static String kind(IPseudostate p) {
		if (p.isInitialPseudostate()) {
			return "initial";
		} else if (p.isChoicePseudostate()) {
			return "choice";
		} else if (p.isJunctionPseudostate()) {
			return "junction";
		} else if (p.isShallowHistoryPseudostate()) {
			return "shallowHistory";
		} else if (p.isDeepHistoryPseudostate()) {
			return "deepHistory";
		}
		// Any other pseudostate kind is passed on as "unknown".
		return "unknown";
	}

	/** the API gives empty text for what is not set */
	private static boolean blank(String text) {
		return text == null || text.isBlank();
	}

	private void addTransition(ITransition t, boolean inner) {
		addTransition(t.getId(), t.getSource().getId(), t.getTarget().getId(), t.getEvent(), t.getGuard(), t.getAction(), inner);
	}

	/**
	 * The comments of an element become notes of its state s (if any), and their directives are
	 * read.
	 */
	private void readNotes(IElement e, State s) {
		for (IComment c : e.getComments()) {
			// Notes are attached only when there is a state; the directives are applied in either
			// case.
			if (s != null) {
				s.appendNotes(c.getBody());
			}
			applyNote(c.getBody());
		}
	}
}
