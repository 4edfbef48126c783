package statediagram.rust;

import java.io.FileWriter;
import java.util.Iterator;
import java.util.List;

import util.CodeWriter;
import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.emit.AbstractMachineGen;
import statediagram.emit.LabelEmitter;
import statediagram.emit.SyntaxEmitter;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import statediagram.parser.InstanceVariable;

public class RustGenerator extends AbstractMachineGen
{
  RustSyntax syntax;

  public RustGenerator(StateMachine machine, String name)
  {
    super(machine, name);
    syntax = new RustSyntax(name);
  }

  public void generate(String path, FileWriter file, String java_file, StateMachine machine) throws CodeGenException
  {
    fileWriter = file;
    sourceName = java_file;
    CodegenConfig cfg = CodegenConfig.getInstance();
    int tab = 0;
    String fhs = cfg.getVersionHeaderSuffix();

    CodeWriter fileWriter = new CodeWriter();
    fileWriter.setWriter(file); // Set filewriter
    CodeWriter.setFileName(path);
    
    writeFileHeader(fileWriter, syntax);

    fileWriter.writeLine(syntax.commentStart() + " This file is generated from " + java_file + " - do not edit manually " + syntax.commentEnd());
    fileWriter.writeLine(syntax.commentStart() + " Generated on: " +
            CodegenConfig.getInstance().getDateHeaderSuffix() + fhs + syntax.commentEnd() + "\n\n");
    if (machine.hasHeaderCode())
    {
      String pkg_str = machine.getHeaderCode();

      fileWriter.writeLine(pkg_str);
      fileWriter.writeLine("");
    }


    /* Include statements go here */
    fileWriter.writeLine("use std::fmt;");
    fileWriter.writeLine("");
    fileWriter.writeLine("");



    /* Generate all states as an enum */
   writeStatesEnum(fileWriter,tab,machine);
    
   fileWriter.writeLine("");
   fileWriter.writeLine("");

    /* String representation for states */
   writeStatesDisplay(fileWriter,tab, machine);

   fileWriter.writeLine("");
   fileWriter.writeLine("");

   /* Generate events as an enum */
   writeEventsEnum(fileWriter,tab, machine);
   fileWriter.writeLine("");

   /* String representation for events */
   writeEventsDisplay(fileWriter,tab, machine);
   
   fileWriter.writeLine("");
   fileWriter.writeLine("");

   /* Top function fsm */
    writeMacro(path, java_file, machine, tab, syntax, fileWriter, false);
  }


  private void writeInitialize(CodeWriter fileWriter, int tab,  String class_name, StateMachine machine)
          throws CodeGenException
  {
      fileWriter.writeLine(fileWriter.indent(tab) + "pub fn initialize(&mut self, data:$data_t, timer_service:$timer_service_t){");
      fileWriter.writeLine(fileWriter.indent(tab+1) + "self.is_init = true;");

      String initaction = getInitialEntryCode(machine.getHierarchy().getRootState(), machine, 0);

      fileWriter.writeLine("\n");
      if(initaction.length() != 0)
      {
        fileWriter.writeLine(fileWriter.indentBlock(initaction, tab+1, false));
      }
      // Add closing bracket
      fileWriter.writeLine(fileWriter.indent(tab) + "}");

   }

