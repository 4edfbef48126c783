package statediagram.drawio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Attribute;
import org.jdom2.Element;

import util.KeywordScanner;
import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.model.OrderedTransitions;
import statediagram.model.RootState;
import statediagram.model.State;
import statediagram.model.StateMachine2;
import statediagram.model.Transition2;
import statediagram.parser.ModelReader;

/**
 * Reads one draw.io diagram page into a StateMachine2. It classifies cells by their style, nests
 * states by geometry, then wires up transitions, texts and notes.
 */
public class DrawioStateParser extends ModelReader {
    private StateGraph states = new StateGraph();
    private CommentStore comments = new CommentStore();
    private TextStore texts = new TextStore();
    private Map<String, RootState> stateMap = new HashMap<>();
    private List<Element> transitionElements = new ArrayList<>();
    private List<Element> edgeLabelElements = new ArrayList<>();
    private List<Element> groupElements = new ArrayList<>();

    @Override
    public void parseElement(Element rootElement) throws CodeGenException {
        
        diagram = new StateMachine2();

        Element rootDiagram = findDiagram(rootElement);
        if(rootDiagram != null) {
	        // list all states of the diagram
	        for (Element element: rootDiagram.getChildren()) {
	            // Cells are classified by substring tests on the style, and the first match wins.
	            // For example, any style containing "text" is taken as a text node before the
	            // state tests run.
	            if (isTextNode(element)) {
	            	// text nodes
					texts.texts.put(element.getAttributeValue("id"), element);
					if (CodegenConfig.getInstance().isDebugOutput()) {
                        System.out.println("Found node text");
                        System.out.println(element.getAttributeValue("value").toString());
                    }
				} else if (isStateNode(element)) {
                    // state nodes
	                DiagramState state = new DiagramState(element,
                                    false,
                                    false,
                                     false);
	                states.states.add(state);
	                if (state.label == null || state.label.isBlank()) {
                        throw new CodeGenException("state with id=" + state.id + " has no name");
                    }
                    if (CodegenConfig.getInstance().isDebugOutput()) {
                        System.out.println("Found state");
                        System.out.println(element.getAttributeValue("value").toString());
                    }
	            } else if (isEdgeNode(element)) {
                    // transition nodes
                    transitionElements.add(element);

                    String edgeId = element.getAttributeValue("id");
                    String target = element.getAttributeValue("target");
                    String source = element.getAttributeValue("source");

                    // A dangling edge is reported and creates no Transition2, but its element is
                    // still recorded in transitionElements.
                    if (target == null || target.isBlank() || source == null || source.isBlank()) {
                        System.err.println("Transition with id=" + edgeId + " is not correctly connected");
                    } else {
                        // this is the transition: create model information
                        Transition2 transition2 = new Transition2(edgeId);
                        transition2.setSourceId(source);
                        transition2.setTargetId(target);
                        this.transitions.add(transition2);
                    }
                    if (CodegenConfig.getInstance().isDebugOutput()) {
                        System.out.println("Found transition");
                        if (element.getAttributeValue("target") != null) {
                            System.out.println("Target   " + target);
                        }
                        if (element.getAttributeValue("source") != null) {
                            System.out.println("Source:  " + source);
                        }
                    }
                } else if (isEdgeLabelNode(element)) {
                    // label of the transitions
                    edgeLabelElements.add(element);
                    if (CodegenConfig.getInstance().isDebugOutput()) {
                        System.out.println("Found edge label");
                        System.out.println(element.getAttributeValue("value").toString());
                    }
                } else if (isGroupNode(element)) {
                    // TODO this is unused until now
	                groupElements.add(element);
                    System.out.println("Found group");
                    System.out.println(element.getAttributeValue("parent").toString());
                } else if (isChoiceNode(element)) {
                    // choice nodes
                    DiagramState state = new DiagramState(element,
                            false,
                            false,
                            true);
                    // Choice and final nodes skip the name check because DiagramState generates
                    // their labels.
                    states.states.add(state);
                    if (CodegenConfig.getInstance().isDebugOutput()) {
                        System.out.println("Found Choice");
                        System.out.println(element.getAttributeValue("parent").toString());
                    }
                } else if (isStartNode(element)) {
                    // start node
                    DiagramState state = new DiagramState(element,
                            false,
                            true,
                            false);
                    states.states.add(state);
                    if (state.label == null || state.label.isBlank()) {
                        throw new CodeGenException("state with id=" + state.id + " has no name");
                    }
                    if (CodegenConfig.getInstance().isDebugOutput()) {
                        System.out.println("Found state");
                        System.out.println(element.getAttributeValue("value").toString());
                    }
                    if (CodegenConfig.getInstance().isDebugOutput()) {
                        System.out.println("Found Init");
                        System.out.println(element.getAttributeValue("parent").toString());
                    }
                } else if (isFinalNode(element)) {
                    // final node
                    DiagramState state = new DiagramState(element,
                            true,
                            false,
                            false);
                    states.states.add(state);
                    if (CodegenConfig.getInstance().isDebugOutput()) {
                        System.out.println("Found Final");
                        System.out.println(element.getAttributeValue("parent").toString());
                    }
                } else if (isCommentNode(element)) {
                    // comment nodes, can be connected to other nodes
                    comments.comments.put(element.getAttributeValue("id"), element);
                    if (CodegenConfig.getInstance().isDebugOutput()) {
                        System.out.println("Found Comment");
                        System.out.println(element.getAttributeValue("value"));
                    }
                } else {
                    System.err.println("unknown node type in xml file with id = " + element.getAttribute("id") +
                            " - will be ignored");
                }
                if (CodegenConfig.getInstance().isDebugOutput()) {
                    System.out.println("----");
                }
	        } // for
    	} // if

        // The order matters. buildStates reads the parents assigned here, linkTransitions looks
        // states up in the stateMap that buildStates fills, and notes are applied last.
        states.assignParents();

        buildStates();

        linkTransitions();

        linkTransitions(diagram);

        applyNotes();
    }

