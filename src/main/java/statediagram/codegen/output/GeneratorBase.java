/*
 * Shared helpers that write the C header text for a state machine. writeMachineHeader fixes the
 * order: the instance-data initializer macro, user function prototypes, init and sizeof
 * prototypes, history reset macros, change-state prototypes, the machine function prototype, the
 * reset prototype, history-reset and is-in-state prototypes, the state test macros, and the
 * innermost-state prototype. Other methods emit the type definitions, the state enum and parameter
 * lists. Nearly every choice is read from the CodegenConfig singleton, and the only instance state
 * is the owning MachineGenerator. Instance parameters all come from instanceParamDecl or
 * instanceTypeArg, so the pointer form matches across every prototype.
 */
package statediagram.codegen.output;

import util.CodeWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.emit.SyntaxEmitter;
import statediagram.hamming.HammingCode;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import statediagram.parser.InstanceVariable;
import statediagram.parser.UserFunction;

/**
 * Common functionality of (header and impl) code files generators
 * 
 *
 */
public class GeneratorBase {
    
    MachineGenerator owner;
    static final String INSTANCE_ID_FIELD="inst_id";
    /**
     * Appended to the upper-cased machine name to form the instance-id type, for example
     * "MOTOR_INST_ID_T", used in the typedef and in the InitMachine prototype.
     */
    static final String INSTANCE_ID_TYPE_SUFFIX="_INST_ID_T";
    
    /**
     * @param owner
     */
    GeneratorBase(MachineGenerator owner)
    {
        this.owner= owner;
    }
    
    /**
     * Writes things like user functions ... to the header file
     * @param writer
     * @param syntax
     * @param machine
     * @throws CodeGenException
     */
    protected void writeMachineHeader(CodeWriter writer, String machineName, SyntaxEmitter syntax, StateMachine machine) throws CodeGenException {
        writeInstanceDataInit(writer, machineName, machine, CodegenConfig.getInstance().getInstanceAttributes());
        writeUserFunctions(writer, machineName, syntax);
        writeInitPrototype(writer, machineName, syntax);
        // The size-of prototype appears only when the opaque state machine pattern is enabled.
        if (CodegenConfig.getInstance().isEnableOpaqueStateMachinePattern())
            writeInstanceSizeFunction(writer, machineName, syntax);
        writeHistoryResetHelpers(writer, machineName, machine);
        writeChangeStatePrototypes(writer, machineName, syntax, machine);
        writer.writeLine("");
        writer.writeLine("/* Prototype of the state machine function */");
        writer.writeLine(stateMachineFunctionDecl(syntax, machineName));
        writer.writeLine("");
        writer.writeLine("");
        writeResetPrototype(writer, machineName, syntax);

        // Reset-history prototypes are written only when the hierarchy reports history.
        if (machine.getHierarchy().hasHistory())
        {
            writer.writeLine("");
            writer.writeLine("/* Helper(s) to reset history */");
            writer.write(resetHistoryPrototypes(writer, 0, machineName, machine.getHierarchy().getRootState(), machine, syntax));
        }
        writer.writeLine("");
        writer.writeLine("/* Helper(s) to find out if the machine is in a certain state*/");
        writer.write(isInStatePrototypes(writer, 0, machineName, machine, syntax));
        writeStateMacros(writer, machineName, syntax, machine);
        writer.writeLine("");
        writer.writeLine("");
        writer.writeLine("/* Helper returning the innermost active state.*/");
        // Takes the instance as a const pointer (nonConst false), or "void" when instance pointers
        // are off.
        writer.writeLine(machineName.toUpperCase()+"_STATES_T "+machineName+"GetInnermostActiveState("+instanceParamDecl(machineName, syntax, false, true)+");");
    }
    