  private void writeMacro(String path, String java_file, StateMachine machine, int tab, RustSyntax syntax, CodeWriter fileWriter,
                          boolean use_hier) throws CodeGenException
  {
      fileWriter.writeLine(fileWriter.indent(tab) + "#[macro_export]");
      fileWriter.writeLine(fileWriter.indent(tab) + "macro_rules! def_fsm{");
      fileWriter.writeLine(fileWriter.indent(tab+1) + "($data_t:ty , $timer_service_t:ty $(,$element:ident: $ty:ty = $ex:expr)*) => {");
      fileWriter.writeLine("");

      /* Write the struct definition */
      writeStructDef(fileWriter, tab+1, machine);

      fileWriter.writeLine("");

      /* Write the default struct impl */
      writeDefaultImpl(fileWriter, tab+1, machine);

      fileWriter.writeLine("");

      fileWriter.writeLine(fileWriter.indent(tab+1) + "impl " + path + "{");
      fileWriter.writeLine(fileWriter.indent(tab+2) + "pub fn handle_event(&mut self, ev: " + path + "Events,");
      fileWriter.writeLine(fileWriter.indent(tab+3) + "data:$data_t, timer_service:$timer_service_t");
      fileWriter.writeLine(fileWriter.indent(tab+3) + ") -> usize {");
      fileWriter.writeLine("");
      fileWriter.writeLine("");

    /* All events have an event consumed return parameter */
      fileWriter.writeLine(fileWriter.indent(tab+3) + "let ev_consumed : usize;");
      fileWriter.writeLine("");

      /* Create copy of statevar */
      fileWriter.writeLine(fileWriter.indent(tab+3) + "// Create copy of statevar");
      fileWriter.writeLine(fileWriter.indent(tab+3) + "let mut fsm_clone : " + path + " = self.clone();");
      fileWriter.writeLine("");

      fileWriter.writeLine(fileWriter.indent(tab+3) + "if self.is_init == false {");
      fileWriter.writeLine(fileWriter.indent(tab+4) + "fsm_clone.is_init = true;");
      fileWriter.writeLine(fileWriter.indent(tab+4) + "fsm_clone.initialize(data, timer_service);");
      fileWriter.writeLine(fileWriter.indent(tab+3) + "}");

      /* Write the pre action code */
      if(machine.hasActionCode())
      {
        fileWriter.writeLine("");
        fileWriter.writeLine(fileWriter.indent(tab+3) + "// Action code");

        fileWriter.writeLine(fileWriter.indentBlock(machine.getActionCode(), tab+3, false));
        fileWriter.writeLine("");
      }

      //Assign to ev_consumed
      fileWriter.writeLine(fileWriter.indent(tab+3) + "ev_consumed = fsm_clone." + lowerFirst(path) + "_main_machine(ev, data, timer_service);");

      /* Assign the cloned state to self */
      fileWriter.writeLine("");
      fileWriter.writeLine(fileWriter.indent(tab+3) + "// Copy state variables back");
      fileWriter.writeLine(fileWriter.indent(tab+3) + "*self = fsm_clone;");

      fileWriter.writeLine("");

      if(machine.hasPostActionCode())
      {
        String post_action = machine.getPostActionCode();

        fileWriter.writeLine("");
        fileWriter.writeLine(fileWriter.indent(tab+3) + "// Post action code");
        fileWriter.write(fileWriter.indentBlock(post_action, tab+1, false));
        fileWriter.writeLine("");
        fileWriter.writeLine("");
      }
      // Return the number of events consumed
      fileWriter.writeLine(fileWriter.indent(tab+3) + "return ev_consumed;");
      fileWriter.writeLine(fileWriter.indent(tab+2) + "}"); // end of function


      // Write the region handlers and the initialize function
      writeRegions(path, java_file, machine, syntax, new RustConsumeEvent(),fileWriter, tab+2);
      writeInitialize(fileWriter, tab+2, path, machine);
      fileWriter.writeLine("");
      fileWriter.writeLine("");

      /* Write the main machine */
      writeMainMachine(path, java_file, machine, syntax, fileWriter, tab+2);

      fileWriter.writeLine(""); fileWriter.writeLine("");

      // Close impl
      fileWriter.writeLine(fileWriter.indent(tab+1) + "}");
      // Close statement
      fileWriter.writeLine(fileWriter.indent(tab) + "};");
      // Close macro_rules
      fileWriter.writeLine(fileWriter.indent(tab) + "}");
      fileWriter.writeLine("");
      fileWriter.writeLine("");
  }


  public void writeMainMachine(String path, String java_file,
                               StateMachine machine, SyntaxEmitter syntax,
                               CodeWriter fileWriter, int tab) throws CodeGenException
  {
    // Write the function declaration
      fileWriter.writeLine(fileWriter.indent(tab) + "fn " + lowerFirst(path) +"_main_machine(&mut self, ev: " + path + "Events,");
      fileWriter.writeLine(fileWriter.indent(tab+1) + "data:$data_t, timer_service:$timer_service_t) -> usize {");
      fileWriter.writeLine("");
      fileWriter.writeLine("");

      /* All events have an event consumed return parameter */
      fileWriter.writeLine(fileWriter.indent(tab+1) + "let mut ev_consumed : usize = 0;");
        fileWriter.writeLine("");

      /* Main machine event selection - Generate code for event  */
      super.writeMachineCode(fileWriter, java_file,tab+1, machine);

    /* Generate the return code */
      fileWriter.writeLine(fileWriter.indent(tab+1) + "return ev_consumed;");

      // Close the function
      fileWriter.writeLine(fileWriter.indent(tab) + "}");
    }

