package statediagram.dot;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import codegen.CodegenConfig;
import statediagram.drawer.DiagramExporter;
import statediagram.model.OrderedTransitions;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import statediagram.model.Transition2;
import statediagram.model.Transitions;
import statediagram.runtime.StateMachineRunner;
import statediagram.simulator.ImageExporter;
import statediagram.simulator.json.StateWithCoordinates;

/**
 * The DotWriter generates the Dot text definition of a State diagram.
 * The document is output to a String.
 */
public class DotWriter extends DotBase {

	/**
	 * The text options used to create the Dot file.
	 */
	private final DotStyle options;

	/**
	 * The number of invisible wrapper clusters written so far, which names the next ones.
	 */
	private int wrapperClusters = 0;
	
	/**
	 * Create a DotWriter with the given options.
	 * @param options The options used to format the dot file.
	 */
	public DotWriter(DotStyle options) {
		this.options = options;
	}

	/**
	 * Convert the states and transitions in a StateMachine into a Dot string.
	 * @param machine The state machine to convert.
	 * @param states The list of states converted to Dot.
	 * @param activeStates The active states of the StateMachine.
	 * @param transitions The transitions used to render the inner events.
	 * @param runner The runner in regards to conditional transitions.
	 * @param selectedState The state selected for rendering, or null.
	 * @param coordinates The coordinates of the states in the state diagram.
	 * @return The Dot string.
	 */
	public String toDot(StateMachine machine,
			List<State> states,
			Set<State> activeStates, 
			List<Transition2> transitions, 
			StateMachineRunner runner,
			State selectedState,
			List<StateWithCoordinates> coordinates) {
		StringWriter writer = new StringWriter();

		int codeChars = CodegenConfig.getInstance().getNumberOfEntryExitDoCodeChars();
		for(State s : states) {
			final String border = "";
			// Order of these tests matters: a state that is both an OrderedTransitions and a
			// junction or final is drawn only as a choice diamond, and a junction that is also
			// final is drawn only as a junction. An initial state is drawn as a junction too.
			if(s instanceof OrderedTransitions) {
				writer.append(choiceNode(activeStates, s));
			}else if (s instanceof Transitions || s.isInitialState()) {            
				// junctionNode and finalNode write straight into writer rather than returning text
				// to append; finalNode's return value is the whole buffer so far and is
				// deliberately ignored here to avoid duplicating output.
				junctionNode(machine, activeStates, writer, s);

			} else if(s.isFinal()) {                

				finalNode(machine, activeStates, writer, s);

			} else {
				writer.append(noteFor(s, machine));
				
				// Same-rank pairs are declared together in a rank=same group; nodeDeclaration
				// yields an empty string for composites, so a composite partner adds no node to
				// the group.
				if(s.hasSameRankState()) {
					writer.append("{rank = same ; " + 
							nodeDeclaration(machine, s) +
							nodeDeclaration(machine, s.getSameRankState()) + "}\n");
				}

				String innerEvents = "";
				String entryCode = null;
				String exitCode = null;
				String doCode = null;
				// When entry/exit/do display is off, entryCode, exitCode and doCode stay null and
				// innerEvents stays empty, and no Entry/Do/Exit rows are drawn.
				if(CodegenConfig.getInstance().isDisplayEntryExitDoCode()) {
					entryCode = options.truncate(s.getEntryAction(), codeChars);
					exitCode = options.truncate(s.getExitAction(), codeChars);
					doCode = options.truncate(s.getDoAction(), codeChars);
					innerEvents = innerEventRows(activeStates, transitions,
							codeChars, s, innerEvents);
				}


				// Deep history is checked first, so a state with both flags gets "(H*)" only.
				final String typeMarker = s.isDeepHistory() ? "(H*)": 
					s.isHistoryState() ? "(H)": "";
					// Composite takes precedence over regions: a composite state with regions is
					// drawn as a cluster, and its regions are not shown as a table.
					if(s.isComposite()) {
						writer.append(compositeCluster(machine, activeStates, transitions,
								runner, selectedState, coordinates, s, innerEvents, entryCode,
								exitCode, doCode, typeMarker));
					} else if(s.hasRegions()) {
						writer.append(regionTable(machine, activeStates, transitions, runner,
								selectedState, coordinates, codeChars, s, border, innerEvents, entryCode,
								exitCode, doCode, typeMarker));
					} else {
						writer.append(stateNode(machine, activeStates, s, innerEvents, entryCode, exitCode,
								doCode, typeMarker));
					}


					writer.append("\n");
			}


			if(CodegenConfig.getInstance().isVerbose()) {
			}
		}

		return writer.toString();
	}	


