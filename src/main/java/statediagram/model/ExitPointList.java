/*
 * Holds the exit points of a region and checks their wiring before code generation. Every exit
 * point needs at least one incoming transition and exactly one outgoing transition. The target of
 * that transition, looked up in the region, must be an existing state that is not a Junction. The
 * first violation ends the check with a CodeGenException.
 */
package statediagram.model;

import codegen.CodeGenException;
import java.util.ArrayList;

public class ExitPointList extends ArrayList<ExitPoint> {


    public void validateExitPoints(StateMachine region, StateMachine model) throws CodeGenException {
        for (ExitPoint q : this) {
            int inCount = q.getIncomingIds().size();
            int outCount = q.getOutgoingIds().size();

            if( inCount == 0 ) {
                throw new CodeGenException("M1050: An exit point must have at least one incoming transition, name of exit point = " + q.getName());
            }

            if( outCount != 1 ) {
                throw new CodeGenException("M1051: An exit point must have exactly one outgoing transition, name of exit point = " + q.getName());
            }

            // get the id of the outgoing transition
            String tId = q.getOutgoingIds().get(0);
            Transition2 t = region.getEventTable().findTransitionById(tId);

            State target = region.findState(t.getTargetId(),false);
            // A target that cannot be found and a Junction target both end in the M1052 error.
            if( target != null && !(target instanceof Junction) ) {
                // OK, this is done
            } else {
                throw new CodeGenException("M1052: The target state of a transition leaving an exit or entry state must be a normal state (i.e. no junction or choice state), name of exit point =  " + q.getName());
            }

        }

    }
}
