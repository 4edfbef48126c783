/*
 * Renders the parts of a Rust if/else-if chain that picks a branch by the incoming event, plus the
 * equality tests used as its conditions. The injected syntax supplies the event parameter name and
 * the comment delimiters.
 */
package statediagram.rust;

import util.CodeWriter;
import statediagram.emit.ExprEmitter;
import statediagram.emit.SyntaxEmitter;

public class RustEventSelection implements ExprEmitter
{
  CodeWriter writer;

  SyntaxEmitter syntax;

  public RustEventSelection(SyntaxEmitter syntax)
  {
    writer = new CodeWriter();
    this.syntax = syntax;
  }

  /**
   * Called once per slice, with index running up to last_index. With last_index 2 and otherwise
   * false, index 0 gives "if c0 {", index 1 gives "} else if c1 {", and index 2 gives the closing
   * brace with its end comment. When last_index is 0, no wrapper is emitted.
   */
  @Override
  public String formatSlice(String condition, int index, int last_index,
                            boolean otherwise, boolean last_element)
  {
    String ret = "";

    if(last_index == 0)
    {
    }
    else if(index == 0)
    {
      ret = "if " + condition + " {";
    }
    else if(index == last_index && otherwise == true)
    {
      ret = "} else {\n" + writer.indent(1) + syntax.commentStart() + " Intentionally left blank" + syntax.commentEnd() + "\n" +
              "} " + syntax.commentStart() + " End of event selection" + syntax.commentEnd();
    }

    else if(index == last_index && otherwise == false)
    {
      ret = "} " + syntax.commentStart() + " End of event selection" + syntax.commentEnd();
    }
    else if(condition.length() == 0)
    {
      ret += "} else {";
    }
    else
    {
      ret += "} else if " + condition + " {";
    }

    return ret;
  }

  @Override
  public String formatFlag(String name, boolean header_keyword,
                           String eventEnumName)
  {
    String ret = "";

    // Either way the test has the same shape: name Open and enum Door give "ev ==
    // DoorEvents::Open" when the syntax names the parameter ev.
    if (header_keyword == false)
    {
        ret += syntax.eventParamName(eventEnumName) + " == " +
                eventEnumName + "Events::" + name;
    }
    else
    {
        ret +=  syntax.eventParamName(eventEnumName) + " == " +
                eventEnumName + "Events::" + name;
    }
      return ret;
  }

  @Override
  public String formatValue(String value)
  {
    return value;
  }

  @Override
  public String formatOperand(String operand)
  {
    return  operand;
  }
}
