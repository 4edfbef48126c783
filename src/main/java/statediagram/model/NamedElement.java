package statediagram.model;

import codegen.CodegenConfig;
import java.io.Serializable;

/**
 * Parent class of all model element that have an access name.
 */
@SuppressWarnings("serial")
public class NamedElement implements Serializable {

	private String name = null;

	public NamedElement() {
	}

	/**
	 * Creates an element with the given name.
	 *
	 * @param elementName the name of this element
	 */
	public NamedElement(final String elementName) {
		name = elementName;
	}

	/**
	 * Sets the name of this element.
	 */
	void setName(String elementName) {
		name = elementName;
	}

	/**
	 * Returns the name of this element.
	 */
	String getName() {
		return name;
	}

	/**
	 * Returns the name of this element, prefixed according to the code generator settings.
	 */
	String getPrefixedName(String parentName) {
		String ret = "";

		if (CodegenConfig.getInstance().getTargetLanguage().equals(CodegenConfig.TargetLanguage.CX)) {
			boolean prefixMachineName = CodegenConfig.getInstance().isPrefixStateNamesWithMachineName();
			boolean prefixParentName = CodegenConfig.getInstance().isPrefixStateNamesWithParentName();
			String macName=CodegenConfig.getInstance().getOtherAttributePostfix();

			if (prefixParentName && !prefixMachineName) {
			    ret = parentName + "_" + name;
			} else if (!prefixParentName && prefixMachineName) {
			    ret = macName + "_" + name;
			} else if (prefixParentName && prefixMachineName) {
			    ret = macName + "_" + parentName + "_" + name;
			} else {
			    ret = getName();
			}
		} else {
			ret = getName();
		}

		return ret;
	}
}
