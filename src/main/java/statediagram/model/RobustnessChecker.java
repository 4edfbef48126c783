/*
 * Checks a state machine model before code generation and builds a text report of what it finds.
 * generateReport runs groups of checks chosen by CheckScope: hints and warnings are appended to
 * the report, while fatal findings throw CodeGenException. generateReport rethrows such an
 * exception with the report so far in front of the message and the same error code. runChecks
 * clears the report, runs the checks, prints the outcome, adds failed runs to errors and returns a
 * numeric result. BorderChecker walks the hierarchy through a Traverser.
 */
package statediagram.model;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.analysis.depth.ReachabilityAnalyzer;
import statediagram.model.index.TransitionIndex;
import statediagram.traversal.MachineStateVisitor;
import statediagram.traversal.Traverser;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The class RobustnessChecker provides methods which check the given model based
 * on different rules.
 */
public class RobustnessChecker {

	/**
	 * ALL runs the transition group and the other-than-transition group in generateReport, but not
	 * the CONNECTIVITY group, which runs only when it is asked for alone.
	 */
	public enum CheckScope {
		ONLY_TRANSITIONS, OTHER_THAN_TRANSITIONS, CONNECTIVITY, ALL
	};

	private StateMachine model;
	/**
	 * Grows with every appendReport call and only runChecks clears it, so calling generateReport
	 * directly more than once on the same checker keeps the earlier output.
	 */
	private String report = "";
	/** the reports of the runs that failed */
	private String errors = "";
	/**
	 * Once disableInnerCheck has set this flag nothing resets it, so the inner-transition check
	 * stays off for every later run of this checker.
	 */
	private boolean skipInnerCheck = false;

	/**
	 * The checker works on the given model itself: generateReport removes transitions that have
	 * neither a source nor a target state.
	 */
	public RobustnessChecker(StateMachine model) {
		this.model = model;
	}

	private void appendReport(String text) {
		this.report += text + "\n";
	}

	public String getErrors() {
		return errors;
	}

	public void disableInnerCheck() {
		this.skipInnerCheck = true;
	}

	private void clearReport() {
		report = "";
	}

	/**
	 * Returns 0 when every selected check passed, the CodeGenException's error code for a fatal
	 * finding, or 1 for any other exception. On success the printed text is the full report; on
	 * failure it is the exception message, which already carries the report, and that text is also
	 * added to errors.
	 */
	public int runChecks(CheckScope scope) {

        // For the CX, CPPX and JAVA target languages, inner transitions leaving composite states
        // are not rejected, so checkInnerTransitions is turned off before the checks run.
        if( CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.CX ||
		    CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.CPPX ||
            CodegenConfig.getInstance().getTargetLanguage() == CodegenConfig.TargetLanguage.JAVA) {
			 this.disableInnerCheck();
			 }

		// clear old errors if present
		int result = 0;
		String reason = "";
		clearReport();

		try {
			reason = this.generateReport(scope);
		}

		catch (CodeGenException ce) {
			// ok, the pre-defined error code is OK
			result = ce.getErrorCode();
			reason = ce.getMessage();
		}
		catch (Exception e) {
			// in other cases this is a warning/info
			result = 1;
			reason += e.getMessage();
		}

		System.out.print(reason);
		if (result != 0) {
			errors += reason;
		}
		return result;

	}

	/**
	 * Counts the states flagged as initial in the given list only, without looking into their
	 * children.
	 */
	private int countDefaultStates(List<State> stateList) {

		int res = 0;
		for (State s : stateList) {		
			if (s.isInitialState())
				res++;
		}
		

		return res;

	}