  public  void writeRegions(String path, String java_file,
                            StateMachine machine, SyntaxEmitter syntax, LabelEmitter return_token,
                            CodeWriter fileWriter, int tab) throws CodeGenException
  {
    fileWriter.writeLine(""); fileWriter.writeLine("");
    // Write the region handlers
    for (Transition transition : machine.getRegions())
    {
      // Write the function declaration
      fileWriter.writeLine(""); fileWriter.writeLine("");
      fileWriter.writeLine(fileWriter.indent(tab) + syntax.commentStart() + " Region code for state " + transition.getName() + syntax.commentEnd());
      fileWriter.writeLine("");
      fileWriter.writeLine(fileWriter.indent(tab) + "fn " + lowerFirst(path) +"_"+ lowerFirst(transition.getName()) + "(&mut self, ev: " + path + "Events,");
      fileWriter.writeLine(fileWriter.indent(tab+1) + "data:$data_t, timer_service:$timer_service_t) -> usize {");
      fileWriter.writeLine("");

      /* All events have an event consumed return parameter */
      fileWriter.writeLine(fileWriter.indent(tab+1) + "let mut ev_consumed : usize = 0;");

      /* Write the event consumption code */
      writeMachineCode(fileWriter, java_file,tab+1, transition);

      /* Generate the return code */
      fileWriter.writeLine("");
      fileWriter.writeLine(fileWriter.indent(tab+1) + "return ev_consumed;");

      // Close the function
        fileWriter.writeLine(fileWriter.indent(tab) + syntax.handlerBodyEnd());
        fileWriter.writeLine(""); fileWriter.writeLine("");
    }
  }
  private void writeEventsEnum(CodeWriter fileWriter, int tab, StateMachine machine)
  {
    List<String> l;
    Iterator i;
    boolean nomsg = false;

    l = collectEventNames(machine);
    i = l.iterator();

    fileWriter.writeLine(fileWriter.indent(tab) + "/// Events that can be sent to the state machine\n#[derive(Debug,PartialEq,Copy,Clone)]");
    fileWriter.writeLine(fileWriter.indent(tab) + "pub enum " + machineName + "Events {");

    while(i.hasNext())
    {
      String name = (String)i.next();

      if(name.compareTo(machineName + "NoMsg") == 0)
      {
        nomsg = true;
      }

      fileWriter.writeLine(fileWriter.indent(tab+1) + name + ",");
    }

    /* No more user defined message, if one was not generated in code explicitly set value */
    if(nomsg == false)
    {
      String name = machineName + "NoMsg";
      fileWriter.writeLine(fileWriter.indent(tab+1) + name + ",");
    }

    fileWriter.writeLine(fileWriter.indent(tab) + "}\n");
  }

  private void writeEventsDisplay(CodeWriter fileWriter, int tab, StateMachine machine)
  {
    List<String> l;

    Iterator i;
    boolean nomsg = false;

    l = collectEventNames(machine);
    i = l.iterator();

    fileWriter.writeLine(fileWriter.indent(tab) + "impl fmt::Display for " + machineName + "Events {");
    fileWriter.writeLine(fileWriter.indent(tab+1) + "fn fmt(&self, f: &mut fmt::Formatter) -> fmt::Result {");
    fileWriter.writeLine(fileWriter.indent(tab+2) + "match *self {");

    while(i.hasNext())
    {
      String name = (String)i.next();

      if(name.compareTo(machineName + "NoMsg") == 0)
      {
        nomsg = true;
      }
      fileWriter.writeLine(fileWriter.indent(tab+3) + machineName + "Events::" + name +
              " => write!(f, \"" + name + "\"),");
    }

    /* No more user defined message, if one was not generated in code explicitly set value */
    if(nomsg == false)
    {
      String name = machineName + "NoMsg";

      fileWriter.writeLine(fileWriter.indent(tab+3) + machineName + "Events::" + name +
              " => write!(f, \"" + name + "\"),");
    }

    fileWriter.writeLine(fileWriter.indent(tab+2) + "}");
    fileWriter.writeLine(fileWriter.indent(tab+1) + "}");
    fileWriter.writeLine(fileWriter.indent(tab) + "}");
  }

