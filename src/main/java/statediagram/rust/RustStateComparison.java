/*
 * Builds Rust if/else-if chains that compare a state variable with constants of the machine's
 * state enum. The injected syntax supplies the variable access and the enum prefix.
 */
package statediagram.rust;

import util.CodeWriter;
import statediagram.emit.AbstractMachineGen.StateVarScope;
import statediagram.emit.IdentifierEmitter;
import statediagram.emit.SyntaxEmitter;

public class RustStateComparison implements IdentifierEmitter
{
  
  SyntaxEmitter syntax;
  
  public RustStateComparison(CodeWriter writer, SyntaxEmitter syntax)
  {
    this.syntax = syntax;
  }

  @Override
  public String formatIdentifier(String name, String state_var, int first, int last)
  {
    CodeWriter writer = new CodeWriter();
    String ret="";
    
    if (first == 0)
    {
      // The name is appended straight onto the rendered access. With Rust syntax, name Sub,
      // machine Door and state Idle give "if(self.state_varSub == DoorStates::Idle){".
      ret+="if(" + syntax.renderAccess(StateVarScope.NONE) + name + " == " + syntax.stateConstPrefix()+state_var + "){";
    }
    else if (first==last)
    {
      ret+="}else {\n" + writer.indent(1) + "/* Intentionally left blank */\n" + "};\n";
    }
    else
    {
      ret+="}else if(" + syntax.renderAccess(StateVarScope.NONE) + name + " == " + syntax.stateConstPrefix() + state_var + "){";
    }
    
    return ret;
  }
  

  @Override
  public String joinPair(String tab, String name)
  {
    // Here tab is the whole left-hand expression, not an indent.
    return "if(" + tab + " == " + syntax.stateConstPrefix()+ name + "){";
  }
  

  @Override
  public String combineNames(String tab, String name)
  {
    return "}else if(" + tab + " == " + syntax.stateConstPrefix() + name + "){";
  }

  @Override
  public String getSeparator()
  {
    return "}";
  }
}