	/**
	 * Looks for ambiguous triggers. For each non-initial, non-final state, its outgoing
	 * transitions are grouped by event in a TransitionIndex, and the unguarded transitions of each
	 * group are counted per ancestor depth of their source state. Below the root level the index
	 * is built from the entries of the enclosing state's index, and the recursion into composite
	 * children passes the current state's index down.
	 */
	private void checkTriggerConflicts(List<State> stateList, List<Transition2> transitionList, boolean rootLevel, TransitionIndex parentIndex)
			throws CodeGenException {

		//  this check is done for the outgoing transitions of the given state only

		for (State s : stateList) {
			if (s.isInitialState() || s.isFinal())
				continue;

			// collect the transitions owned by this state
			TransitionIndex index=null;
			if (rootLevel ) {
				index = new TransitionIndex();
			} else {
				// domains are nested
				index = new TransitionIndex( parentIndex.getEntries() );
			}
			for (Transition2 t : transitionList) {
				if (t.getSourceId().equals(s.getId())) {
					index.addTransition(t);
				}
			}

			// check each transition group of a given event name
			for (String eventName : index.getEventNames()) {
				ArrayList<Transition2> group = index.getTransitionsFor(eventName);

				// number of unguarded transitions per nesting level of their source state
				int[] ancestors = new int[13];

				// for all the transitions created from this event
				for (Transition2 t : group) {
					// The ancestor count of each source state indexes the 13-slot array, so a
					// source state must sit fewer than 13 parent hops below the top.
					if (t.getGuard() == null || t.getGuard().isEmpty()) {
						// classify the starting state of the transition
						ancestors[countAncestors(model.findState(t.getSourceId()))]++;
					}
				}

				// two unguarded transitions on the same level are ambiguous
				int origins = 0;
				// Worked case: a group of three transitions where two unguarded ones come from
				// sources at depths 1 and 2 and one is guarded gives ancestors[1]=1,
				// ancestors[2]=1 and origins=2. No slot reaches 2, so E1029 is not thrown; 2 < 3
				// adds E1028 to the report, and origins >= 2 leads to M1027. Two unguarded
				// transitions from the same depth throw E1029 at once.
				for (int counter = 0; counter < ancestors.length; counter++) {
					if( ancestors[counter] >= 2 ) {
						throw new CodeGenException( "E1029: Several transitions triggered from event '" 
							+ eventName + "' leave state " + s.getName() + " but have no guard defined -> check your design!",1029);
					}
					if( ancestors[counter] != 0 ) {
						origins ++;
					}				
				}
				// Past the E1029 test each depth holds at most one unguarded transition, so
				// origins equals the number of unguarded transitions, and origins < group.size()
				// means the group mixes guarded and unguarded ones.
				if( origins >= 1  && origins < group.size() ) {
					appendReport( "E1028: Transitions triggered from event '" + 
					eventName + "' leave state " + s.getName() + " but some have no guard defined -> check your design!" );
				}

				// same event for ancestor?
				if (origins >= 2) {
					// this might be wrong
					String msg = "M1027: Transitions of a child/parent (" + s.getName() + ") are triggered by the same event '" + eventName
                                    + "'. This might not a problem because transitions have higher priority if its source state is a substate of the source of the other transition. " +
                                    "Make sure that this is what you want and the definition is unambiguous!";
					// The configuration decides whether unguarded transitions for one event on
					// several hierarchy levels are fatal or only a report entry.
					if( !CodegenConfig.getInstance().isAllowSameEventOnMultipleHierarchies() ) {
						throw new CodeGenException( msg );
					} else {
						appendReport( msg );
						continue;
					}

				}
			}
				// continue with next state on this level
				if (s.isComposite()) {
					// this is done for the child states
					checkTriggerConflicts(s.getChildren(), transitionList, false, index);
				}
		}

	}

	/**
	 * Uses ReachabilityAnalyzer and reports, as a warning only, the source state of each
	 * transition it returns as unreachable.
	 */
	private void checkUnreachableStates()	throws CodeGenException {

		ReachabilityAnalyzer ra = new ReachabilityAnalyzer( this.model,true);
		List<Transition2> unreachable = ra.getUnreachableTransitions();
		for( Transition2 t : unreachable ) {
			State targetState = model.findState(t.getSourceId(),false);
			appendReport( "M1024: State " + targetState.getName() + " is not reachable -> check your design.");
		}
    }

	/**
	 * An empty event prefix in the configuration turns this check off. Transitions without an
	 * event are skipped, and a mismatch is only reported.
	 */
	private void checkEventNames(List<Transition2> transitionList) throws CodeGenException {
		CodegenConfig cfg = CodegenConfig.getInstance();

		for (Transition2 t : transitionList) {

			String prefix = cfg.getPrefixEvents();
			if( prefix.length() != 0 ) {
					if( t.getEvent() == null ) {
						continue;
					} else if (!t.getEvent().startsWith(prefix)) {
						appendReport("M1035: Event " + t.getEvent() + " violates naming conventions as defined in codegen.cfg");
					}
			}
		}
	}