    /**
     * Write macros to test if the instance is in a certain state.
     * @param writer
     * @param machineName
     * @param context
     * @param machine
     */
    protected void writeStateMacros(CodeWriter writer, String machineName, SyntaxEmitter context, StateMachine machine)
    {
        writer.writeLine("");
        writer.writeLine("");
        writer.writeLine("/* Macros to test if the machine is in a certain state. */");
        // For each non-pseudo state, collectPath fills the path. Every path entry except the last
        // contributes a test that its parent's state variable holds that entry. Entries directly
        // under the root use the bare stateVarName, and deeper entries append the parent's name.
        // The tests are joined with "&&", so three path entries give two tests and one "&&".
        for (State s: machine.getHierarchy().getAllStates())
        {
            if (s.isPseudoState())
                continue;
            List<State> path= new ArrayList<State>();
            machine.getHierarchy().collectPath(s, path);
            String line="#define "+machineName.toUpperCase()+"_IS_IN_"+s.getName().toUpperCase()+"(instance)((";
            for (int i=0; i<path.size()-1; ++i)
            {
                String stateVar= context.stateVarName();
                if (path.get(i).getParent()!=machine.getHierarchy().getRootState())
                    stateVar+=path.get(i).getParent().getName();
                line+="((&instance)->"+stateVar+"=="+path.get(i).getName()+")";
                if (i<path.size()-2)
                    line+="&&";
            }
            // The combined condition is mapped to the configured true and false literals.
            line+=") ? ("+CodegenConfig.getInstance().getBoolTrue()+") : ("+CodegenConfig.getInstance().getBoolFalse()+"))";
            writer.writeLine(line);
        }
    }

    protected void writeResetPrototype(CodeWriter writer, String machineName, SyntaxEmitter context) {
        writer.writeLine("/* Prototoye of the reset machine function */");
        // Reset needs a writable instance, so nonConst is true; without instance pointers the list
        // becomes "void".
        writer.writeLine("void "+machineName+"ResetMachine("+instanceParamDecl(machineName, context, true, true)+");");
    }
    
    /**
     * Writes the prototypes of the change state functions.
     * @param writer
     * @param machineName
     */
    protected void writeChangeStatePrototypes(CodeWriter writer, String machineName, SyntaxEmitter context, StateMachine machine) {
        // Prototypes are needed only when change-to-state code is not inlined. The generic
        // ChangeToState prototype is followed by one prototype per composite state.
        if (!CodegenConfig.getInstance().isInlineChangeToStateCode())
        {
            writer.writeLine("");
            writer.writeLine("/* Prototypes for the change state function */");
            writer.write(changeStatePrefix()+machineName.toLowerCase()+"ChangeToState("+instanceTypeArg(machineName, true, context)+machineName.toUpperCase()+"_STATES_T state);\n");
            writer.write(changeStatePrototypesFor(machineName, machine.getHierarchy().getRootState(), machine, context));
        }
    }

    protected void writeHistoryResetHelpers(CodeWriter writer, String machineName, StateMachine machine) {
        // Macros are emitted only when the machine has more than one state.
        if (machine.getStateCount()>1)
        {
            writer.writeLine("/* Helper(s) to reset history */");
            writer.write(historyResetMacros(machineName, machine.getHierarchy().getRootState(), machine));
        }
    }
    
    protected void writeInstanceSizeFunction(CodeWriter writer, String machineName, SyntaxEmitter context) {
        writer.writeLine("");
        writer.writeLine("/* Get size of instance variable. */");
        // sizeOfPrototype and initMachinePrototype write no terminator, so the semicolon is added
        // here; the implementation side can reuse them with a body.
        sizeOfPrototype(machineName, writer, context);
        writer.writeLine(";");
        writer.writeLine("");
    }

    protected void writeInitPrototype(CodeWriter writer, String machineName, SyntaxEmitter context) {
        writer.writeLine("");
        writer.writeLine("/* Init function of the state machine. Must be called once before using any other function. */");
        initMachinePrototype(machineName, writer, context);
        writer.writeLine(";");
        writer.writeLine("");
    }

