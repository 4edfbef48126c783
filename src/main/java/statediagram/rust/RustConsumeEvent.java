package statediagram.rust;

import statediagram.emit.LabelEmitter;
import statediagram.model.Transition2;

public class RustConsumeEvent implements LabelEmitter
{
  public static final String CONSUMED_VAR = "ev_consumed";

  public RustConsumeEvent()
  {

  }

  @Override
  public String notConsumedStart()   { return "if " +  CONSUMED_VAR + "==" + 0 + "{"; }
  @Override
  public String setConsumed(Transition2 trans)
  {
      // Inner transitions record 16 instead of 1. Because region results are ORed, both values
      // can appear together.
      if (!trans.isInner())
      {
          return CONSUMED_VAR + "=" + 1 + ";";
      }
    return CONSUMED_VAR + "=" + 16 + ";";
  }
  @Override
  public String notConsumedEnd() {  return "}"; }
  /**
   * This is used as the value that resets ev_consumed.
   */
  @Override
  public String initialValue()     { return ("" + 0); }
}