	/**
	 * Checks non-final, non-initial states against the configured prefix for composite or for
	 * simple states. An empty prefix disables that half of the check, and mismatches are only
	 * reported.
	 */
	private void checkStateNamingConventions(List<State> stateList) throws CodeGenException {
		CodegenConfig cfg = CodegenConfig.getInstance();

		for (State s : stateList) {
			if (s.isFinal()) {
				continue;
			}
			if (s.isInitialState()) {
				continue;
			}

			if (s.isComposite()) {

				String prefix = cfg.getPrefixCompositeStates();
				if( prefix.length() != 0 ) {
					if (!s.getName().startsWith(prefix)) {
						appendReport("M1034: Composite state " + s.getName() + " violates naming conventions as defined in codegen.cfg");
					}
				}
			} else {

				String prefix = cfg.getPrefixSimpleStates();
				if( prefix.length() != 0 ) {
					if (!s.getName().startsWith(prefix)) {
						appendReport("M1033: Simple state " + s.getName() + " violates naming conventions as defined in codegen.cfg");
					}
				}
			}
		}
	}

	/**
	 * Initial states are skipped; any other name seen twice in the list throws E2005 at its second
	 * occurrence. generateReport passes the list from getAllStates, so the names must be unique
	 * across that whole list.
	 */
	private void checkUniqueStateNames(List<State> stateList) throws CodeGenException {
		List<String> names = new ArrayList<String>();
		for (State s : stateList) {
			if (s.isInitialState())
				continue;
			String currentName = s.getName();
			if (names.contains(currentName))
				throw new CodeGenException("E2005: State name " + currentName + " is not unique. Check your statediagram.model!");
			names.add(currentName);
		}
	}

	/**
	 * A state is reachable here if any transition ends in it or in a state of its regions,
	 * whatever its source, so a state reached only from itself passes.
	 */
	private void checkStatesReachable(List<State> stateList, List<Transition2> transitionList) throws CodeGenException {
		for (State s : stateList) {
			if (s.isInitialState())
				continue;
			boolean stateIsReachable = false;
			// Every transition is tested against s itself and, through model.findState, against
			// the states of each of s's regions. One hit is enough, and a miss is only reported,
			// never thrown.
			for (Transition2 t : transitionList) {
				if (t.getTargetId().equals(s.getId())) {
					stateIsReachable = true;				
				}
				// a transition into a state of one of its regions enters s too
				for (Transition region : s.getRegions()) {
					stateIsReachable |= region.getStates(true).contains(model.findState(t.getTargetId()));
				}
			}
			if (! stateIsReachable) {
				appendReport("M1032: State " + s.getName() + " is not reachable -> check your design.");
			} 

			// search for unreachable states in subregions
			if (s.isComposite()) {
				// Children are checked even when their parent itself was found unreachable.
				checkStatesReachable(s.getChildren(), transitionList);
			}
		}
	}

	/**
	 * Throws E1022 at the first transition whose source id equals the id of a final state, at any
	 * depth below the given states.
	 */
	private void checkFinalStateOutgoing(List<State> stateList, List<Transition2> transitionList) throws CodeGenException {

		for (State s : stateList) {
			if (s.isFinal()) {
				for (Transition2 t : transitionList) {
					if (t.getSourceId().compareTo(s.getId()) == 0) {
						throw new CodeGenException("E1022: A final state cannot have any outgoing transitions", 1022);
					}
				}
			}

			// search for final states in subregions
			if (s.isComposite()) {
				checkFinalStateOutgoing(s.getChildren(), transitionList);
			}
		}
	}

	/**
	 * Each initial vertex needs exactly one outgoing and no incoming transition. Zero or several
	 * outgoing transitions, or any incoming one, throw E1003.
	 */
	private void checkInitialStateTransitions(List<State> stateList, List<Transition2> transitionList) throws CodeGenException {
		for (State s : stateList) {
			if (s.isInitialState()) {
				int outCount = 0;
				for (Transition2 t : transitionList) {
					if (t.getSourceId().compareTo(s.getId()) == 0) 
						outCount++;					
					if (t.getTargetId().compareTo(s.getId()) == 0)
						throw new CodeGenException("E1003: An initial vertex can have at most one outgoing transition and no incoming transitions", 1003);
				}
				if (outCount != 1) {
					throw new CodeGenException("E1003: An initial vertex can have at most one outgoing transition and no incoming transitions", 1003);
				}
			}

			// search for default states in subregions
			if (s.isComposite()) {
				 checkInitialStateTransitions (s.getChildren(), transitionList);				
			}
		}
	}

