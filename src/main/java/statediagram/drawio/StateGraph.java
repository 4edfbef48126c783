package statediagram.drawio;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds every state shape of one diagram and works out which shape encloses which from the drawn
 * geometry.
 */
public class StateGraph {
    public List<DiagramState> states = new ArrayList<>();


    /**
     * For each state, picks the innermost enclosing state as parent. A candidate replaces the
     * current parent only when it lies strictly inside that parent. A state is never its own
     * parent, because equal geometry compares as 0.
     */
    public void assignParents() {
        for (DiagramState d : states) {
            for (DiagramState d_ : states) {
                if (compareNesting(d_,d) > 0) {
                    if (d.parent == null) {
                        d.parent = d_;
                    } else if (compareNesting(d.parent, d_) > 0) {
                        d.parent = d_;
                    }
                }
            }
        }
    }

    /**
     * Compare nesting from the viewpoint of d1
     * @param d1 diagram state 1
     * @param d2 diagram state 2
     * @return 0 same geometry, -1 d2 is not nested in d1, 1 d2 is nested in d1
     */
    private int compareNesting(DiagramState d1, DiagramState d2) {
        if (d1.x == d2.x &&
                d1.y == d2.y &&
                d1.width == d2.width &&
                d1.height == d2.height) {
            return 0;
        }
        // Containment is strict on all four edges, so a state touching its container's border does
        // not count as nested.
        if (d1.x < d2.x &&
                d1.y < d2.y &&
                d1.x + d1.width > d2.x + d2.width &&
                d1.y + d1.height > d2.y + d2.height ) {
            return 1;
        }
        return -1;
    }

    /**
     * The root is the state which does not have a parent
     *
     * @return the root state or null
     */
    public DiagramState findRoot() {
        // Returns the first parentless state in list order. When there are several top-level
        // states, the others are not reported.
        for (DiagramState d : states) {
            if ((d.parent == null)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Find the state with the id given by stateId.
     *
     * @param stateId
     *      The id is a String given by the DrawIo file.
     *
     * @return
     *      The DiagramState which has the given stateId or null
     */
    public DiagramState findStateById(String stateId) {
        // A null or blank id returns null without scanning.
        if (stateId == null || stateId.isBlank()) {
            return null;
        }
        for (DiagramState d : states) {
            if (d.id.equals(stateId)) {
                return d;
            }
        }
        return null;
    }

}