    /**
     * Writes prototypes of user functions to the header file
     * @param writer
     * @param machineName
     * @param context
     */
    protected void writeUserFunctions(CodeWriter writer, String machineName, SyntaxEmitter context) {
        writer.writeLine("");
        if (!CodegenConfig.getInstance().userFunctions.isEmpty())
            writer.writeLine("/* user defined functions */");
        // Set to true and not changed in this method, so every prototype begins with the instance
        // parameter text, which is empty when instance pointers are off.
        boolean firstParamVarInstance=true;
        for (UserFunction func: CodegenConfig.getInstance().userFunctions)
        {
            writer.write(func.getReturnType()+" "+func.getName()+"(");
            if (firstParamVarInstance)
            {
                String instanceParam= instanceParamDecl(machineName, context, true, false);
                // A comma follows the instance parameter only when more parameters follow and the
                // instance text is not empty.
                if (!func.getParameters().isEmpty()){
                    writer.write(instanceParam);
                    if (!instanceParam.isEmpty())
                        writer.write(", ");
                } else // parameterless: only the instance parameter, if any
                    writer.write(instanceParam);
            }
            // Without instance pointers a parameterless function gets "void", for example "int
            // f(void);". With instance pointers it falls through and closes right after the
            // instance parameter.
            if (func.getParameters().isEmpty()&&(!CodegenConfig.getInstance().isUseInstancePointer()))
            {
                writer.writeLine("void);");
                writer.writeLine("");
                continue;
            }
            for (Iterator<InstanceVariable> iter=func.getParameters().iterator();iter.hasNext();)
            {
                InstanceVariable param= iter.next();
                writer.write(param.type+" "+param.name);
                if (iter.hasNext())
                    writer.write(", ");
            }
            writer.writeLine(");");
            writer.writeLine("");                
        }
        if (!CodegenConfig.getInstance().userFunctions.isEmpty())
            writer.writeLine("/* end user defined functions */");
    }


    /**
     * Writes string literal to initialize the instance data variable typically when the user definied variables/constants can be initialized.
     * This is done as #defines for macro expansion.
     * 
     * @param writer
     * @param inst
     * @param machine
     * @throws CodeGenException 
     */
    protected void writeInstanceDataInit(CodeWriter writer, String machineName, StateMachine machine, List<InstanceVariable> inst) throws CodeGenException {
        writer.writeLine("");
        writer.writeLine("/* Helper to initialize the machine's instance data */");
        // Initializers follow the struct member order: the init indicator 1, the top state
        // variable, nested state variables from stateVarInitCode, user attributes, and then
        // instance id 0. Every line but the last ends in ",\\" to continue the macro.
        writer.writeLine("#define "+machineName.toUpperCase()+"_INSTANCEDATA_INIT {\\");
        writer.writeLine(writer.indent(1)+"1,\\"); // init indicator of the instance
        // The top-level state variable starts at the root's initial substate.
        State topInit= machine.getInitialSubstate(machine.getHierarchy().getRootState());
        String initString= "("+machineName.toUpperCase()+"_STATEVAR_T) "+topInit.getName()+" /* set init state of top state */,\\\n";
        writer.write(writer.indentBlock(initString+stateVarInitCode(machineName, machine.getHierarchy().getRootState(), machine), 1, false));
        for (InstanceVariable instAttribute: inst)
        {
            // The order of checks decides the initializer: structured composites get {0}, shared
            // associations get NULL, arrays get {0}, user-defined types get {0}, and only the rest
            // use their own initValue.
            if (instAttribute.isStructured() && instAttribute.getKind()==InstanceVariable.AttributeKind.COMPOSITE) 
            {
                writer.writeLine(writer.indent(1)+"{0} /* user defined composition "+instAttribute.name + " */,\\");
            }
            else if (instAttribute.getKind()==InstanceVariable.AttributeKind.SHARED)
            {
                writer.writeLine(writer.indent(1)+"NULL /* user defined association "+instAttribute.name + " */,\\");                
            }
            else if (instAttribute.getArraySize()>0)
            {
                writer.writeLine(writer.indent(1)+ "{0} /* init for array of user defined attribute "+instAttribute.name + " */,\\");
            } 
            else if (instAttribute.isUserDefined())
            {
                writer.writeLine(writer.indent(1)+ "{0} /* init for user defined attribute "+instAttribute.name + " */,\\");
            } 
            else
            {
                writer.writeLine(writer.indent(1)+ instAttribute.initValue + " /* init for user defined attribute "+instAttribute.name + " */,\\");
            }                
        }
        writer.write(writer.indent(1)+"0 /* instance id */ ");
        writer.writeLine("} ");
        writer.writeLine("");
    }
    
