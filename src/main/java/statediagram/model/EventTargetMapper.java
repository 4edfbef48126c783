package statediagram.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EventTargetMapper {


    /**
     * Extract the different events used to trigger the transitions in the statemachine, and collect all
     * states that react to the event, i.e.
     *    event1 -> (state1, state2, ...)
     *   event2 -> (state1, state2, ...)
     * @return Key = Event, value = set of states where this event is used in a transition
     */
    public Map<String,Set<String>> collectEventTargets(StateMachine model, boolean skipInternalTransitions ) {

        //    event1 -> (state1, state2, ...)
        //   event2 -> (state1, state2, ...)
        Map <String,Set<String>> eventNames = new HashMap<>();

        // Builds a map from each event to the names of the states owning its transitions, for
        // example "go" -> {"A", "B"}.
        for( Transition2 t: model.getEventTable().getTransitions() ) {
            // internal transitions are left out if requested
            if( t.isInner() && skipInternalTransitions ) {
                continue;
            }
            String eventName = t.getEvent();
            // Transitions with a null or blank event add no entry, so a machine without events
            // yields an empty map.
            if (eventName != null && !eventName.isBlank()) // ..and this transition uses an event?
            {
                Set<String> stateList = null;
                // check if the event already occured in another transition
                if( eventNames.containsKey(eventName)) {
                    stateList = eventNames.get(eventName);
                } else {
                    stateList = new HashSet<>();
                }
                // get the owning state of this transition

                State transitionOwner = model.findState(t.getSourceId(), false );
                String name ="";
                // An owner id that does not resolve is recorded under the name "unknown", so
                // unrelated unresolved owners merge into one entry.
                if( transitionOwner == null ) {
                    name = "unknown";
                } else {
                    name = transitionOwner.getName();
                }
                // The set drops duplicates, so two transitions of one state on the same event list
                // that state once.
                stateList.add(name);

                // save state in association of event and its responsible states
                eventNames.put(eventName, stateList);
            }
        }

        return eventNames;
    }
}