	/**
	 * Generate a state node within the state diagram.
	 * @param machine The state machine in which the node resides.
	 * @param activeStates The current active states of the state machine.
	 * @param s The state represented by the node.
	 * @param innerEvents The list of inner events stored as text within the state.
	 * @param entryCode The entry code line.
	 * @param exitCode The exit code line.
	 * @param doCode The do code line.
	 * @param typeMarker the history marker
	 * @return The Dot string representation of the state.
	 */
	String stateNode(final StateMachine machine, final Set<State> activeStates,
			final State s, final String innerEvents, final String entryCode,
			final String exitCode, final String doCode, final String typeMarker) {
		StringBuilder b = new StringBuilder();

		String fillcolorString = "";
		String style = "";
		b.append("\n");
		if(!CodegenConfig.getInstance().getStateFillColor().isEmpty()) {                    
			fillcolorString=" fillcolor=\"#"+CodegenConfig.getInstance().getStateFillColor()+"\" ";
			style = ",filled";
		}

		// The red border and wider pen apply only when the state is active and highlighting is
		// enabled; otherwise a 1-pixel black border is used even for active states.
		if(containsState(s, activeStates) && 
				options.isHighlightActiveStates()) {
			b.append("struct"+s.getName()+"[margin=\"0.4,0.08\" penwidth=\"" + options.getActivePenWidth() + 
					"\" style=\"rounded"+style+"\" BORDER=\"1\" " + 
					fillcolorString + "color=" + "\"red\" "+
					options.fontAttributes());
			b.append(simpleLabel(s, typeMarker, entryCode, doCode, exitCode,
					innerEvents));

		} else {
			b.append("struct"+s.getName()+"[margin=\"0.4,0.08\" penwidth=\"1\" style=\"rounded"+style+"\" BORDER=\"1\" " + 
					fillcolorString + "color=" + "\"black\" "+
					options.fontAttributes());
			b.append(simpleLabel(s, typeMarker, entryCode, doCode, exitCode,
					innerEvents));
		}

		// Choices owned by this state are emitted right after its node so they are declared in the
		// same scope.
		for(OrderedTransitions choice : machine.getChoices(s)) {
			b.append(choiceNode(activeStates, choice));
		}

		return b.toString();
	}