  private void writeStatesDisplay(CodeWriter fileWriter, int tab,StateMachine machine)
  {
    List<State> state_list;
    Iterator iter;

    state_list = machine.getStates(true);
    iter = state_list.iterator();

    fileWriter.writeLine(fileWriter.indent(tab) + "impl fmt::Display for " + machineName + "States {");
    fileWriter.writeLine(fileWriter.indent(tab+1) + "fn fmt(&self, f: &mut fmt::Formatter) -> fmt::Result {");
    fileWriter.writeLine(fileWriter.indent(tab+2) + "match *self {");

    while(iter.hasNext())
    {
      State state = (State)iter.next();

      String statename = state.getName();
      if(statename != null)
      {
        fileWriter.writeLine(fileWriter.indent(tab+3) + machineName + "States::" + statename +
                " => write!(f, \"" + statename + "\"),");
      }
    }

    fileWriter.writeLine(fileWriter.indent(tab+2) + "}");
    fileWriter.writeLine(fileWriter.indent(tab+1) + "}");
    fileWriter.writeLine(fileWriter.indent(tab) + "}");
  }
  private void writeStatesEnum(CodeWriter fileWriter, int tab, StateMachine machine)
  {
    List<State> state_list;

    Iterator iter;

    state_list = machine.getStates(true);
    iter = state_list.iterator();

    fileWriter.writeLine(fileWriter.indent(tab) + "/// States in which the state machine can be\n#[derive(Debug,PartialEq,Copy,Clone)]");
    fileWriter.writeLine(fileWriter.indent(tab) + "pub enum " + machineName + "States{");

    while(iter.hasNext())
    {
      State state = (State)iter.next();

      String statename = state.getName();
      if(statename != null)
      {
        fileWriter.writeLine(fileWriter.indent(tab+1) + statename + ",");
      }
    }

    fileWriter.write(fileWriter.indent(tab) + "}");
  }

  public void  writeStructDef(CodeWriter fileWriter, int tab, StateMachine machine)
  {

    fileWriter.writeLine(fileWriter.indentBlock("/* State machine struct\n" +
    " * is_init flag indicates whether the machine event handler was called the first time \n" +
    " * " + syntax.stateVarName() + " is the top level state variable \n * StateXXX are the state variables for hierachical or regions \n */", tab, false));

    fileWriter.writeLine(fileWriter.indent(tab) + "#[derive(Debug,Copy,Clone)]");
    fileWriter.writeLine(fileWriter.indent(tab) + "pub struct " + machineName +  " {");
    fileWriter.writeLine(fileWriter.indent(tab+1) + "pub is_init: bool,");
    fileWriter.writeLine(fileWriter.indent(tab+1) + "pub " + syntax.stateVarName() + ": " + machineName + "States" + ",");
    /* define all sub state variables according to the hier/and value */
    String substate_vars = getStateVarDeclarations(machineName, machine.getHierarchy().getRootState(), machine, "pub ", ": " + machineName + "States,\n");

    if(substate_vars.length() != 0)
    {
      fileWriter.write(fileWriter.indentBlock(substate_vars, tab+1, false));
    }
    /* Write the user defined state structure elements */
    writeStructFields(fileWriter, tab+1);
    fileWriter.writeLine(fileWriter.indent(tab) + "}");
  }

  public void  writeStructFields(CodeWriter fileWriter, int tab)
  {
    fileWriter.writeLine(fileWriter.indent(tab) + "/* Start of user defined attributes */");
    fileWriter.writeLine(fileWriter.indent(tab) + "$($element: $ty),*");


    // Get the instance attributes of the user defined state
    List<InstanceVariable> l =  CodegenConfig.getInstance().getInstanceAttributes();

    for(InstanceVariable v : l)
    {
      fileWriter.writeLine(fileWriter.indent(tab) + "pub " + v.name + " : " + v.type + ",");
    }
    fileWriter.writeLine(fileWriter.indent(tab) + "/* End of user defined attributes */");
  }

