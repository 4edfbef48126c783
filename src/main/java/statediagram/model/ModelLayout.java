package statediagram.model;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import statediagram.parser.ModelReader;

/*
 * This class handles all operation to create a layout for the real state machine from the
 * parsed (tmp.) state machine
 */
public class ModelLayout {

    /**
     * Only runs when the config allows it. Each choice with several incoming transitions is split
     * into one choice per incoming transition. Example: choice "c" entered by t1 and t2, with
     * outgoing o1 and o2, becomes "c_0" and "c_1". Each new choice gets its own copies of o1 and
     * o2, and the originals o1 and o2 are removed.
     */
    public void expandMultipleSources(StateMachine sh2) {
        if(!CodegenConfig.getInstance().isAllowMultipleIncomingTransitionsForChoice()) return;

        // Changes are collected here and applied after the loop, because changing the
        // ordered-transition list during the for-each would throw ConcurrentModificationException.
        List<OrderedTransitions> transToRemove = new ArrayList<OrderedTransitions>();
        List<OrderedTransitions> transToAdd = new ArrayList<OrderedTransitions>();
        List<Transition2> targetsToRemove = new ArrayList<>();
        
        for (OrderedTransitions transitions : sh2.getHierarchy().getChoices()) {
            if(transitions.getTransitionIds().size() > 1) {
                // copy targets to new choice state
                for (int i = 0; i < transitions.getTransitionIds().size(); i++) {
                    String transId = transitions.getTransitionIds().get(i);
                    Transition2 trans = sh2.getEventTable().findTransitionById(transId);
                    // add new ordered transition that references to only one id
                    OrderedTransitions ordered = new OrderedTransitions();
                    String newTransId = UUID.randomUUID().toString();
                    ordered.setName(transitions.getName()+"_"+i);
                    ordered.setId(newTransId);
                    // Starts with the original outgoing ids. These are replaced by the ids of the
                    // copies once the copies are made.
                    ordered.setPendingIds(transitions.getOutgoingIds());
                    ordered.setTransitionId(transId);
                    transToAdd.add(ordered);

                    // relink the incoming transition and copy the outgoing transitions to the new choice state
                    trans.setTargetId(newTransId);
                    List<String> newOutgoing = new ArrayList<>();
                    for (String targetId: ordered.getOutgoingIds()) {
                        Transition2 outTrans = sh2.getEventTable().findTransitionById(targetId);
                        Transition2 newOutTrans = new Transition2(outTrans, outTrans.getFirstParameter());
                        newOutTrans.setSourceId(newTransId);
                        // Every copy has a new random UUID id, so the unchecked append cannot
                        // create a duplicate id.
                        sh2.getEventTable().appendTransition(newOutTrans);
                        newOutgoing.add(newOutTrans.getId());
                        // Each original is listed once, however many new choices copied it.
                        if(!targetsToRemove.contains(outTrans)) targetsToRemove.add(outTrans);
                    }
                    ordered.setPendingIds(newOutgoing);
                }
                transToRemove.add(transitions);
            }            
        }
        sh2.getHierarchy().getChoices().removeAll(transToRemove);
        sh2.getHierarchy().getChoices().addAll(transToAdd);
        sh2.getEventTable().removeAllTransitions(targetsToRemove);
    }

    // - find all transitions that enter a junction and replace target
    // - remove the transition that leaves the junction
    public void resolveJunctions(StateMachine sh2) throws CodeGenException {
        // Without junctions there is nothing to validate or resolve.
        if (sh2.getHierarchy().getJunctions().isEmpty())
            return;
        sh2.getHierarchy().getJunctions().validate(sh2);
        // replace targets of all transitions entering a junction
        // because we already checked the correctness of the junction, we can process only the first transition leaving the junction
            for (Transitions x: sh2.getHierarchy().getJunctions()) {

                // find target of transitions and exiting the junction
                List<String> leaving = x.getOutgoingIds();
                // Validation has guaranteed exactly one outgoing transition, so index 0 is the
                // only one.
                String outgoingId = leaving.get(0);
                Transition2 outgoing = sh2.getEventTable().findTransitionById(outgoingId);
                State target = sh2.findState(outgoing.getTargetId());
                if (target == null) {
                    throw new CodeGenException(
                            "Transition leaving a junction does not end in a state - check your statediagram.model!\n");
                }
                
                // Removing the transition from the machine does not affect the local reference,
                // which still supplies the target and action below.
                sh2.removeTransition(outgoingId);
                // a choice at the end of the leg no longer counts the leg as incoming
                if(target instanceof OrderedTransitions) {
                   ((OrderedTransitions)target).removeIncoming(outgoingId);
                }

                for (String id : x.getIncomingIds()) {
                    Transition2 incomingTransition = sh2.getEventTable().findTransitionById(id);
                    incomingTransition.setTargetId(outgoing.getTargetId());
                    // The junction leg's action runs after the incoming transition's own action,
                    // joined by a line separator.
                    incomingTransition.appendAction(outgoing.getAction());
                    // if target of transition is an ordered transition we also have to add the incoming transition to the list
                    if(target instanceof OrderedTransitions) {
                       ((OrderedTransitions)target).addIncoming(id);
                    }
                }
            }
    }

