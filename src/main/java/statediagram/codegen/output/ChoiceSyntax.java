/*
 * Renders C if/else-if chains that compare values, using the wrapped syntax emitter to render
 * access to the state variable in the instance data.
 */
package statediagram.codegen.output;

import util.CodeWriter;
import statediagram.emit.AbstractMachineGen;
import statediagram.emit.IdentifierEmitter;
import statediagram.emit.SyntaxEmitter;

public class ChoiceSyntax implements IdentifierEmitter
{
    SyntaxEmitter syntax;
    
    /**
     * Only the syntax emitter is kept; the writer argument is not stored.
     */
    public ChoiceSyntax(CodeWriter code, SyntaxEmitter cs)
    {
        this.syntax = cs;
    }
    
    @Override
    public String formatIdentifier(String label, String stringName, int loopCounter, int size)
    {
        CodeWriter buffer = new CodeWriter();
        // Counter 0 opens the chain, a counter equal to size closes it with an empty else, and any
        // other counter adds an else-if; with size 2, counters 0, 1 and 2 give if, else-if and
        // else.
        if (loopCounter == 0)
            return "if(" + syntax.renderAccess(AbstractMachineGen.StateVarScope.NONE) + label + "==" + stringName + "){";
        else if (loopCounter == size)
            return "}else {\n" + buffer.indent(1) + "/* Intentionally left blank */\n};\n";
        else
            return "}else if(" + syntax.renderAccess(AbstractMachineGen.StateVarScope.NONE) + label + "==" + stringName + "){";
    }
    
    @Override
    public String joinPair(String stringName, String stringTarget)
    {
        return "if(" + stringName + " == " + stringTarget + "){";
    }
    
    @Override
    public String combineNames(String stringName, String stringTarget)
    {
        return "}else if(" + stringName + " == " + stringTarget + "){";
    }
    
    /**
     * Closes the branch last opened by joinPair or combineNames.
     */
    @Override
    public String getSeparator()
    {
        return "}";
    }
    
}
