package activity.reader;

import org.jdom2.Element;

/**
 * Reads the activities of Enterprise Architect's XMI 2.1 export. EA keeps the nodes a package
 * owns in an activity it names "EA_Activity1", "EA_Activity2", ...: such an activity takes the
 * name of its package.
 */
public class EaActivityReader extends ActivityReader {

	@Override
	protected String activityName(Element activity) {
		String name = super.activityName(activity);
		// Only names made of "EA_Activity" and digits are replaced, and only when a parent exists.
		// Other names are kept.
		if (name != null && name.matches("EA_Activity\\d+") && activity.getParentElement() != null) {
			return activity.getParentElement().getAttributeValue("name");
		}
		return name;
	}
}