	/**
	 * Moves an "else" branch to the end of each choice's pending list so that it is tried last.
	 */
	public void handleElseTransitions(StateMachine sh2) throws CodeGenException {
		for (OrderedTransitions orderedTransitions : sh2.getHierarchy().getChoices()) {

			List<String> transitionIds = orderedTransitions.getOutgoingIds();
			for (String string : transitionIds) {
				Transition2 transition2 = sh2.getEventTable().findTransitionById(string);
				if(transition2 == null) 
					throw new CodeGenException("Internal Error: Can't find transtion from ID. Please submit a bug report!");
					
				String guard = transition2.getGuard();
				// The match is case-insensitive, so "ELSE" matches too. Only the first else in
				// each list is moved.
				if(guard != null && guard.compareToIgnoreCase("else") == 0)
				{
					//  if "else" transition is found it will be moved to the end of list
					transitionIds.add(string);
					// add appended a second copy, and remove(Object) drops the first occurrence,
					// which is the original position. Example: [a, else, b] becomes [a, else, b,
					// else] and then [a, b, else].
					transitionIds.remove(string);
					// Required: the list changed during the for-each, so continuing would throw
					// ConcurrentModificationException.
					break;
				}
			}
		}
	}	
	
	/*
	 * Validate the entry and exit points of a sub state machine and merge them
	 * into the event table of the main state machine
	 */
	public void mergeSubRegion(StateMachine mainStateMachine, StateMachine subSh) throws CodeGenException {

		// Both validations run before any copying, so an invalid point throws before the event
		// table is changed.
		subSh.getHierarchy().getEntryPoints().validate(mainStateMachine,subSh);	
		subSh.getHierarchy().getExitPoints().validateExitPoints(mainStateMachine,subSh);	
		
		for (EntryPoint entryPoint : subSh.getHierarchy().getEntryPoints()) {
			copyPseudoState(mainStateMachine, subSh, entryPoint);
		}
		for (ExitPoint exitPoint : subSh.getHierarchy().getExitPoints()) {
			copyPseudoState(mainStateMachine, subSh, exitPoint);
		}
	}

	/*
	 * We merge the pseudo state into the main event list but change the incoming
	 * target states of the pseudo state with the target of the outgoing
	 * transition Finally, we remove the outgoing transition for this pseudo
	 * state from the event table
	 */
	private void copyPseudoState(StateMachine mainStateMachine, StateMachine subSh, Junction pseudoState) {
		List<String> outgoing = pseudoState.getOutgoingIds();
		// The single outgoing transition supplies the final target; validate ensures entry points
		// have exactly one.
		String transitionIdFromStartForkPseudostate = outgoing.get(0);
		Transition2 transToTargetState = mainStateMachine.getEventTable().findTransitionById(transitionIdFromStartForkPseudostate);

		List<String> incoming = pseudoState.getIncomingIds();

		for (String transID : incoming) {
			// change targetId from initial pseudo state to target inside
			// sub-region
			Transition2 transId = mainStateMachine.getEventTable().findTransitionById(transID);
			// Ids are looked up in the main table, and an unknown id gives null here. The outgoing
			// transition is removed only after its target has been copied.
			transId.setTargetId(transToTargetState.getTargetId());
			// the action of the transition leaving the point runs after the incoming one's
			transId.appendAction(transToTargetState.getAction());
		}

		// remove transition from sparse state diagram
		mainStateMachine.removeTransition(transToTargetState.getId());
	}