	/**
	 * Generate a display of the regions within a State (Composite).
	 * @param machine The state machine to which state belongs.
	 * @param activeStates The active states of the state machine.
	 * @param transitions The list of transitions used to render the 
	 *                    inner events.
	 * @param runner used to determine the boolean guard status
	 * @param selectedState The state selected for rendering, or null.
	 * @param coordinates The list of coordinates for rendering the state.
	 * @param codeChars The number of characters in the code to display.
	 * @param s The state to render.
	 * @param border The border attribute value.
	 * @param innerEvents The list of strings representing the inner events attached
	 *                    to the state.
	 * @param entryCode The string representing the entry event attached to the state.
	 * @param exitCode The string representing the exit event attached to the state.
	 * @param doCode The string representing the do event attached to the state.
	 * @param typeMarker The string representing the marker for the type of history
	 *                   state (if one exist).
	 * @return The Dot string for the region view of the state.
	 */
	private String regionTable(StateMachine machine, Set<State> activeStates,
			List<Transition2> transitions, StateMachineRunner runner, State selectedState,
			List<StateWithCoordinates> coordinates, int codeChars, State s,
			String border, String innerEvents, String entryCode, String exitCode,
			String doCode, String typeMarker) {
			final StringBuilder b = new StringBuilder();
			final List<OrderedTransitions> originalChildren = machine.getChoices(s);
			final boolean shown = CodegenConfig.getInstance().isDisplayEntryExitDoCode();

			final String color;

			if(containsState(s, activeStates) && 
					options.isHighlightActiveStates()) {
				color = " color=red, ";
				border = " border=\"" + options.getActivePenWidth() + "\" ";
			} else {
				color = " color=black, ";
			}

			String fillcolorString = "";
			String style = "";
			if(!CodegenConfig.getInstance().getStateFillColor().isEmpty()) {
				fillcolorString=" fillcolor=\"#"+CodegenConfig.getInstance().getStateFillColor()+"\" ";
				style = " style=\"filled, rounded\"";
			}

			final int regions = s.getRegions().size();
			String modBorder = ""; 

			b.append("\n");
			b.append("struct"+stateId(s)+"[" + options.fontAttributes() + style + fillcolorString
					+ ", shape=\"none\", " + " margin=\"0\", " + color + "label=<\n");
			// Padding grows with the number of regions, e.g. three regions give CELLPADDING 5.
			b.append(" <TABLE  " +  border + " STYLE=\"rounded\" CELLSPACING=\"0\" CELLBORDER=\"0\" CELLPADDING=\"" 
					+ (regions + 2) + "\">\n");


			// The header row spans the regions columns plus a port cell on each side, giving every
			// row regions + 2 columns; the Entry, Do, Exit and Inner Event rows use COLSPAN
			// regions + 2 to span the full width.
			b.append("<TR><TD PORT=\"NW\"></TD><TD PORT=\"N\" COLSPAN=\"" + regions + "\">" + 
					s.getName() + typeMarker + modBorder + "</TD><TD PORT=\"NE\"></TD></TR>\n");
			b.append("<HR/>\n");

			if(shown && s.hasEntryAction()) {
				b.append("<TR><TD COLSPAN=\"" + (regions + 2) + "\" ALIGN=\"LEFT\">" +
						"Entry:<br ALIGN=\"LEFT\"/>" + options.escapeLabel(entryCode) + "<br ALIGN=\"LEFT\"/></TD></TR>\n");
			}
			if(shown && s.hasDoAction()) {
				b.append("<TR><TD COLSPAN=\"" + (regions + 2) + "\" ALIGN=\"LEFT\">" +
						"Do:<br ALIGN=\"LEFT\"/>" + options.escapeLabel(doCode) + "<br ALIGN=\"LEFT\"/></TD></TR>\n");
			}
			if(shown && s.hasExitAction()) {
				b.append("<TR><TD COLSPAN=\"" + (regions + 2) + "\" ALIGN=\"LEFT\">" +
						"Exit:<br ALIGN=\"LEFT\"/>" + options.escapeLabel(exitCode) + "<br ALIGN=\"LEFT\"/></TD></TR>\n");
			}
			
			// Inner events are listed again here from the transitions, independently of the
			// innerEvents string; that string only controls the separator line below.
			for(Transition2 innerEvent : transitions) {
				if(innerEvent.getSourceId().equals(s.getId()) && 
						innerEvent.isInner()) {
					b.append("<TR><TD COLSPAN=\"" + (regions + 2) + "\" ALIGN=\"LEFT\">" +
							"Inner Event:<br ALIGN=\"LEFT\"/>" + 
							options.escapeLabel(options.truncate(innerEvent.toString(), codeChars)) + 
							"<br ALIGN=\"LEFT\"/></TD></TR>\n");
				}
			}
			
			if(shown && (s.hasEntryAction() || s.hasDoAction() || s.hasExitAction()) ||
					!innerEvents.isEmpty()) {
				b.append("<HR/>\n");
			}

			b.append("<TR>\n");

			b.append("<TD ROWSPAN=\"2\" PORT=\"W\"></TD>\n");
			// A vertical rule follows every region cell except the last, so n regions produce n-1
			// separators.
			for(int i =  0; i < regions; i++) {
				if(i < regions - 1) {
					b.append("<TD>&lt;&lt;Region&gt;&gt;<br ALIGN=\"Center\"/> " + displayName(s.getRegions().get(i))
							+ "</TD><VR/>\n");
				} else {
					b.append("<TD>&lt;&lt;Region&gt;&gt;<br ALIGN=\"Center\"/> " + displayName(s.getRegions().get(i))
							+ "</TD>\n");
				}
			}
			b.append("<TD ROWSPAN=\"2\" PORT=\"E\"></TD>");

			b.append("</TR>\n");
			b.append("<TR>\n");

			for(int i =  0; i < regions; i++) {
				final Transition region = s.getRegions().get(i);

				// Each non-empty region is rendered to its own image through a separate Dot run
				// and embedded by file name; a failed export prints the message and leaves
				// imageName empty, so the cell gets an empty SRC.
				if(!region.getHierarchy().getAllStates().isEmpty()) {
					String imageName = "";

					try {
						DiagramExporter e = new DiagramExporter(DiagramExporter.DrawerType.DOT);
						e.setSelectedState(selectedState);


						ImageExporter exporter = new ImageExporter(CodegenConfig.getInstance().getDotPath());
						exporter.reset();
						exporter.setMaxStateDepth(CodegenConfig.getInstance().getMaxStateDepth());
						exporter.append(exporter.getHeader());

						// Active highlighted states render their regions in simulation mode so
						// active substates are marked as well; otherwise the selected-state mode
						// is used.
						if(containsState(s, activeStates) && 
								options.isHighlightActiveStates()) {
							exporter.append(e.writeDotFile(null, "", region, runner, 
									DiagramExporter.RenderMode.SIMULATION, coordinates));
						} else {                       
							exporter.append(e.writeDotFile(null, "", region, runner, 
									DiagramExporter.RenderMode.SELECTED_STATE, coordinates));
						}

						exporter.append(exporter.getFooter());
						imageName = exporter.exportImage(exporter.getContent(), 
								coordinates);
					} catch (Exception e) {
						System.out.println(e.getMessage());
					}


					if(i == regions - 1) {
						b.append("<TD><IMG SRC=\"" + imageName + "\"/></TD>\n");
					} else {
						b.append("<TD><IMG SRC=\"" + imageName + "\"/></TD><VR/>\n");
					}
				} else {
					if(i == regions - 1) {
						b.append("<TD></TD>\n");
					} else {
						b.append("<TD></TD><VR/>\n");
					}              
				}
			}

			b.append("</TR>\n");
			b.append("<TR><TD PORT=\"SW\"></TD><TD COLSPAN=\"" + regions + "\" PORT=\"S\"></TD>" +
					"<TD PORT=\"SE\"></TD></TR>");
			b.append("</TABLE>>]\n");

			List<State> currentChildren = new ArrayList<State>();
			currentChildren.addAll(originalChildren);
			b.append(toDot(machine, currentChildren, activeStates, transitions,
					runner, selectedState, coordinates));	

			return b.toString();
	}