    /**
     * Builds a RootState for every non-choice shape and registers choice shapes as a choice in the
     * transition list instead. Choice ids map to null in stateMap.
     */
    private void buildStates() throws CodeGenException {
        for (DiagramState state: states.states) {
            RootState rootState = null;
            if (state.isFinal) {
                rootState = new RootState(state.label, state.id, false);
                rootState.markTerminal();
            } else if (state.isChoice) {
                // choice nodes are added to the transition list of the model
                OrderedTransitions node = new OrderedTransitions();
                node.setId(state.id);
                node.setName(state.label);
                diagram.getChoices().add(node);
            } else {
                // the id must be unique - can be accessed from notes (comments)
                rootState = new RootState(state.label, state.id, state.isStart);
                applyText(rootState, buildStateText(rootState, state.label), false);
            }
            stateMap.put(state.id, rootState);
        }

        // Linking is done in a second pass because a parent may come later in the list than its
        // child. Its RootState must already exist before the child can be added to it.
        for (DiagramState d : states.states) {
            if (d.isChoice) {
                continue;
            }
            RootState rootState = stateMap.get(d.id);
            if (d.parent == null) {
                diagram.addRootState(rootState);
            } else {
                diagram.addState(rootState);
                stateMap.get(d.parent.id).addChild(rootState);
            }
        }

        // map texts to the states
        for (State state : diagram.getAllStates()) {
            String text = texts.getTextOfParent(state.getId());
            if (text != null) {
                applyText(state, text, false);
            }
        }

    }