	/**
	 * Run different sanity checks for transitions, states, triggers, entry and exit
	 * points for validity
	 * 
	 * @param scope
	 * @return A String with error and warning messages
	 * @throws Exception
	 */
	public String generateReport(CheckScope scope) throws Exception {
		// Order matters in the transition group. Transitions with no endpoints are removed first,
		// and checkTransitionEndpoints runs before the checks that look up the source and target
		// states of every transition.
		try {
			if (scope == CheckScope.ONLY_TRANSITIONS || scope == CheckScope.ALL) {

				String nestString = "";
				if (model instanceof Transition) {
					appendReport("Starting robustness tests of sub-machine in region " + ((Transition) model).getName() + " ...");
				} else {
					appendReport( "Starting robustness tests of state machine ...");
				}

				appendReport("State names: .............. ");
				this.checkUniqueStateNames(model.getHierarchy().getAllStates());
				this.checkStateNameValidity();

				appendReport("Machine hierarchy: ........ ");
				appendReport("Machine height = " + this.checkNestingDepth());

				appendReport("Transitions: .............. ");

                // remove all deleted transitions...
                List<String> deletedList = new ArrayList<String>();

                // Ids are collected first and removed after the loop, so the list being iterated
                // is not changed while the loop runs.
                for (Transition2 t : this.model.getEventTable().getTransitions()) {

                    // check if transition is deleted
                    State source = this.model.findState(t.getSourceId());
                    State target = this.model.findState(t.getTargetId());
                    // Only a transition with neither endpoint found counts as deleted; one with a
                    // single missing end stays and is rejected by checkTransitionEndpoints.
                    if( source == null && target == null ) {
                        if( CodegenConfig.getInstance().isVerbose() ) {
                            System.out.println("Deleted a transtion from statediagram.model as it has no source and no target state associated.");
                        }
                        deletedList.add(t.getId());
                    }
                }

                for( String id : deletedList ) {
                    this.model.removeTransition(id);
                }
                this.checkTransitionEndpoints();
                this.checkTransitions();
                this.checkChoiceToChoice();
                this.checkInnerTransitions();
                this.checkTriggerConflicts(model.getHierarchy().getTopStates(),this.model.getEventTable().getTransitions(),true, null );

                // a transition is not allowed to leave just one substate and then enter another one
				// on a lower level
				this.checkBorderCrossings();

			}

			if (scope == CheckScope.ALL || scope == CheckScope.OTHER_THAN_TRANSITIONS) {
				appendReport("Default states: ........... ");
				this.checkDefaultState(this.model.getHierarchy().getRootState());

				this.checkInitialStateTransitions(this.model.getHierarchy().getTopStates(), this.model.getEventTable().getTransitions());

				appendReport("Final states: ............. ");
				this.checkFinalStateOutgoing(this.model.getHierarchy().getTopStates(),this.model.getEventTable().getTransitions());

                appendReport("Choices: .................. ");
                this.checkChoices();

				appendReport("No. of children in composites: ... ");
				this.checkCompositeSubstates();

				appendReport("Connectivity of states: ...");
				this.checkStatesReachable(model.getHierarchy().getTopStates(), this.model.getEventTable().getTransitions());

				// The dead-end check only adds report entries and never throws.
				this.checkDeadEnds(this.model.getHierarchy().getTopStates(), this.model.getEventTable().getTransitions() );


				// history states are only checked if transitions may end in them
				if (CodegenConfig.getInstance().isTransitionsCanEndInHistoryStates()) {
			 		appendReport("History states: .................. ");
			 		this.checkHistoryStates();
				}

			}

			// report states that cannot be reached from the default state
			if (scope == CheckScope.CONNECTIVITY) {
				// A connected default state needs nothing more; otherwise the unreachable states
				// are listed as warnings.
				if( this.model.isDefaultStateConnected(this.model.getHierarchy().getRootState()) ) {
					// ok, model is connected
				} else {
					// report warning about unreachable states
					this.checkUnreachableStates();

				}
			}
		}

		catch (CodeGenException e) {
			// Wraps the report so far in front of the error, keeping the error code.
			String msg = this.report + e.getMessage() + "\n";
			// Rethrown with the report collected so far in front of the message and the same error
			// code, so runChecks prints both together.
			throw new CodeGenException(msg, e.getErrorCode());
		}
		return this.report;
	}