	/**
	 * Generate a composite state node by generating the state node with substates as
	 * a Dot cluster.
	 * @param machine The state machine in which the composite exists.
	 * @param activeStates The active states of the state machine.
	 * @param transitions The list of transitions of the state machine.
	 * @param runner used to determine the boolean guard status
	 * @param selectedState The state selected for rendering, or null.
	 * @param coordinates The list of coordinates of the states.
	 * @param s The state to generate.
	 * @param innerEvents The string representing the inner events of the state.
	 * @param entryCode The string representing the entry of the state.
	 * @param exitCode The string representing the exit event of the state.
	 * @param doCode The string representing the do event of the state.
	 * @param typeMarker The string representing the history marker.
	 * @return The Dot string representing the state with substates as a Dot
	 * cluster.
	 */
	private String compositeCluster(StateMachine machine, Set<State> activeStates,
			List<Transition2> transitions, StateMachineRunner runner, State selectedState,
			List<StateWithCoordinates> coordinates, State s, String innerEvents,
			String entryCode, String exitCode, String doCode, String typeMarker) {
			/* We are using clusters. */
			int count = wrapperClusters;
			wrapperClusters += 8;
			StringBuilder b = new StringBuilder();
			String fillcolorString = "";
			String style = "rounded";
			if(!CodegenConfig.getInstance().getStateFillColor().isEmpty()) {                   
				fillcolorString=" fillcolor=\"#"+CodegenConfig.getInstance().getStateFillColor()+"\" ";
				style = "\"filled,rounded\"";
			}

			List<State> children = new ArrayList<State>();
			children.addAll(machine.getChoices(s));
			b.append(toDot(machine, children, activeStates, transitions, 
					runner, selectedState, coordinates));        

			children.clear();
			
			b.append("\n\n\n");
			// Eight nested invisible clusters wrap the visible one; their numbers go on from the last
			// composite's, because Graphviz treats a repeated subgraph name as the same subgraph and
			// would merge the wrappers of different composites.
			b.append("subgraph \"cluster" + (count++) + "\"{ style=invis;label=\"\"\n");
			b.append("subgraph \"cluster" + (count++) + "\"{ style=invis;label=\"\"\n");
			b.append("subgraph \"cluster" + (count++) + "\"{ style=invis;label=\"\"\n");
			b.append("subgraph \"cluster" + (count++) + "\"{ style=invis;label=\"\"\n");
			b.append("subgraph \"cluster" + (count++) + "\"{ style=invis;label=\"\"\n");
			b.append("subgraph \"cluster" + (count++) + "\"{ style=invis;label=\"\"\n");
			b.append("subgraph \"cluster" + (count++) + "\"{ style=invis;label=\"\"\n");
			b.append("subgraph \"cluster" + (count++) + "\"{ style=invis;label=\"\"\n");
			// The visible cluster is named "cluster" plus the state name; the note edge built in
			// noteFor uses lhead=cluster plus the same name, so both must stay in step for the
			// note arrow to clip to this cluster.
			b.append("subgraph \"cluster" + s.getName() + "\"{ margin=10 " +
					options.fontAttributes() + "; " + options.fontSizeAttribute() + "\n");
			
			
			if(containsState(s, activeStates) && 
					options.isHighlightActiveStates()) {
				b.append("penwidth=" + options.getActivePenWidth() + "; color=red;style=" + style + ";" + fillcolorString + "\n");
				} else {
					b.append("color=black"+"; style=" + style + ";" + fillcolorString + "\n");
				}

				b.append(labelTable(s, typeMarker, entryCode, doCode, exitCode,
						innerEvents));

				children.addAll(s.getChildren());

				b.append(toDot(machine, children, activeStates, transitions, runner, selectedState, coordinates));

				// Nine closing braces close the eight invisible clusters plus the named visible
				// cluster; adding or removing a wrapper subgraph must change both counts together
				// or the Dot text becomes unbalanced.
				b.append("};\n");
				b.append("};\n");
				b.append("};\n");
				b.append("};\n");
				b.append("};\n");
				b.append("};\n");
				b.append("};\n");
				b.append("};\n");
				b.append("};\n");
				
				return b.toString();
	}

