package statediagram.parser;

import org.jdom2.Element;

/**
 * Reads the XMI 2.1 export of Enterprise Architect. EA refers to the types of its code languages
 * by ids it defines nowhere ("EAJava_int", "EAnone_int"): the type is the part after the '_'.
 */
public class EaModelReader extends XmiModelReader {

	@Override
	protected String typeName(Element type) {
		String idref = type == null ? null : xmi(type, "idref");
		if (idref != null && resolve(type) == type) {
			return idref.substring(idref.indexOf('_') + 1);
		}
		return super.typeName(type);
	}
}
