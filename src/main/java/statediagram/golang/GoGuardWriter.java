/*
 * Builds Go source fragments for guard chains that test a state variable against state constants.
 * formatIdentifier picks the branch to emit from its index. joinPair and combineNames compare the
 * two given names as written, and getSeparator closes a branch.
 */
package statediagram.golang;

import util.CodeWriter;
import util.KeywordScanner;
import statediagram.emit.AbstractMachineGen.StateVarScope;
import statediagram.emit.IdentifierEmitter;
import statediagram.emit.SyntaxEmitter;

public class GoGuardWriter implements IdentifierEmitter {
	
	SyntaxEmitter writer;
	CodeWriter cw = new CodeWriter();
	
	public GoGuardWriter(CodeWriter cw, SyntaxEmitter writer) {
		this.writer = writer;
	}

	@Override
	public String formatIdentifier(String stateName, String comparator, int idx, int maxIndex) {
		String code = "";
		
		// Index 0 is checked first, so with maxIndex 0 the chain only opens. For example, maxIndex
		// 2 gives if, else if, then an empty else.
		if (idx == 0) {
			code = "if("+writer.renderAccess(StateVarScope.NONE)+stateName+"=="+new KeywordScanner().escapeKeywords(comparator)+"){";
		} else if (idx == maxIndex) {
			code = "}else {\n" + cw.indent(1)+"/* Intentionally left blank */";
			code += "\n};\n";
		} else {
			code = "}else if("+writer.renderAccess(StateVarScope.NONE)+stateName+"=="+new KeywordScanner().escapeKeywords(comparator)+"){";
		}

		return code;
	}

	@Override
	public String joinPair(String stateName, String comparator) {
		String code = "if("+stateName+" == "+comparator+"){";
		return code;
	}

	@Override
	public String combineNames(String nameL, String nameR) {
		String code = "}else if("+nameL+" == "+nameR+"){";
		return code;
	}

	@Override
	public String getSeparator() {
		return "}";
	}
}