	/**
	 * Add the inner event as a string row in the state table.
	 * @param activeStates The active states of the state machine.
	 * @param transitions The list of transitions of the state machine.
	 * @param codeChars The number of characters of each code element to display.
	 * @param s The state to render.
	 * @param innerEvents The string representing the inner event(s).
	 * @return The innerEvents string.
	 */
	private String innerEventRows(Set<State> activeStates,
			List<Transition2> transitions, int codeChars, State s,
			String innerEvents) {
		for(Transition2 innerEvent : transitions) {
			if(innerEvent.getSourceId().equals(s.getId()) && 
					innerEvent.isInner()) {
				// Rows use COLSPAN 3 to match the three-column label tables; active highlighted
				// states show the event text in blue.
				if(containsState(s, activeStates) && 
						options.isHighlightActiveStates()) {
					innerEvents += 
							"<TR><TD ALIGN=\"text\" COLSPAN=\"3\">Inner Event:<br ALIGN=\"LEFT\"/><font color=\"blue\">" +
									"" + options.escapeLabel(options.truncate(innerEvent.toString(), codeChars)) + " " + 
									"</font><br ALIGN=\"LEFT\"/></TD></TR>";
				} else {
					innerEvents += 
							"<TR><TD ALIGN=\"text\" COLSPAN=\"3\">Inner Event:<br ALIGN=\"LEFT\"/><font color=\"black\">" +
									"" + options.escapeLabel(options.truncate(innerEvent.toString(), codeChars)) + " " + 
									"</font><br ALIGN=\"LEFT\"/></TD></TR>";
				}
			}
		}
		return innerEvents;
	}