    /**
     * An edge touching a comment copies the comment text into the connected state and the edge is
     * dropped. An edge touching a text cell is redirected to that text's parent state. Every edge
     * then gets its label applied.
     */
    private void linkTransitions() throws CodeGenException {
        // change the source and the target of the transitions
        List<Transition2> deletedTransitions = new ArrayList<>();
        for (Transition2 transition : this.transitions) {
                String sourceId = transition.getSourceId();
                String targetId = transition.getTargetId();
                if ((comments.comments.get(transition.getSourceId())  != null)
                        || (comments.comments.get(transition.getTargetId()) != null) ) {
                    // TODO we have to check, if the comment node is connected incoming or outgoing

                    // this is a transition actually from a comment node:   comment  --> state
                    String comment = comments.getCommentText(sourceId);
                    // comment is moved to the state defined by targetId
                    RootState state1 = stateMap.get(targetId);
                    // state of the target can be null - than this is a dangling comment
                    if (state1 != null) {
                    	applyText(state1, KeywordScanner.unescapeLabel(comment), false);
                        // The same transition may be added twice when both ends match. A second
                        // remove finds nothing, so this does no harm.
                        deletedTransitions.add(transition);
                    }

                    comment = comments.getCommentText(targetId);
                    state1 = stateMap.get(sourceId);
                    // state of the source can be null - than this is a dangling comment
                    if (state1 != null) {
                    	applyText(state1, KeywordScanner.unescapeLabel(comment), false);
                        deletedTransitions.add(transition);
                    }
                } else if (texts.texts.get(sourceId) != null) {
            	// maps the text node to its parent state
            	String parentId = texts.texts.get(sourceId).getAttributeValue("parent");
            	if (parentId != null) {
            		DiagramState s = states.findStateById(parentId);
            		if (s != null) {
            			transition.setSourceId(s.id);
            		}
            	}
            } // if
            if (comments.comments.get(sourceId) == null && texts.texts.get(targetId) != null) {
            	// maps the text node to its parent state, whatever the source is
            	String parentId = texts.texts.get(targetId).getAttributeValue("parent");
            	if (parentId != null) {
            		DiagramState s = states.findStateById(parentId);
            		if (s != null) {
            			transition.setTargetId(s.id);
            		}
            	}
            } // if
            
            // set the label of the transition
            String label = findEdgeLabel(transition.getId());
            label = KeywordScanner.unescapeLabel(label);
            
            label = label
                    .replace("<br>","\n")
                    .replace("<p>", "")
                    .replace("</p>", "");
            label = KeywordScanner.unescapeLabel(label);
            applyTransitionLabel(label, transition);
        }
        // the transitions which were originated from the comments are removed as the comment was included
        // in the logical start state of the comment.
        for (Transition2 deletedTransition : deletedTransitions) {
            transitions.remove(deletedTransition);
        }
    }

    /**
     * Apply the notes
     * - language directives
     *            action:
     *            postAction:
     *            unknownStateHandler: ...
     *
     */
    private void applyNotes() {
        // Each top-level comment is consumed directive by directive. After a directive is cut off,
        // everything still left in the line becomes its value.
        for (String line: comments.topLevelComments()) {
            applyNote(line);
        } // for

    }

    /**
     * Return the value of the first edge label whose parent is the given id,
     * else the value of the edge, or an empty string.
     */
    private String findEdgeLabel(String id) {
        // Only the first label whose parent matches counts. If that label has no value, the result
        // is an empty string and no further labels are searched.
        for (Element edgeLabel : this.edgeLabelElements) {
            Attribute parentAtt = edgeLabel.getAttribute("parent");
            if (parentAtt == null || ! parentAtt.getValue().equals(id)) {
                continue;
            }
            Attribute valueAtt = edgeLabel.getAttribute("value");
            if (valueAtt != null) {
                return valueAtt.getValue();
            }
            return "";
        }
        // without an edge label the label is the value of the edge itself
        for (Element edge : this.transitionElements) {
            if (id.equals(edge.getAttributeValue("id")) && edge.getAttributeValue("value") != null) {
                return edge.getAttributeValue("value");
            }
        }
        return "";
    }

