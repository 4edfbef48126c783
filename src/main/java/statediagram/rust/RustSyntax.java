/*
 * Supplies the Rust text fragments the state machine generator asks for: match blocks over the
 * state enum, arm headers, comment delimiters, entry, exit and do action code, region calls and
 * trace logging. The machine name passed in prefixes every state enum path.
 */
package statediagram.rust;

import util.CodeWriter;
import codegen.CodegenConfig;
import statediagram.emit.AbstractMachineGen.StateVarScope;
import statediagram.emit.LabelEmitter;
import statediagram.emit.SyntaxEmitter;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import statediagram.model.Transition2;
import statediagram.simulator.EventInfo;

public class RustSyntax implements SyntaxEmitter
{
  CodeWriter writer = new CodeWriter();
  /**
   * Machine name, used to build paths such as NameStates::X.
   */
  String name = "";

  @Override
  public String stateVarName()
  {
    // This matches the top-level field of the generated struct. Sub-state fields append a state
    // name to it, e.g. state_varSub.
    return "state_var";
  }


  public RustSyntax(String name)
  {
    this.name = name;
  }

  @Override
  public String switchStart(String str)
  {
    // With str "Sub", this yields "match self.state_varSub {".
    return "match " + renderAccess(StateVarScope.NONE) +str  + " {";
  }

  @Override
  public String switchEnd(String str)
  {
    String consume_if;
    String ret = "";

    // Rust requires a match to be exhaustive, so a wildcard arm catches every state not listed. It
    // runs the configured base-class machine code if there is any, and otherwise holds only a
    // blank comment.
    consume_if = writer.indent(1) + "_ => {\n";
    // Add base class
    String bc_str = CodegenConfig.getInstance().getBaseClassMachine();
    if (bc_str != null)
    {
      consume_if += writer.indentBlock(bc_str, 2, false) + "\n";
    }
    else
    {
      consume_if += writer.indent(2) + commentStart() + " Intentionally left blank" + commentEnd() + "\n";
    }
    consume_if += writer.indent(1) + " }\n ";
    consume_if += "} " + commentStart() + " End match " + str + commentEnd();

    ret = consume_if;
    return ret;
  }


  @Override
  public String stateDeclaration(State s, StateMachine machine)
  {
    // Name Door with state Open gives "DoorStates::Open => {".
    return name + "States::" + s.getName() + " => {";
  }


  @Override
  public String caseEnd(String str)
  {
    return "} " + commentStart() +" end of match " + str + " " + commentEnd();
  }
  @Override
  public String stateHeader(State s, StateMachine machine)
  {
    return stateDeclaration(s, null);
  }

  @Override
  public String commentStart()
  {
    // This and commentEnd open and close a Rust block comment, and they are always used as a pair
    // around comment text.
    return "/*";
  }

  @Override
  public String commentEnd()
  {
    return " */";
  }

  @Override
  public String blockEnd()
  {
    return " ";
  }

  @Override
  public String renderAccess(StateVarScope scope)
  {
    String s="";

    // Both scopes render as self.state_var.
    if (scope.equals(StateVarScope.NONE))
    {
      s+="self." + stateVarName();
    }
    else
    {
      s+="self." + stateVarName();
    }

    return s;
  }

  @Override
  public String renderDefinition(StateVarScope scope)
  {
    return "";
  }

  @Override
  public String instanceArg(boolean b)
  {
    return "// only inline change to state code supported";
  }

  @Override
  public String newline()
  {
    return null;
  }

  @Override
  public String eventParamName(String machineName)
  {
    return "ev";
  }

  @Override
  public String memberPrefix()
  {
    return "self.";
  }

  @Override
  public String validationHandlerCall(String dest, String source, String size)
  {
    return "// validation not supported";
  }

  @Override
  public String entryAction(State s)
  {
    String ret = "";

    // A null state or a state with no action gives an empty string. Otherwise the trailing newline
    // keeps the following fragment on its own line.
    if (s != null && s.hasEntryAction())
    {
      ret = s.getEntryAction() + "\n";
    }
    return ret;
  }

  @Override
  public String exitAction(State s)
  {
    String ret = "";

    if (s != null && s.hasExitAction())
    {
      ret = s.getExitAction() + "\n";
    }
    return ret;
  }

  @Override
  public String doAction(State s)
  {
    String ret = "";

    if (s != null && s.hasDoAction())
    {
      ret = s.getDoAction() + "\n";
    }
    return ret;
  }

  @Override
  public String eventHandler(Transition2 transition, String s, EventInfo info)
  {
    return null;
  }



  @Override
  public String traceCall(int size)
  {
    return "traceInitMachine";
  }

  @Override
  public String closingBrace()
  {
    return "getStateType";
  }

  @Override
  public String stateConstPrefix()
  {
    // This matches the prefix used in stateDeclaration, so the comparisons and the match arms name
    // the same enum.
    return name + "States::";
  }

  @Override
  public String formatParam(String s, Transition t)
  {
    return "";
  }

  @Override
  public String formatOptionalParam(String p, Transition t, boolean nl)
  {
    return "getRegionHandlerSignatureCaller";
  }

  @Override
  public String toSafeIdentifier(String s)
  {
    return "";
  }

  @Override
  public String toTypeName(String label_name)
  {
    return "";
  }

  @Override
  public StateVarScope resolveAccess(StateMachine machine, State currentState, boolean stateEntry)
  {
    // COPY is returned whatever the arguments are.
    return StateVarScope.COPY;
  }

  @Override
  public String instanceVarName()
  {
    return "getInstanceVarName";
  }

  @Override
  public String stateConst(String stateName)
  {
    return stateName;
  }

  @Override
  public String handlerBodyStart(String name)
  {
    return "{";
  }

  @Override
  public String handlerPrefix()
  {
    return "pub fn ";
  }

  @Override
  public String handlerBodyEnd()
  {
    return "}";
  }

  @Override
  public String invocation(StateMachine machine, Transition transition, String cls)
  {
    String ret = "";

    // The name is built the same way as the region functions RustGenerator writes: cls Door with
    // region Lock gives "ev_consumed |= self.door_lock(ev, data, timer_service);". The OR combines
    // the results of every region.
    ret = "ev_consumed |= " + memberPrefix() + RustGenerator.lowerFirst(cls) + "_" +
            RustGenerator.lowerFirst(transition.getName()) + "(ev, data, timer_service);";
    return ret;
  }

  @Override
  public  String consumedFlagDecl(String name, LabelEmitter consume_token)
  {
    // toSafeIdentifier returns an empty string, so no prefix is added; initial value 0 gives
    // "ev_consumed = 0;".
    return toSafeIdentifier(name) +  "ev_consumed = "+ consume_token.initialValue() + ";";
  }

  @Override
  public String transitionCall(State s1, State s2, Transition2 transition)
  {
    String ret = "";
    // A log call is emitted only when tracing is on in the config; otherwise an empty string means
    // nothing is emitted. It passes the source, target and event names as Strings.
    if (CodegenConfig.getInstance().isTraceEnabled())
    {
      ret = "data.log(\"" + s1.getName() + "\".to_string(), \"" + s2.getName() + "\".to_string(), \"" + transition.getEvent() + "\".to_string());";
    }
    return ret;
  }
}