	/**
	 * Create a final node.
	 * @param machine The state machine in which the final node resides.
	 * @param activeStates The active states of the state machine.
	 * @param writer The StringWriter the Dot is written to.
	 * @param s The final state.
	 * @return The Dot string of the final node.
	 */
	private String finalNode(StateMachine machine, Set<State> activeStates,
			StringWriter writer, State s) {
		writer.append(noteFor(s, machine));
		String fillcolorString = "";
		String colorReplacer;
		String fontColor;

		if(containsState(s, activeStates) && 
				options.isHighlightActiveStates()) {
			colorReplacer = "color=red";
			fontColor = "red";
		} else {                        
			colorReplacer = "color=black";
			fontColor = "black";
		}

		String id;
		// A null or empty name gives an empty external label; the node id still comes from
		// stateId.
		if((s.getName() != null) &&
				!s.getName().isEmpty()) {
			id = s.getName();
		} else {
			id = "";
		}

		writer.append("struct"+stateId(s)+" [label = \"\" xlabel=\"" + id + "\" fontcolor=" + 
				fontColor + "  shape=doublecircle, fixedsize=true, style=filled, height=0.2, width=0.2, " +
				options.fontAttributes() + " " + colorReplacer + "];\n");
		return writer.toString();
	}

	/**
	 * Generate a dot junction node.
	 * @param machine The state machine in which the junction node resides.
	 * @param activeStates The list of active states of the state machine.
	 * @param writer The StringWriter in which the Dot is written to.
	 * @param s The state node representing the junction.
	 */
	private void junctionNode(StateMachine machine, Set<State> activeStates,
			StringWriter writer, State s) {
		String fillcolorString;

		if(containsState(s, activeStates) && 
				options.isHighlightActiveStates()) {
			fillcolorString = "fillcolor=blue,";                    
		} else {                        
			fillcolorString = "fillcolor=black,";                    
		}


		String junctionLabel = " ";
		// The junction is named after its parent state, "structDefault" plus the parent's name, so
		// there can be one per parent; getParent must not be null here. The history marker shown
		// inside comes from the parent's flags.
		if(s.getParent().isDeepHistory()) {
			junctionLabel = "(H*)";
		} else if(s.getParent().isHistoryState()) {
			junctionLabel = "(H)";
		}

		writer.append("structDefault"+s.getParent().getName()+"["+
				"shape=circle, " + options.fontSizeAttribute() + ", height=0.3, width=0.3, " +
				"fixedsize=true, " + options.fontAttributes() + ", fontcolor=white," + 
				fillcolorString + "  style=filled label=< <TABLE BORDER=\"0\">");
		writer.append("<TR><TD PORT=\"NW\"></TD> <TD PORT=\"N\"></TD> <TD PORT=\"NE\"></TD></TR>");
		writer.append("<TR><TD PORT=\"W\"> </TD> <TD BORDER=\"0\" ALIGN=\"CENTER\"> <FONT COLOR=\"white\">" + junctionLabel + "</FONT>  </TD> <TD PORT=\"E\"></TD></TR>");
		writer.append("<TR><TD PORT=\"SW\"></TD><TD PORT=\"S\"></TD><TD PORT=\"SE\"></TD></TR>");
		writer.append("</TABLE> >];");


		for(OrderedTransitions choice : machine.getChoices(s)) {
			writer.append(choiceNode(activeStates, choice));
		}
	}