  public void  writeStructInit(CodeWriter fileWriter, int tab)
  {
    fileWriter.writeLine(fileWriter.indent(tab) + "/* Start of user defined attributes */");
    fileWriter.writeLine(fileWriter.indent(tab) + " $($element: $ex),*");

    // Get the instance attributes of the user defined state
    List<InstanceVariable> l =  CodegenConfig.getInstance().getInstanceAttributes();

    for(InstanceVariable v : l)
    {
      fileWriter.writeLine(fileWriter.indent(tab) + v.name + " : " + v.initValue + ",");
    }
    fileWriter.writeLine(fileWriter.indent(tab) + "/* End of user defined attributes */");
  }

  public void writeDefaultImpl(CodeWriter fileWriter, int tab,
                               StateMachine machine) throws CodeGenException
  {
    fileWriter.writeLine(fileWriter.indent(tab) + "impl Default for " + machineName +  " {");
    fileWriter.writeLine(fileWriter.indent(tab+1) + "fn default() -> Self{");
    fileWriter.writeLine(fileWriter.indent(tab+2) + machineName +  " {");
    fileWriter.writeLine(fileWriter.indent(tab+3) + "is_init : false,");
    fileWriter.writeLine(fileWriter.indent(tab+3) + syntax.stateVarName() + " : " + machineName + "States" + "::" +
            machine.getInitialSubstate(machine.getHierarchy().getRootState()).getName() + ", /* Set init"+
            " for top level state */" );
    fileWriter.writeLine(fileWriter.indentBlock( "" + stateVarInitCode(machineName, machine.getHierarchy().getRootState(), machine), tab+3, false));

    /* Write the user defined state structure elements */
    writeStructInit(fileWriter, tab+3);
    fileWriter.writeLine(fileWriter.indent(tab+2) + "}");
    fileWriter.writeLine(fileWriter.indent(tab+1) + "}");
    fileWriter.writeLine(fileWriter.indent(tab) + "}");
  }

  private String stateVarInitCode(String className, State s, StateMachine machine)
          throws CodeGenException
  {
    String ret = "";
    SyntaxEmitter lsyntax = new RustSyntax(className);

    for (Iterator i = machine.getHierarchy().getChildren(s, false).iterator(); i.hasNext();)
    {
      State state = (State)i.next();

      if(!state.getChildren().isEmpty())
      {
        State subState = machine.getInitialSubstate(state);

        ret += lsyntax.stateVarName() + state.getName() + " : " + lsyntax.stateConstPrefix() +
                subState.getName() + ", /* set init state of "+ state.getName() + " */" + "\n";
        ret += stateVarInitCode(className, state, machine);
      }
      else if (state.hasRegions())
      {
        Iterator j = state.getRegions().iterator();

        for (; j.hasNext();)
        {
          Transition transition = (Transition)j.next();
          if (state.equals(transition.getParent()))
          {
            ret += lsyntax.stateVarName() + transition.getName() + " : " + lsyntax.stateConstPrefix()+
                    transition.getInitialSubstate((transition.getHierarchy().getRootState())).getName() + ", /* set init state of "+ transition.getName() + " */" + "\n";
          }
          else
          {
            System.out.println("Fatal Error getStateVarInitCode. " +
                    "Issue a bug report with a simple statediagram.model causing this problem.");

            System.exit(1);
          }

          ret += stateVarInitCode(className, transition.getHierarchy().getRootState(), transition);
        }
      }
    }
    return ret;
  }

  public static String lowerFirst(String str)
  {
    return str.substring(0,1).toLowerCase() + str.substring(1);
  }


  public static String upperFirst(String st)
  {
    return st.substring(0, 1).toUpperCase() + st.substring(1);
  }

  /**
   * The module name the Rust types are named after: the output name with a capital first letter.
   */
  public static String deriveModuleName(String name)
  {
    return upperFirst(name);
  }
}
