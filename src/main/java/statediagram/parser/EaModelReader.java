package statediagram.parser;

import org.jdom2.Element;

/**
 * Reads the XMI 2.1 export of Enterprise Architect. EA refers to the types of its code languages
 * by ids it defines nowhere ("EAJava_int", "EAnone_int"): the type is the part after the '_'.
 */
public class EaModelReader extends XmiModelReader {

	@Override
	protected String typeName(Element typed) {
		String name = super.typeName(typed);
		// This only applies when the type reference resolves to no element of the file. For
		// example, "EAJava_int" gives "int".
		if (name != null && name.startsWith("EA") && ref(typed, "type") == child(typed, "type")) {
			return name.substring(name.indexOf('_') + 1);
		}
		return name;
	}
}