	/**
	 * Each history state must be the target of at least one transition (E1058) and the source of
	 * none (E1059). Both flags are gathered over the whole transition list before either is
	 * tested.
	 */
	private void checkHistoryStates() throws CodeGenException {
		// history states must have at least one incoming, no outgoing transition
		Iterator<ChoiceState> it = model.getHistoryStates().iterator();
		while (it.hasNext()) {
			ChoiceState hs = it.next();
			List<Transition2> transitions = model.getEventTable().getTransitions();

			boolean found1 = false;
			boolean found2 = false;
			Iterator<Transition2> it2 = transitions.iterator();
			while (it2.hasNext()) {
				Transition2 t = it2.next();
				// one incoming transition does it
				if (t.getTargetId().equals(hs.getId()))
					found1 = true;
				// one outgoing transition fails
				if (t.getSourceId().equals(hs.getId()))
					found2 = true;
			}
			if (!found1)
				throw new CodeGenException("E1058: A history state must have at least one incoming transition if extended history state handling is enabled.", 1058);
			if (found2)
				throw new CodeGenException("E1059: A history state must not have any outgoing transition.", 1059);
		}

	}

    /**
     * Scans only the states in the given list, without recursing into children, and reports each
     * simple state that no transition leaves. Any exception is swallowed after a console message,
     * so this check never stops the run.
     */
    private void checkDeadEnds( List<State> stateList, List<Transition2> transitionList) {
				try {
					for (State s : stateList) {
						if (s.isInitialState())
							continue;
						if (s.isFinal())
							continue;
						if (s.isComposite())
							continue;

						int outCount = 0;

						for (Transition2 t : transitionList) {
							if (t.getSourceId().equals(s.getId()))
								outCount++;
						}
						if (outCount == 0)
							appendReport("M1054: State " + s.getName() + " has no outgoing transitions which indicates a dead end -> check your design.");

					}
			} catch (Exception e) {
					System.out.println( "Exception while sanity check for state dead ends." );
			}
    }


    /**
     * Looks at top-level states only; a state with exactly two children gets the M1004 hint.
     */
    private void checkCompositeSubstates() {
        for( State s : model.getHierarchy().getTopStates() ) {
            if( ! s.getChildren().isEmpty() ) {
                if( s.getChildren().size() == 2 ) {
                    appendReport( "M1004: Hint: State " + s.getName() + " has only one substate. This does not make much sense. Reconsider your design!" );
                }
            }
        }
    }

	/**
	 * The first pass checks the wiring of each choice and throws on the first fatal case. The
	 * second pass checks choice names against the configured prefix and only reports.
	 */
	private void checkChoices() throws CodeGenException, Exception {
			Iterator<OrderedTransitions> it = model.getHierarchy().getChoices().iterator();
			while (it.hasNext()) {
				OrderedTransitions choice = it.next();
				List<String> incoming = choice.getTransitionIds();
				List<String> outgoing = choice.getOutgoingIds();
				String cName = "";
				if (choice.getName() != null)
					cName = choice.getName();

				if (! CodegenConfig.getInstance().isAllowMultipleIncomingTransitionsForChoice()) {

					if (incoming.size() != 1) {
						throw new CodeGenException("E1005: Not exactly one (0 or >1) incoming transition for a choice " + cName + " state were found. Only one incoming transition is supported!", 1005);
					}
				}
				// get the first incoming transition and check its guard
				String transId = null;
				Transition2 trans = null;
				// With no incoming ids, get(0) throws, which becomes E1040; an id that does not
				// resolve to a transition also gives E1040. Only the guard of the first incoming
				// transition is inspected.
				try {
					 transId = incoming.get(0);
				} catch( Exception e ) {
					 throw new CodeGenException("E1040: A choice " + cName + " must have at least one incoming transition. Error!", 1040);
				}
				 trans = model.getEventTable().findTransitionById(transId);
				if (trans == null) {
					throw new CodeGenException("E1040: A choice " + cName + " must have at least one incoming transition. Error!", 1040);
				}
				String guard = trans.getGuard();
				if (guard != null && guard.length() != 0) {
					appendReport("M1036: Guards of transitions entering a choice are ignored.\n Place guards on the outgoing transitions. Check your design!");
				}

				// A single outgoing transition is only reported; no outgoing transition at all is
				// fatal.
				if (outgoing.size() == 1) {
					appendReport("M1006: There is a choice " + cName + " with just one outgoing transition. Check your design!");
				} else if (outgoing.size() == 0) {
					throw new CodeGenException("E1007: There is a choice " + cName + " with no outgoing transition. This is not allowed.", 1007);
				}

				// look for the number of else transitions..must be exactly one
				int elseCount = 0;
				Iterator<String> it2 = outgoing.iterator();
				while (it2.hasNext()) {
					String id = it2.next();			
					Transition2 outgoingTransition = model.getEventTable().findTransitionById(id); 
					
					// Every outgoing transition needs a non-empty guard, and exactly one of them
					// must be 'else' in any letter case. With guards 'x>0', 'x<0' and 'ELSE',
					// elseCount ends at 1 and the choice passes; a second 'else' fails with E1009.
					if (outgoingTransition.getGuard() != null) {
						if (outgoingTransition.getGuard().length() == 0) {
							throw new CodeGenException("E1008: There is a transition leaving a choice without a guard. This is not allowed.", 1008);
						}
						if (outgoingTransition.getGuard().equalsIgnoreCase("else")) {
							elseCount++;
						}
					} else {
						throw new CodeGenException("E1008: There is a transition leaving a choice without a guard. This is not allowed.", 1008);
					}
				}
				if (elseCount != 1) {
					throw new CodeGenException("E1009: A choice must have exactly one outgoing transition with an 'else' guard. Check your design!", 1009);
				}
			}

		// check name convention
		CodegenConfig cfg = CodegenConfig.getInstance();
		it = model.getHierarchy().getChoices().iterator();
		while( it.hasNext() ) {

			OrderedTransitions choice = it.next();
			String prefix = cfg.getPrefixChoice();

			// With a prefix configured, a choice without a name always breaks the convention.
			if (choice.getName() == null) {
				if( prefix.length() != 0 ) {
					appendReport("M1030: Choice state violates naming conventions as defined in codegen.cfg -> no name defined");
				}
			} else {
				if( prefix.length() != 0 ) {
					if (!choice.getName().startsWith(prefix)) {
						appendReport("M1031: Choice state " + choice.getName() + " violates naming conventions as defined in codegen.cfg");
					}
				}
			}
		}

	}