    /**
     * iterator over all states to produce those macro functions.
     * @param parent
     * @return
     */
    protected String historyResetMacros(String machineName, State parent, StateMachine machine)
    {
        // Recurses depth-first into composite children. Example: composite "Run" with initial
        // substate "Idle" in machine "motor" yields "#define MOTOR_RESET_HISTORY_RUN(instance)
        // ((&(instance))->stateVarRun=Idle)".
        String macroContent1="";
        for (State state: machine.getHierarchy().getChildren(parent, false))
        {
            if (state.isComposite())
            {
                State initState= machine.getInitialSubstate(state);
                macroContent1+="#define "+machineName.toUpperCase()+"_RESET_HISTORY_"+state.getName().toUpperCase()+"(instance) ((&(instance))->stateVar"+state.getName()+"="+initState.getName()+")\n";
                macroContent1+=historyResetMacros(machineName, state, machine);
            }
        }
        return macroContent1;
    }
    
    /**
     * Get the prototypes of the change state helpers
     * @param machineName name of the machine
     * @param parent current state containing potentially history states
     * @return prototypes
     */
    protected String changeStatePrototypesFor(String machineName, State parent, StateMachine machine, SyntaxEmitter context)
    {
        String protos="";
        for (State state: machine.getHierarchy().getChildren(parent, false))
        {
            if (state.isComposite())
            {
                // Each composite gets its own change-state prototype taking the machine's state
                // enum, and its composite children follow it.
                protos+=changeStatePrefix()+machineName.toLowerCase()+"ChangeToState"+state.getName()+"("+instanceTypeArg(machineName, true, context)+machineName.toUpperCase()+"_STATES_T state);\n";
                protos+=changeStatePrototypesFor(machineName, state, machine, context);
            }
        }
        return protos;
    }
    
    /**
     * Emits one initializer per composite state and per region, in the depth-first order of
     * getChildren, following the top-level entry written by writeInstanceDataInit.
     */
    protected String stateVarInitCode(String machineName, State parent, StateMachine machine) throws CodeGenException {
        String initString="";
        for (State state:machine.getHierarchy().getChildren(parent, false))
        {
            if (state.isComposite()) // history state, dive into it
            {
                State initState= machine.getInitialSubstate(state);
                initString+="("+machineName.toUpperCase()+"_STATEVAR_T) "+initState.getName()+" /* set init state of "+state.getName()+" */,\\\n";
                initString+=stateVarInitCode(machineName, state, machine);
            } else if (state.hasRegions())
            {
                for (Iterator<Transition> iter= state.getRegions().iterator();iter.hasNext();)
                {
                    Transition exit= iter.next();
                    // A region must belong to this state; any other parent prints a message and
                    // ends the process with status 1.
                    if (state.equals(exit.getParent()))
                    {
                        // A region is entered at the initial substate of its own root.
                        State initState= exit.getInitialSubstate(exit.getHierarchy().getRootState());
                        initString+="("+machineName.toUpperCase()+"_STATEVAR_T) "+initState.getName()+" /* set init state of "+exit.getName() +" */,\\\n";
                    } else
                    {
                        System.out.println("Fatal Error getStateVarInitCode. Issue a bug report with a simple statediagram.model causing this problem.");
                        System.exit(1);
                    }
                    // The recursion passes the region as the machine, so composites nested inside
                    // the region are covered too.
                    initString+=stateVarInitCode(machineName, exit.getHierarchy().getRootState(), exit);
                }
            }
        }
        return initString;
    }
    
    /**
     * Get prototypes indicating if the current machine is in a certain state included sub statechart
     * @param machineName name of the current machine
     * @param nestingLevel
     * @return
     */
    protected String isInStatePrototypes(CodeWriter writer, int nestingLevel, String machineName, StateMachine machine, SyntaxEmitter context) {
        String protos="";
        CodegenConfig config= CodegenConfig.getInstance();
        for (State state: machine.getHierarchy().getAllStates())
        {
            if (state.isPseudoState())
                continue;
            // One bool-returning prototype per non-pseudo state, taking a const instance pointer.
            // States inside regions are added by recursing into each region at the same nesting
            // level.
            protos+=writer.indent(nestingLevel)+config.getBoolType()+" "+machineName+"IsIn"+state.getName()+"("+instanceParamDecl(machineName, context, false, true)+");\n";
            if (state.hasRegions())
                for (Transition t: state.getRegions())
                    protos+=isInStatePrototypes(writer, nestingLevel, machineName, t, context);
        }
        return protos;
    }
    /**
     * Generates the prefix part for a ChangeState* function,
     * taken from the ChangeStateFunctionPrefixHeader property.
     */
    protected String changeStatePrefix()
    {
        // The configured prefix is followed by a space, so it can be placed directly before the
        // function name.
        return CodegenConfig.getInstance().getUserProperties().getProperty("ChangeStateFunctionPrefixHeader")+" ";
    }
    