	/**
	 * Generate a note for the given state.
	 * @param s The state with a note linked to it.
	 * @param machine The state machine in which the state exists.
	 * @return The Dot string of the note.
	 */
	private String noteFor(State s, StateMachine machine) {
		String result = "";
		// Notes appear only when the state has one and notes are enabled in the config; any
		// exception while building the note is swallowed and yields an empty string.
		if(s.hasNote() &&
				CodegenConfig.getInstance().isShowStateNotes()) {
			try {
				StringWriter writer = new StringWriter();
				String fontSize = "\"" + CodegenConfig.getInstance().getStateNotesFontSize() + "\"";
				String font = "\"" + CodegenConfig.getInstance().getStateNotesFont() + "\"";
				String fontColor = "\"" + CodegenConfig.getInstance().getStateNotesFontColor() + "\"";
				String frameColor = "\"" + CodegenConfig.getInstance().getStateNotesFrameColor() + "\"";
				String defaultName = null;

				// For composites the note edge points at the "Default" node named after the
				// composite, clipped to its cluster via lhead, because a cluster cannot be an edge
				// endpoint itself.
				if(s.isComposite()) {
					defaultName = "Default" + s.getName();
					writer.append("\n");
					writer.append("struct" + defaultName + "Note [shape=note, fillcolor=\"" +
							CodegenConfig.getInstance().getStateNotesFillColor() +
							"\" style=filled , label=<" + options.escapeLabel(s.getNote()) + "> " +
							"fontname=" + font + " fontsize=" + fontSize + " fontcolor=" + fontColor + " color=" +  frameColor + " ]; \n");
					writer.append("struct" + defaultName + "Note -> struct" + defaultName + "[color=" + frameColor + ", style=dashed, arrowhead=none, penwidth=1 lhead=cluster" + s.getName() + "];\n");
				} else {
					writer.append("\n");
					writer.append("struct" + s.getName() + "Note [shape=note, fillcolor=\"" +
							CodegenConfig.getInstance().getStateNotesFillColor() +
							"\" style=filled , label=<" + options.escapeLabel(s.getNote()) + "> " +
							"fontname=" + font + " fontsize=" + fontSize + " fontcolor=" + fontColor + " color=" +  frameColor + " ]; \n");
					writer.append("struct" + s.getName() + "Note -> struct" + s.getName() + "[color=" + frameColor + ", style=dashed, arrowhead=none, penwidth=1];\n");
				}

				result = writer.toString();
			} catch (Exception e) {

			}
		}
		return result;
	}

	protected String nodeForName(StateMachine machine, String name) {
		return nodeDeclaration(machine, machine.findState(name));
	}

	protected String nodeDeclaration(final StateMachine machine, final State s) {
		String defaultName = null;
		// Composites are clusters, not nodes, so no node declaration is emitted for them.
		if(s.isComposite()) {
			return "";			
		} else {
			return "struct"+stateId(s)+";";
		}
	}

	/**
	 * Generate a Dot table for a sub state and its labels.
	 * @param s The sub state.
	 * @param typeMarker The String marker of the type of history marker.
	 * @param entryCode The String representing the entry event.
	 * @param doCode The String representing the do event.
	 * @param exitCode The String representing the exit event.
	 * @param innerEvents The String reporesent any inner events.
	 * @return The String in Dot format representing the sub state.
	 */
	private String labelTable(State s, 
			String typeMarker, String entryCode, String doCode, 
			String exitCode, String innerEvents) {
		StringWriter writer = new StringWriter();
		final boolean shown = CodegenConfig.getInstance().isDisplayEntryExitDoCode();
		String defaultName = "";
		if(s.hasNote()) {
		}

		writer.append(" label=< <TABLE BORDER=\"0\" >");
		writer.append("<TR><TD PORT=\"W\"></TD><TD PORT=\"N\"> " + s.getName()+typeMarker+defaultName +" </TD><TD PORT=\"E\"></TD></TR>");
		writer.append("<HR/>");

		if(shown && s.hasEntryAction()) {
			writer.append("<TR><TD ALIGN=\"LEFT\" COLSPAN=\"3\">" +
					"Entry:<br ALIGN=\"LEFT\"/>" + options.escapeLabel(entryCode) + "<br ALIGN=\"LEFT\"/></TD></TR>\n");
		}
		if(shown && s.hasDoAction()) {
			writer.append("<TR><TD ALIGN=\"LEFT\" COLSPAN=\"3\">" +
					"Do:<br ALIGN=\"LEFT\"/>" + options.escapeLabel(doCode) + "<br ALIGN=\"LEFT\"/></TD></TR>\n");
		}
		if(shown && s.hasExitAction()) {
			writer.append("<TR><TD ALIGN=\"LEFT\" COLSPAN=\"3\">" +
					"Exit:<br ALIGN=\"LEFT\"/>" + options.escapeLabel(exitCode) + "<br ALIGN=\"LEFT\"/></TD></TR>\n");
		}
		if(!innerEvents.isEmpty()) {
			// As in simpleLabel, the innerEvents rows are markup whose texts are escaped already.
			writer.append(innerEvents);
		}
		// A table needs at least one body row, so an empty spacer row is added when nothing else
		// follows the header.
		if(!(shown && (s.hasDoAction() || s.hasEntryAction() || s.hasExitAction())) && 
				innerEvents.isEmpty()) {
			writer.append("<TR><TD> </TD></TR>\n");
		}
		writer.append("</TABLE> >;\n");

		return writer.toString();
	}