	/*
	 * Copy the event table of the current state machine into all nested
	 * sub state machines, recursively.
	 */
	public void copyEventTable(List<Transition2> eventTable, StateMachine currentSm, StateMachine topLevel) {
		for (State state : topLevel.getHierarchy().getAllStates()) {
			if (state.hasRegions()) {
				for (Transition sm : state.getRegions()) {
					// Each nested machine gets its own new list holding the same Transition2
					// objects. Later field changes are therefore shared, but adding or removing
					// transitions is not. currentSm stays fixed through the recursion, so every
					// level receives its table.
					sm.getEventTable().setTransitions(new ArrayList<Transition2>(currentSm.getEventTable().getTransitions()));
					copyEventTable(eventTable, currentSm, sm);
				}
			}
		}
	}

	public void copyChildStates(StateMachine mainStateMachine, StateMachine topLevel) {
		for (State state : topLevel.getHierarchy().getAllStates()) {
			if (state.hasRegions()) {
				for (Transition sm : state.getRegions()) {
					// Every nested composite is registered in the main machine, and again in its
					// immediate parent when that parent is not the main machine.
					mainStateMachine.addRegion(sm);
					// a region's junctions are resolved with the main machine's, in the table that
					// holds every transition, before it is copied into the regions
					mainStateMachine.getHierarchy().getJunctions().addAll(sm.getHierarchy().getJunctions());
					sm.getHierarchy().getJunctions().clear();
					sm.setParentMachine(mainStateMachine);
					// for composite states we have a subdiagram which we need
					// to copy to the parent state machines

					if (!mainStateMachine.equals(topLevel)) {
						if (CodegenConfig.getInstance().isVerbose())
							System.out.println("----> copy " + sm + " into parent region " + topLevel);
						topLevel.addRegion(sm);
					}
					// recursive call
					copyChildStates(mainStateMachine, sm);
				}
			}
		}
	}
	
	public void processRegion(StateMachine sh2, ModelReader reader) throws CodeGenException {
		// Order matters. Child states are copied first so getSubStates sees every nested machine.
		// Junctions are resolved before copyEventTable, so the nested copies carry the
		// resolved targets.
		copyChildStates(sh2, sh2);
		mergeSubRegion(sh2, sh2);
		handleElseTransitions(sh2);
		resolveJunctions(sh2);
		
		copyEventTable(reader.getTransitions(), sh2, sh2);
		RobustnessChecker checker = new RobustnessChecker(sh2);
		int checkerResult;
		checkerResult = checker.runChecks(RobustnessChecker.CheckScope.ONLY_TRANSITIONS);
		// The program ends with the checker's non-zero result.
		if(checkerResult != 0) stop(checker, checkerResult);

		for (Transition sm : sh2.getRegions()) {
            sm.setParentMachine(sh2);
            mergeSubRegion(sm, sm);
            handleElseTransitions(sm);
            resolveJunctions(sm);
            
            if (CodegenConfig.getInstance().isVerbose()) {
                sm.setName(sm.getName());
                sm.getEventTable().setTransitions(new ArrayList<Transition2>(sm.getEventTable().getTransitions()));
            }
            RobustnessChecker checker2 = new RobustnessChecker(sm);
            int checkerResult2 = checker2.runChecks(RobustnessChecker.CheckScope.ONLY_TRANSITIONS);
            if(checkerResult2 != 0) stop(checker2, checkerResult2);
        }
		
      //expand multiple sources to allow multiple transitions inside a choice state
        expandMultipleSources(sh2);
        for (Transition sm : sh2.getRegions()) {
            expandMultipleSources(sm);
        }

        checkerResult = checker.runChecks(RobustnessChecker.CheckScope.OTHER_THAN_TRANSITIONS);
        // The results are OR-ed, so any failure is non-zero. The exit code then mixes bits of both
        // results, e.g. 1 | 2 = 3.
        checkerResult |= checker.runChecks(RobustnessChecker.CheckScope.CONNECTIVITY);
        if(checkerResult != 0) {
			System.out.println("Exiting because of error.");
			stop(checker, checkerResult);
		}
        for (Transition sm : sh2.getRegions()) {
            RobustnessChecker checker2 = new RobustnessChecker(sm);
            int checkerResult2;
            checkerResult2 = checker2.runChecks(RobustnessChecker.CheckScope.OTHER_THAN_TRANSITIONS);
            if(checkerResult2 != 0) stop(checker2, checkerResult2);
        }
    }	

	/**
	 * Ends the program with the checks' result; the editor gets their errors thrown instead, so
	 * that its window stays open and shows them.
	 */
	private void stop(RobustnessChecker checker, int result) throws CodeGenException {
		if (CodegenConfig.getInstance().getBackend() == CodegenConfig.GuiMode.GUI_EDITOR) {
			throw new CodeGenException(checker.getErrors(), result);
		}
		System.exit(result);
	}

}
