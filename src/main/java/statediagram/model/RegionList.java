/*
 * Keeps a list of Transition objects that stays sorted by their natural ordering and holds at most
 * one entry per name. add rejects a name already present and returns false, and both add and
 * removeRegion re-sort after changing the list. printRobustnessReports runs the full
 * RobustnessChecker on each element and prints its report.
 */
package statediagram.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class RegionList extends ArrayList<Transition> {
	private static final long serialVersionUID = -5547769588098606888L;

	public void printRobustnessReports() throws Exception {
		for (Transition e : this) {
			RobustnessChecker checker = new RobustnessChecker(e);
			String report = checker.generateReport(RobustnessChecker.CheckScope.ALL);
			System.out.println(report);
		}
	}

	public Transition findById(String id) {
		for (Transition e : this) {
			if (id.equals(e.getName()))
				return e;
		}
		return null;
	}

	@Override
	public boolean add(Transition reg) {

		if (findById(reg.getName()) != null)
			return false;

		boolean res = super.add(reg);

		// keep the list sorted
		sortRegions();

		return res;

	}

	public boolean removeRegion(Transition reg) {
		boolean res = super.remove(reg);

		// keep the list sorted
		sortRegions();

		return res;

	}

	private void sortRegions() {
		Collections.sort(this);
	}

	@Override
	public String toString() {
		String res = "";

		Iterator<Transition> it = iterator();
		while (it.hasNext())
			res += it.next().toString() + " ";

		return res;
	}

}
