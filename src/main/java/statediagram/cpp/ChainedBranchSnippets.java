/*
 * Builds the pieces of a C++ if/else-if chain that compares a state variable with state constants,
 * one piece per branch position. The variable access and the constant prefix come from the
 * SyntaxEmitter given to the constructor, so the chain follows the same naming as the rest of the
 * generated code.
 */
package statediagram.cpp;

import statediagram.emit.AbstractMachineGen.StateVarScope;
import statediagram.emit.IdentifierEmitter;
import statediagram.emit.SyntaxEmitter;

public class ChainedBranchSnippets implements IdentifierEmitter {

    SyntaxEmitter generator;

    public ChainedBranchSnippets(final util.CodeWriter indent, final SyntaxEmitter generator) {
        this.generator = generator;
    }

    @Override
    public String formatIdentifier(final String first, final String second, final int index, final int total) {

        util.CodeWriter indent = new util.CodeWriter();

        String result;

        // Index 0 opens the chain and an index equal to total closes it with an empty else and
        // "};". Any index in between adds an else-if, so total 2 gives if, then else if, then the
        // closing else.
        if (index == 0) {
            result = "if(" + this.generator.renderAccess(StateVarScope.NONE) + first + " == " + this.generator.stateConstPrefix() + second + "){";
        } else if (index == total) {
            result = "}else {" + "\n" + indent.indent(1) + "/* Intentionally left blank */" + "\n" + "};" + "\n";

        } else {
            result = "}else if(" + this.generator.renderAccess(StateVarScope.NONE) + first + " == " + this.generator.stateConstPrefix() + second + "){";

        }
        return result;
    }

    @Override
    public String combineNames(final String value, final String index) {

        String result;

        result = "if(" + value + " == " + this.generator.stateConstPrefix() + index + "){";

        return result;
    }

    @Override
    public String joinPair(final String expression, final String operator) {

        String result;

        result = "}else if(" + expression + " == " + this.generator.stateConstPrefix() + operator + "){";

        return result;
    }

    @Override
    public String getSeparator() {
        return "}";
    }

}