	/**
	 * The source is looked up with findState(id, false) and the target with findState(id, true). A
	 * null from either lookup throws E2008, whose message includes the event and the guard when
	 * they are present.
	 */
	private void checkTransitionEndpoints() throws CodeGenException {
		Iterator<Transition2> it = model.getEventTable().getTransitions().iterator();
		while (it.hasNext()) {
			Transition2 trans = it.next();
			State source = model.findState(trans.getSourceId(), false );
			State target = model.findState(trans.getTargetId(), true );

			String transitionInfo = "";
			if (trans.hasEvent())	transitionInfo += trans.getEvent();
			if (trans.hasGuard())	transitionInfo += "["+trans.getGuard()+"]";
			if (source == null)	throw new CodeGenException("E2008: A transition with id=" + trans.getId() + "(" + transitionInfo + ") starts in an unknown state. Possible cause: Maybe you started a transition in a history state?");
			if (target == null)	throw new CodeGenException("E2008: A transition with id=" + trans.getId() + "(" + transitionInfo + ") ends in an unknown state. Possible cause: Maybe a transition ends in a history state?");
		}
	}

	/** Check for robustness of all transition definitions. */
	public void checkTransitions() throws CodeGenException, Exception {
		List<Transition2> localList = this.model.getEventTable().getTransitions();
		Iterator<Transition2> it = localList.iterator();
		while (it.hasNext()) {
			Transition2 trans = it.next();
			// A transition with an event needs both ids set and an event with no space after
			// trimming, so ' ev ' passes but 'ev 1' throws E1014. Both ends must also resolve to
			// states.
			if ((trans.getEvent() != null) && (trans.getEvent().compareTo("") != 0)) {
				if (trans.getSourceId() == null || trans.getTargetId() == null) {
					throw new CodeGenException("E1019: Transition " + trans.getEvent() + " is not connected to two states.", 1019);
				}
				if (trans.getEvent().trim().contains(" ")) {
					throw new CodeGenException("E1014: " + trans.getEvent() + ": name contains one or more spaces", 1014);
				}
				
				// trans has a source and a target
				State source = model.findState( trans.getSourceId(), false );
				State target = model.findState( trans.getTargetId(), true );
				String sourceName ="";
				if( source == null ) {
					String targetName ="";
					if( target != null )
						targetName = target.getName();
					else
						targetName = "unknown state";
					throw new CodeGenException("E1010: Found a transition starting from unknown state triggered from event " + trans.getEvent() + " ending in target " + targetName, 1010);
				} 
				if( target == null ) {
					if( source != null ) { 
						sourceName = source.getName();
					}
					throw new CodeGenException("E1010: Found a transition ending in an unknown state. Transition triggered from event " + trans.getEvent() + ", source state is " + sourceName, 1010);
				} 	
				
			}
			// trans hasn't an event, has source and target
			else 
			{
				// find the state referenced as source by the transition
				State source = model.findState(trans.getSourceId(), false);
				if (source == null) {
					String targetId = trans.getTargetId();
					throw new CodeGenException("E1010: Found a transition starting from unknown state: " + trans.getId() + ", target is " + targetId, 1010);
				}
			    // An eventless transition leaving an initial vertex is accepted without further
			    // checks.
			    if( source.isInitialState() ) continue;

				boolean foundGuard = trans.getGuard() != null;
				State sourceChoice  = model.findChoice(trans.getSourceId());

				// Apart from that case, a guarded transition leaving a choice is the only
				// eventless transition accepted. One ending in a choice gives E1012, and every
				// other case gives E1013.
				if( sourceChoice != null ) {
					// event is optional if we come from a choice or an exit
					if (!foundGuard) {
						throw new CodeGenException("E1011: Outgoing transition from a choice requires a guard definition!", 1011);
					}

				} else if (model.findChoice(trans.getTargetId()) != null) {
						throw new CodeGenException("E1012: Transition ending in a choice misses the event definition!", 1012);
				} else {
					  throw new CodeGenException("E1013: At least one transition (leaving state " + source.getName() + ") has no event definition\n"
							 						+ "       or the code generator cannot find the event definition " + "at class level.\n         Transition id=" + trans.getId() + "\n", 1013);
				}
			}
		}

		this.checkEventNames( localList );
	}

	
	/** A transition cannot start AND end in a choice
	 */
	public void checkChoiceToChoice() throws CodeGenException {
		// A transition whose source and target both resolve to OrderedTransitions instances is
		// rejected with E1047.
		Iterator<Transition2> it = model.getEventTable().getTransitions().iterator();
		
		while (it.hasNext()) {
			Transition2 trans = it.next();
			// find a transition which has start AND end as a choice
			
			State source = model.findState( trans.getSourceId(), false );
			State target = model.findState( trans.getTargetId(), true);
			if( source instanceof OrderedTransitions && target instanceof OrderedTransitions ) {
				throw new CodeGenException( "E1047: Transition '" + trans + "' starts and ends in a choice. This is not possible.",1047);
			}
		}
	}
	