    /**
     * Get the prototypes of the reset history helpers
     * @param machineName name of the machine
     * @param parent current state containing potentially history states
     * @return prototypes
     */    
    protected String resetHistoryPrototypes(CodeWriter writer, int nestingLevel, String machineName, State parent, StateMachine machine, SyntaxEmitter context)
    {
        String protos="";
        for (State state: machine.getHierarchy().getChildren(parent, false))
        {
            if (state.isComposite())
            {
                // Resetting history modifies the instance, so the pointer is non-const.
                protos+=writer.indent(nestingLevel)+"void "+machineName+"ResetHistory"+state.getName()+"("+instanceParamDecl(machineName, context, true, true)+");\n";
                protos+=resetHistoryPrototypes(writer, nestingLevel, machineName, state, machine, context);
            }
        }
        return protos;
    }

    protected String instanceTypeArg(String machineName, boolean appendComma, SyntaxEmitter context)
    {
        // With instance pointers this yields the instance type, "*" and the instance variable
        // name, plus ", " when appendComma is set. Otherwise it is empty, and a change-state
        // prototype reads "(MOTOR_STATES_T state)".
        if (CodegenConfig.getInstance().isUseInstancePointer())
        {
            String instanceParam="";
            instanceParam=instanceTypeName(machineName)+"*"+context.instanceVarName();
            if (appendComma)
                instanceParam+=", ";
            return instanceParam;
        } else
            return "";
    }
    
    /**
     * @param syntax
     * @param machineName
     * @return
     */
    public String stateMachineFunctionDecl(SyntaxEmitter syntax, String machineName){
        // The declaration is the return type or prefix, the machine name, and the parameter list
        // from machineParamList.
        return returnOrPrefix(syntax, machineName)+machineName+"("+machineParamList(machineName, syntax)+");";
    }

    /**
     * @param context
     * @param machineName
     * @return
     */
    protected String returnOrPrefix(SyntaxEmitter context, String machineName) {
        String notSupported="";
        String returnStatement="";
        
        // With ReturnEventProcessed, the return type is the machine's safe identifier, which
        // writeTypedefs defines as the uint8 type. Otherwise the configured prefix and a space are
        // used. When both are set, a warning is printed and the identifier is kept.
        if (CodegenConfig.getInstance().isReturnEventProcessed())
            returnStatement= context.toSafeIdentifier(machineName);
        String prefix= CodegenConfig.getInstance().getStateMachineFunctionPrefixHeader();
        if (returnStatement.length()!=0&&prefix.length()!=0)
        {
            System.out.println("Warning: conflicting configuration flags");
            System.out.println("Both flags ReturnEventProcessed and StateMachineFunctionPrefixHeader are set.");
            System.out.println("This might be wanted. But if not set ReturnEventProcessed to 'No' or StateMachineFunctionPrefixHeader to an empty string");
            System.out.println("ReturnEventProcessed has priority");
            returnStatement+=notSupported;
        }
        else if (returnStatement.length()!=0)
            returnStatement+=notSupported;
        else
            returnStatement=prefix+" ";
        return returnStatement;
    }
    