    /**
     * Check whether the element is a comment node
     *
     * @param element
     * @return
     */
    private boolean isCommentNode(Element element) {
        Attribute styleAtt = element.getAttribute("style");
        if (styleAtt != null) {
            String value = styleAtt.getValue();
            if (value != null) {
                // TODO could be differentiated by different shapes
                if (value.contains("shape=mxgraph.basic.document")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check whether the element is a final node
     *
     * @param element
     * @return
     */
    private boolean isFinalNode(Element element) {
        Attribute styleAtt = element.getAttribute("style");
        if (styleAtt != null) {
            String value = styleAtt.getValue();
            if (value != null) {
                // TODO could be differentiated by different shapes
                if (value.contains("shape=endState")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check whether the element is a start node
     *
     * @param element
     * @return
     */
    private boolean isStartNode(Element element) {
        Attribute styleAtt = element.getAttribute("style");
        if (styleAtt != null) {
            String value = styleAtt.getValue();
            if (value != null) {
                // TODO could be differentiated by different shapes
                if (value.contains("shape=startState")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Choice node
     */
    private boolean isChoiceNode(Element element) {
        Attribute styleAtt = element.getAttribute("style");
        if (styleAtt != null) {
            String value = styleAtt.getValue();
            if (value != null) {
                // TODO could be differentiated by different shapes
                if (value.contains("rhombus")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check whether the element is a group node
     *
     * @param element
     * @return
     */
    private boolean isGroupNode(Element element) {
        // <mxCell id="fQMH_hgP9742sLli0oCa-1" value="" style="group" parent="1" vertex="1" connectable="0">
        Attribute styleAtt = element.getAttribute("style");
        if (styleAtt != null) {
            String value = styleAtt.getValue();
            if (value != null) {
                String group = "group";
                // This is a plain substring test, so any style containing "group" matches.
                if (value.contains(group)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check whether the element is a label node
     *
     * @param element
     * @return
     */

    private boolean isEdgeLabelNode(Element element) {
        // <mxCell id="csIwwA4YvkjBNWTLg67H-3" value="guard" style="edgeLabel;html=1;align=center;verticalAlign=middle;resizable=0;points=[];autosize=1;strokeColor=none;fillColor=none;" parent="csIwwA4YvkjBNWTLg67H-2" vertex="1" connectable="0">
        Attribute styleAtt = element.getAttribute("style");
        if (styleAtt != null) {
            String value = styleAtt.getValue();
            if (value != null) {
                String edgeLabel = "edgeLabel";
                if (value.contains(edgeLabel)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Check whether the element is an edge
     *
     * @param element
     * @return
     */
    private boolean isEdgeNode(Element element) {
        // <mxCell id="xzB79TCBZ4TjqO6ydGzs-3" value="" style="edgeStyle=orthogonalEdgeStyle;html=1;" edge="1" parent="1" source="xzB79TCBZ4TjqO6ydGzs-2" target="xzB79TCBZ4TjqO6ydGzs-1">
        Attribute edgeAtt = element.getAttribute("edge");
        if (edgeAtt != null) {
            String value = edgeAtt.getValue();
            if (value != null) {
                String edge = "1";
                if (value.equals(edge)) {
                    return true;
                }
            }
        }
        return false;
    }


    private boolean isStateNode(Element element) {
        Attribute styleAtt = element.getAttribute("style");
        if (styleAtt != null) {
            String value = styleAtt.getValue();
            if (value != null) {
                String swimlane = "swimlane";
                // A style containing "swimlane" or "rounded" marks a state. Edges are excluded
                // explicitly, since edge styles may also contain "rounded".
                if (value.contains(swimlane)) {
                    return true;
                }
                String roundedRectangle = "rounded";
                if (value.contains(roundedRectangle)) {
                    if (!isEdgeNode(element)) {
	                    return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check whether the element is a text element
     *
     * @param element
     * @return
     */
    private boolean isTextNode(Element element) {
    	Attribute styleAtt = element.getAttribute("style");
        if (styleAtt != null) {
            String value = styleAtt.getValue();
            if (value != null) {
                String text = "text";
                // Because this test runs first in parse, it wins over every other classification.
                if (value.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }
 
    private Element findDiagram(Element rootElement) {

        if (rootElement == null) {
            return null;
        }

        String requestedName = CodegenConfig.getInstance().getModelClassPath();
        if (requestedName == null || requestedName.isBlank()) {
            System.err.println("No diagram name given (-t missing). First diagram in model file will be used.");
        }
        List<Element> diagrams = rootElement.getChildren("diagram");
        if (diagrams != null) {
        	for (Element diagram : diagrams) {
                String diagramName = diagram.getAttributeValue("name");
                // Names are matched case-insensitively. Without a name, the loop returns the first
                // diagram straight away.
                if (requestedName != null && !requestedName.isBlank()) {
                    if (diagram.getAttributeValue("name").equalsIgnoreCase(requestedName)) {
		                return findRootElement(diagram);
                    }
                } else {
                    System.out.println("No diagram name given (-t missing). First diagram in model ('" + diagramName + "') file will be used.");
	                return findRootElement(diagram);
                }
        	}
        	// This is reached when a name was given but no diagram matched, or when there are no
        	// diagram children at all. It ends the JVM with status 2013.
        	System.err.println("E2013 No diagram with name ('" + requestedName + "') found. Give up.");
        	System.exit(2013);
        }
        return null;
    }

	/**
	 * Depth-first search for the first element named "root". Each child's subtree is searched
	 * before the next sibling is checked.
	 */
	private Element findRootElement(Element diagram) {

        if (diagram == null) {
            return null;
        }

		List<Element> rootList = diagram.getChildren();
		for (Element element: rootList) {
			if ("root".equals(element.getName())) {
				return element;
			} else {
				Element root = findRootElement(element);
				if (root != null) {
				    return root;
                }
			}
		}
		return null;
	}

}