	/**
	 * Initial states are skipped; any other state needs a non-empty name with no space after
	 * trimming, otherwise E1016 or E1017 is thrown. The prefix conventions are checked only after
	 * all names have passed.
	 */
	private void checkStateNameValidity() throws CodeGenException {
		Iterator<State> it = this.model.getHierarchy().getAllStates().iterator();
		while (it.hasNext()) {
			State state = it.next();
			if( state.isInitialState()) continue;
			if ((state.getName() != null) && (state.getName().compareTo("") != 0)) {
				if ((state.getName().trim().contains(" "))) {
					throw new CodeGenException("E1017: " + state.getName() + ": name contains one or more spaces", 1017);
				}
			} else {
				throw new CodeGenException("E1016: Statename is empty - check state names", 1016);
			}
		}

		this.checkStateNamingConventions( this.model.getHierarchy().getAllStates() );
	}

	/**
	 * Unless runChecks disabled it, an inner transition whose source is a composite state throws
	 * M1018 with error code 1018; inner transitions of simple states pass.
	 */
	private void checkInnerTransitions() throws CodeGenException {
		if( !  this.skipInnerCheck ) {
			for( State s: this.model.getHierarchy().getAllStates() ) {
				for( Transition2 t : this.model.getEventTable().getTransitions() ) {
					if( t.getSourceId().compareTo( s.getId() ) == 0 ) {
						if( t.isInner() ) {
							// check for outer/inner state
							if( s.isComposite() ) {
								throw new CodeGenException( "M1018: Inner transitions are presently not possible if state has children (" + s.getName() + ")", 1018);
							}
						}
					}
				}
			}
		}
	}

	/** Check the default states symantics */
	private void checkDefaultState(State defaultState) throws CodeGenException {

		// When the initial vertex leads into an OrderedTransitions state, the target of its else
		// branch counts as the default state.
		State initState = this.model.getInitialSubstate(defaultState);
		if (initState instanceof OrderedTransitions) {
			// look for outgoing "else" transitions
			initState = this.model.getElseTarget(defaultState);
		}
		if (initState == null)
			throw new CodeGenException("E1001: A default state is missing. In case of an init state connected to a choice the 'else' path is probably missing.", 1001);

		// Counts initial states among the top-level states, not among the children of
		// defaultState, so every recursive call repeats the same root-level test.
		if (this.countDefaultStates(this.model.getHierarchy().getTopStates()) > 1) {
			throw new CodeGenException("E1000: More than one default state on root level", 1000);
		}

		// search for default states in subregions
		for (State s : defaultState.getChildren()) {
			// The recursion covers only composite children, and each of them needs its own default
			// state.
			if (s.isComposite()) {
				checkDefaultState(s);
			}
		}
	}