    /**
     * @param writer
     * @param machineName
     * @param context
     */
    protected void writeTypedefs(CodeWriter writer, String machineName, SyntaxEmitter context) {

        writer.writeLine("");
        writer.writeLine("");
        writer.writeLine("");
        writer.writeLine("");
        writer.writeLine("");
        writer.writeLine("");
        writer.writeLine("/* Predefined types required by the codegen. You can provide your own  */");
        writer.writeLine("/* definitions by setting the following define somewhere in your built env. */");
        // The guard name depends on the underscore flag; defining it in the build skips these
        // typedefs so the user can supply their own.
        if (CodegenConfig.getInstance().isUseUnderlineForIncludeProtection())
        {
            writer.writeLine("#ifndef __PROVIDE_OWN_"+machineName.toUpperCase()+"_STATEMACHINE_TYPES__");
        }
        else
        {
            writer.writeLine("#ifndef PROVIDE_OWN_"+machineName.toUpperCase()+"_STATEMACHINE_TYPES");
        }
        writer.writeLine(writer.indent(1)+"typedef "+CodegenConfig.getInstance().getUint8Type()+" "+machineName.toUpperCase()+"_ENTRY_FLAG_T;");
        writer.writeLine(writer.indent(1)+"typedef "+machineName.toUpperCase()+"_STATES_T "+machineName.toUpperCase()+"_STATEVAR_T;");
        writer.writeLine(writer.indent(1)+"typedef "+CodegenConfig.getInstance().getUint8Type()+" "+machineName.toUpperCase()+INSTANCE_ID_TYPE_SUFFIX+";");
        // This typedef gives the type that returnOrPrefix uses as the machine function's return
        // type.
        writer.writeLine(writer.indent(1)+"typedef "+CodegenConfig.getInstance().getUint8Type()+" "+context.toSafeIdentifier(machineName)+";");
        // The event type typedef is written only when EventDeclarationType equals "DEFINE",
        // ignoring case.
        if (CodegenConfig.getInstance().getUserProperties().getProperty("EventDeclarationType").compareToIgnoreCase("DEFINE")==0)
        {
            String eventType=CodegenConfig.getInstance().getUserProperties().getProperty("EventTypeInCaseOfDefine");
            writer.writeLine(writer.indent(1)+"typedef "+eventType+" "+machineName.toUpperCase()+"_EVENT_T;");
        }
        writer.writeLine("#endif");
        writer.writeLine("");
    }

    /** Writes the enum listing all of the states */
    protected void writeStateEnum(CodeWriter writer, String machineName, StateMachine machine) {
        writer.writeLine("/* State definitions */");
        writer.writeLine("typedef enum{");
        List<String> states=machine.getStateNames(true);
        
        if (CodegenConfig.getInstance().isUseHammingCodesForStates())
        {
            try {
                // states.size()+1 codes are requested because the LAST_STATE sentinel also
                // receives a code. Each enumerator gets an explicit value.
                HammingCode hammingCode = new HammingCode(states.size()+1, CodegenConfig.getInstance().getHammingDistance());
                int stateIndex=0;
                for (String s: states)
                {
                    writer.writeLine(writer.indent(1)+s+" = "+hammingCode.getCode(stateIndex++)+",");
                }
                    writer.writeLine(writer.indent(1)+"__"+machineName.toUpperCase()+"_LAST_STATE__ = "+hammingCode.getCode(stateIndex++));
            } catch (Exception e) {
                System.out.println("Internal error during creation of the state enum. Submit a bug report");
            }
        } else
        {
            for (String s: states)
            {
                writer.writeLine(writer.indent(1)+s+",");
            }
            // Without Hamming codes, values are implicit, so with three states they are 0, 1 and
            // 2, and the sentinel is 3, the state count.
            writer.write(writer.indent(1)+"__"+machineName.toUpperCase()+"_LAST_STATE__");
        }
        writer.writeLine("} "+machineName.toUpperCase()+"_STATES_T;");

    }

    /**
     * returns instance data type as string
     * @return instance data type
     */
    static String instanceTypeName(String machineName)
    {
        // Both forms end in a space, so callers can append "*" directly.
        if (CodegenConfig.getInstance().isUseTypedefForInstanceData())
            return machineName.toUpperCase()+"_INSTANCEDATA_T ";
        else
            return "struct "+machineName.toUpperCase()+"_INSTANCEDATA ";
    }
    


    protected void initMachinePrototype(String machineName, CodeWriter writer, SyntaxEmitter context) {
        String instancePointer= instanceParamDecl(machineName, context, true, true);
        // instanceParamDecl returns "void" when instance pointers are off. Because instId is
        // always a parameter, that "void" is dropped, giving for example "void
        // motorInitMachine(MOTOR_INST_ID_T instId)".
        if (instancePointer.equalsIgnoreCase("void"))
            writer.write("void "+machineName+"InitMachine("+machineName.toUpperCase()+INSTANCE_ID_TYPE_SUFFIX+
                " instId)");
        else
            writer.write("void "+machineName+"InitMachine("+instancePointer+", "+machineName.toUpperCase()+INSTANCE_ID_TYPE_SUFFIX+
                " instId)");
    }
    