	/**
	 * Generate a label table for a sub state.
	 * @param s The sub state.
	 * @param typeMarker The String marker of the type of history marker.
	 * @param entryCode The String representing the entry event.
	 * @param doCode The String representing the do event.
	 * @param exitCode The String representing the exit event.
	 * @param innerEvents The String reporesent any inner events.
	 * @return The String in Dot format representing the sub state.
	 */
	private String simpleLabel(final State s,
			final String typeMarker,
			final String entryCode,
			final String doCode,
			final String exitCode,
			final String innerEvents) {
		StringWriter writer = new StringWriter();
		String defaultName = "";
		if(s.hasNote()) {
		}

		writer.append(" label=< <TABLE STYLE=\"rounded\" BORDER=\"0\" CELLBORDER=\"0\">\n");
		writer.append("<TR><TD PORT=\"NW\"></TD><TD PORT=\"N\"></TD><TD PORT=\"NE\"></TD></TR>\n");
		// The name cell has a bottom border only, drawing the divider between name and code rows;
		// the surrounding empty cells provide compass ports for edges.
		writer.append("<TR><TD PORT=\"W\"></TD> <TD BORDER=\"1\" SIDES=\"B\">" + s.getName()+typeMarker+defaultName +"</TD><TD PORT=\"E\"></TD></TR>\n");
		if(entryCode != null &&
				!entryCode.isEmpty()) {
			writer.append("<TR><TD COLSPAN=\"3\" ALIGN=\"LEFT\">" +
					"Entry:<br ALIGN=\"LEFT\"/>" + options.escapeLabel(entryCode) + "<br ALIGN=\"LEFT\"/>" +
					"</TD></TR>\n");
		}
		if(doCode != null &&
				!doCode.isEmpty()) {
			writer.append("<TR><TD COLSPAN=\"3\" ALIGN=\"LEFT\">" +
					"Do:<br ALIGN=\"LEFT\"/>" + options.escapeLabel(doCode) + "<br ALIGN=\"LEFT\"/>" + 
					"</TD></TR>\n");
		}
		if(exitCode != null &&
				!exitCode.isEmpty()) {
			writer.append("<TR><TD COLSPAN=\"3\" ALIGN=\"LEFT\">" +
					"Exit:<br ALIGN=\"LEFT\"/>" + options.escapeLabel(exitCode) + "<br ALIGN=\"LEFT\"/>" +
					"</TD></TR>\n");
		}
		if(!innerEvents.isEmpty()) {
			writer.append(innerEvents);
		}
		writer.append("<TR><TD PORT=\"SW\"></TD><TD PORT=\"S\"></TD><TD PORT=\"SE\"></TD></TR>\n");
		writer.append("</TABLE> >];\n");

		return writer.toString();
	}

	/**
	 * Render a choice node in the state diagram in Dot format.
	 * @param activeStates The active state of the state machine.
	 * @param choice The choice to create.
	 * @return The Dot string representing the choice node.
	 */
	private String choiceNode(final Set<State> activeStates, final State choice) {
		String fillcolorString = "";
		String colorReplacer;
		String fontColor;


		if(containsState(choice, activeStates) &&
				options.isHighlightActiveStates()) {
			colorReplacer = "color=red";
			fontColor = "red";                
		} else { 
			colorReplacer = "color=black";
			fontColor = "black";
		}

		String id;
		if((choice.getName() != null) &&
				!choice.getName().isEmpty()) {
			id = choice.getName();
		} else {
			id = "";
		}

		// Choices are small fixed diamonds with an empty label; the name is shown as an external
		// label.
		return "struct"+stateId(choice)+" [label = \"\" xlabel=\"" + id + "\" fontcolor=" + 
				fontColor + "  shape=diamond, fixedsize=true, height=0.2, width=0.2, " +
				options.fontAttributes() + " " + colorReplacer + "];\n";
	}
}