	/**
	 * Returns the model's nesting depth for the report and throws M1021 with code 1021 once it
	 * exceeds the configured hierarchy depth; a depth equal to the limit passes.
	 */
	private int checkNestingDepth() throws CodeGenException {
		int depth = this.model.getNestingDepth();
		// The limit comes from the configuration.
		if (depth > CodegenConfig.getInstance().getHierarchyDepth()) 
		{
			CodeGenException e = new CodeGenException("M1021: Nesting for this backend must not be > than " + CodegenConfig.getInstance().getHierarchyDepth() + ".");
			e.setErrorCode(1021);
			throw e;
		}
		return depth;
	}

	/** Count the ancestors of the given state. */
	private int countAncestors(State p) {
		// Counts parent hops until it reaches a state without a parent. A state whose parent has
		// no parent gives 1, and a state with no parent gives 0. p must not be null.
		int fanout = 0;
		State start = p;
		boolean found = true;
		do {
			if (start.getParent() != null) {
				fanout++;
				start = start.getParent();
			} else {
				found = false;
			}

		} while (found);

		return fanout;
	}

    /**
     * Walks the state hierarchy from the root with a Traverser that calls BorderChecker.visit on
     * the states it reaches.
     */
    private void checkBorderCrossings() throws CodeGenException {
        // a transition is not allowed to leave just one substate and then enter another one
        // on a lower level
        BorderChecker bc = new BorderChecker();
		Traverser tr = new Traverser(bc);
		tr.traverse(model.getHierarchy().getRootState(), model);
    }

	/**
	 * Every branch of visit returns true; the first failing state ends the walk with a
	 * CodeGenException.
	 */
	private class BorderChecker implements MachineStateVisitor {

        @Override
		public boolean visit(State state, StateMachine model) throws CodeGenException {
            boolean shouldVisitChildren = true;
			boolean isWrapper = state instanceof StateWrapper;
			// The root is recognised by the name 'root', and its default child must be a direct
			// child of it.
			if( state.getName().equals("root")) {
            	// exception of the root

				State defaultChild = model.getInitialSubstate(state);
				if( defaultChild == null ) throw new CodeGenException("E2021: Error, can't determine the default state (parent = " + state.getName() + ")");
				// must be a top level state, i.e. directly related to root as default
				if( !  defaultChild.getParent().equals( state ) ) {
						throw new CodeGenException("M2010: Error, transition to init state in state " + state.getName() + " crosses state borders!");
				}

				return true;
        	}

			// For a composite state, the state from getInitialSubstate and the one from
			// getDefaultSibling must share a parent. Otherwise the initial transition crosses a
			// state border and M2010 is thrown.
			if( state.isComposite() && ! isWrapper ) {
				//	child and sibling must be both defaults on the same level (i.e. parent)
				State defaultChild = model.getInitialSubstate(state);
				State defaultSibling = model.getDefaultSibling(state);
				if( defaultChild == null || defaultSibling == null )
					throw new CodeGenException("E2021: Error, can't determine the default state (parent = " + state.getName() + ")");
				if( ! defaultChild.getParent().equals( defaultSibling.getParent() ) ) {
					throw new CodeGenException("M2010: Error, transition to init state in state " + state.getName() + " crosses state borders!");
				}

				return true;
			}

			// Wrappers get the same parent test, with region wording in the message and the E2010
			// code.
			if( isWrapper ) {
				//	child and sibling must be both defaults on the same level (i.e. parent)
				State defaultChild = model.getInitialSubstate(state);
				State defaultSibling = model.getDefaultSibling(state);
				if( defaultChild == null || defaultSibling == null )
					throw new CodeGenException("E2021: Error, can't determine the default state (parent = " + state.getParent().getName() +" / " + state.getName() + ")");
				if( ! defaultChild.getParent().equals( defaultSibling.getParent() ) ) {
					throw new CodeGenException("E2010: Error, transition to init state in region " + state.getName() + " crosses state borders!");
				}
				return true;
			}		

            return shouldVisitChildren;
         }
    }

}