    protected void sizeOfPrototype(String machineName, CodeWriter writer, SyntaxEmitter context) {
        writer.write("size_t "+machineName+"SizeOf(void)");
    }
    
    
    /**
     * Get the argument list as string
     */
    protected String machineParamList(String machineName, SyntaxEmitter context)
    {
        CodegenConfig config= CodegenConfig.getInstance();
        String machineParamList="";

        // The two HSM flags select one of four lists: instance only, event only, instance then
        // event, or "void" when neither is set. A user-defined instance type becomes "<type>*
        // userInstanceVar", and a user event type becomes "<type> *userData". Example with both
        // flags and no user types: "MOTOR_INSTANCEDATA_T *<instance var>, MOTOR_EVENT_T  <event
        // param>".
        if (hasUserInstanceOnly())
        {// case user defined instance pointer only
            // check if user has defined his own type
            String instanceParam= config.getHsmFunctionUserDefinedParameter();
            if (instanceParam.length()==0)
                instanceParam=instanceTypeName(machineName)+"*"+context.instanceVarName();
            else
                instanceParam+="* userInstanceVar";
            machineParamList+=instanceParam;
        } else if (hasUserDataOnly()) // case just event parameter 
        { // only user event parameter
            String userEventParam= config.getHsmFunctionUserDefinedEventParameter();
            if (userEventParam.length()==0)
                machineParamList+=machineName.toUpperCase()+"_EVENT_T  "+context.eventParamName(machineName);
            else
                machineParamList+=userEventParam+" *userData";
        } 
        else if (hasUserInstanceAndData()) // case instance data pointer and user defined event parameter
        { // the event parameter and the instance pointer
            String instanceParam= config.getHsmFunctionUserDefinedParameter();
            if (instanceParam.length()==0)
                instanceParam=instanceTypeName(machineName)+"*"+context.instanceVarName();
            else
                instanceParam+="* userInstanceVar";
            String userEventParam= config.getHsmFunctionUserDefinedEventParameter();
            if (userEventParam.length()==0)
                userEventParam=machineName.toUpperCase()+"_EVENT_T  "+context.eventParamName(machineName);
            else
                userEventParam+=" *userData";
            machineParamList+=instanceParam+", "+userEventParam;
        }
        else
            machineParamList="void";
        return machineParamList;
    }


    /**
     * This and the next two predicates are mutually exclusive; together with the final else in
     * machineParamList they cover all four flag combinations.
     */
    protected boolean hasUserInstanceAndData() {
        CodegenConfig config= CodegenConfig.getInstance();
        return config.isHsmFunctionWithEventParameter()&&config.isHsmFunctionWithInstanceParameters();
    }


    protected boolean hasUserDataOnly() {
        CodegenConfig config= CodegenConfig.getInstance();
        return config.isHsmFunctionWithEventParameter()&&!config.isHsmFunctionWithInstanceParameters();
    }


    protected boolean hasUserInstanceOnly() {
        CodegenConfig config= CodegenConfig.getInstance();
        return config.isHsmFunctionWithInstanceParameters()&&!config.isHsmFunctionWithEventParameter();
    }
    
    protected String entryFunctionName(State state)
    {
        // Example: state "Idle" yields "idleEntry".
        return state.getName().toLowerCase()+"Entry";
    }

    
    /** get the instance parameter, subject to the configured flags.
     * 
     * If the useInstancePointer flag is set a declaration with pointers is generated.
     * If the useInstancePointer flag is not set the parameter is completely empty.
     * @param machineName
     * @param context
     * @param nonConst
     * @param voidIfEmpty
     * @return
     */
    protected String instanceParamDecl(String machineName, SyntaxEmitter context, boolean nonConst, boolean voidIfEmpty) {
        CodegenConfig config= CodegenConfig.getInstance();
        String instanceParam=null;
        // With pointers, nonConst false gives "const <type>* const <name>", a constant pointer to
        // read-only data, and nonConst true drops the leading const. Without pointers, voidIfEmpty
        // picks "void" for a standalone parameter list, or "" where other parameters or text may
        // follow.
        if (config.isUseInstancePointer())
        {
            String access="";
            if (!nonConst)
                access="const ";
            instanceParam=access+instanceTypeName(machineName)+"* const "+context.instanceVarName();
        } else
            if (voidIfEmpty)
                instanceParam= "void";
            else
                instanceParam="";
        return instanceParam;
    }
}
