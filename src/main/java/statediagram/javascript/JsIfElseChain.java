/*
 * Builds the JavaScript text for if/else-if chains that compare a state variable with constants
 * under this.states. The variable access and the constant prefix come from the SyntaxEmitter given
 * to the constructor. formatIdentifier produces one piece of the chain for each index. joinPair
 * opens a chain, combineNames continues it with else-if, and getSeparator closes it with a bare
 * brace.
 */
package statediagram.javascript;

import util.CodeWriter;
import statediagram.emit.AbstractMachineGen.StateVarScope;
import statediagram.emit.IdentifierEmitter;
import statediagram.emit.SyntaxEmitter;

public class JsIfElseChain implements IdentifierEmitter
{
    SyntaxEmitter s;
    CodeWriter x = new CodeWriter();

    public JsIfElseChain(CodeWriter x, SyntaxEmitter jsStateCodeGenerator){
        this.s= jsStateCodeGenerator;

    }

    @Override
    public String formatIdentifier(String stateName, String childName, int index, int total) {
        // Index 0 opens the chain, total closes it with an empty else, and every other index
        // adds an else-if branch.
        if( index==0 ) {
            // For example, stateName Run and childName Idle, without a machine-name prefix, give
            // if(this.stateVars.stateVarRun == this.states.Idle){.
            return "if("+s.renderAccess(StateVarScope.NONE)
                            + stateName + " == " + s.stateConstPrefix() + childName + "){";
        } else if( index==total ){
            return "}else {\n"+x.indent(1) + "/* Intentionally left blank */\n};\n";
        } else  {
            return "}else if("+s.renderAccess(StateVarScope.NONE)
                            + stateName + " == " + s.stateConstPrefix() + childName + "){";
        }
    }

    @Override
    public String joinPair(String currentState, String transParentState) {
        return("if(" +currentState+ " == "+s.stateConstPrefix()+transParentState+"){");
    }



    @Override
    public String combineNames(String sourceCode, String targetCode) {
        return("}else if("+sourceCode+ " == "+s.stateConstPrefix()+targetCode+"){");
    }

    @Override
    public String getSeparator() {
        return("}");
    }

}
