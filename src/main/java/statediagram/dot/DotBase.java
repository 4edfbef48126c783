package statediagram.dot;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import statediagram.model.State;
import statediagram.model.Transition;
import statediagram.model.Transition2;

public class DotBase {
    /**
     * Escapes a state or edge label for DOT.
     *
     * @param s the label, can be null
     * @return the escaped label or null
     */
    protected String escapeLabel(final String s) {

        // Returns null for null input and an empty string for empty input.
        String r = "";
        if (s == null) {
            return null;
        }

        for (int i = 0; i < s.length(); i++) {
            // Each CR or LF becomes a separate left-justify break, so CRLF gives two breaks.
            if ((s.charAt(i) == '\n') || (s.charAt(i) == '\r')) {
                r += "\\l"; // left justify
            } else if (s.charAt(i) == '|') {
                r += "\\|";
            } else if ((s.charAt(i) == '\\') && (i + 1 < s.length()) && (s.charAt(i + 1) == 'n')) {
                i++;
                r += "\\\\n";
            } else if ((s.charAt(i) == '\\') && (i + 1 < s.length()) && (s.charAt(i + 1) == 'r')) {
                i++;
                r += "\\\\r";
            } else if (s.charAt(i) == '"') {
                r += "\\\"";
            } else {
                r += s.charAt(i);
            }
        }
        return r;
    }

    /**
     * Finds the human readable state name or at least the ID
     *
     * @param st the state
     * @return the best found representation, names are prefered
     */
    protected String stateId(final State st) {
        // The name is preferred even when it is empty; the id is used only when the name is null.
        if (st.getName() != null) {
            return st.getName();

        }
        return st.getId();
    }

    /**
     * Finds the name of a region, shown in its cell of the state's table
     * @param region region of a state in model
     * @return name of the region, can be null
     */
    protected String displayName(final Transition region) {
        if (region.getName() != null) {
            return region.getName();
        }
        return region.getName();
    }


    /**
     * Checks by id whether the state is in the given set.
     */
    protected boolean containsState(final State a, final Set<State> currentStates) {

        final Iterator<State> it3 = currentStates.iterator();
        while (it3.hasNext()) {
            final State s1 = it3.next();
            // Matches by id instead of equality, and states with a null id never match.
            if ((s1.getId() != null) && s1.getId().equals(a.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks by id whether the transition is in the given list.
     */
    protected boolean containsTransition(final List<Transition2> subset, final Transition2 temp) {

        final Iterator<Transition2> it = subset.iterator();
        while (it.hasNext()) {
            final Transition2 a = it.next();
            // Compares ids, so the ids in the subset must be non-null.
            if (a.getId().equals(temp.getId())) {
                return true;
            }
        }
        return false;
    }

}
