package statediagram.codegen.output;

import codegen.CodegenConfig;
import util.CodeWriter;
import statediagram.emit.AbstractMachineGen;
import statediagram.emit.LabelEmitter;
import statediagram.emit.SyntaxEmitter;
import statediagram.model.Transition;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition2;
import statediagram.simulator.EventInfo;

/**
 * Provides syntactic utilities for C code generation
 * <pre>
 * Renders switch/case blocks, comments, access to the instance data,
 * function parameters and trace calls of the generated C code.
 * </pre>
 * 
 * @see statediagram.emit.SyntaxEmitter
 **/
public class CStyleSyntax implements SyntaxEmitter
{

	CodeWriter buffer;

	// ----------------------------------------------------------------------------
	public CStyleSyntax()
	{
        buffer = new CodeWriter();
	}

	// ----------------------------------------------------------------------------
	@Override
	public String instanceArg(boolean comma)
	{
		// This local buffer hides the CodeWriter field of the same name.
		StringBuffer buffer = new StringBuffer("");
		// Without an instance pointer the result is empty, whatever the comma flag is.
		if(CodegenConfig.getInstance().isUseInstancePointer())
		{
			/* name of the instance variable, optionally followed by a comma */
			buffer.append(instanceVarName());
			if(comma)
			{
			    buffer.append(",");
			}
		}
		return buffer.toString();
	}

	// ----------------------------------------------------------------------------
	@Override
	public String entryAction(State s)
	{
		StringBuffer buffer = new StringBuffer("");
		if(s != null)
		{
			if(s.hasEntryAction())
			{
			    buffer.append(s.getEntryAction());
			    buffer.append("\n");
			}
		}
		return buffer.toString();
	}

	// ----------------------------------------------------------------------------
	@Override
	public String stateHeader(State s, StateMachine machine)
	{
	    return this.stateDeclaration(s, null);
	}
	
	// ----------------------------------------------------------------------------
	@Override
	public String doAction(State s)
	{
        StringBuffer buffer = new StringBuffer("");
        if(s != null)
        {
            if(s.hasDoAction())
            {
                buffer.append(s.getDoAction());
                buffer.append("\n");
            }
        }
        return buffer.toString();
	}
	
	// ----------------------------------------------------------------------------
	@Override
	public String exitAction(State s)
	{
		StringBuffer buffer = new StringBuffer("");
		if(s != null)
		{
			if(s.hasExitAction())
			{
                buffer.append(s.getExitAction());
                buffer.append("\n");
			}
		}
		return buffer.toString();
	}

	// ----------------------------------------------------------------------------
	@Override
	public String validationHandlerCall(String from, String to, String machineName)
	{
		// The instance id is always read through the instance data itself (scope NONE), not
		// through its copy.
		return machineName + "ValidationHandler(" + from + ", " + to + ", " + renderDefinition(AbstractMachineGen.StateVarScope.NONE) + "inst_id);";
	}

	// ----------------------------------------------------------------------------
	@Override
	public String caseEnd(String piMachineName)
	{
		// Closes one case of the switch with a comment that names it.
		return "break; " + commentStart() + " end of case " + piMachineName + " " + commentEnd();
	}

	// ----------------------------------------------------------------------------
	/**
	 *  Start of a comment
	 * 
	 * @return comment start tag
	 */
	@Override
    public String commentStart()
    {
        return "/*";
    }
	   
	// ----------------------------------------------------------------------------
	/**
	 *  This tag is written at the end of a line with a normal comment in it
	 * 
	 * @return tag
	 */
    @Override
    public String commentEnd()
    {
        return " */";
    }

	// ----------------------------------------------------------------------------
	/**
	 * Separator, a single space in C.
	 *
	 * @return separator
	 **/
	@Override
	public String blockEnd()
	{
		return " ";
	}

	// ----------------------------------------------------------------------------
	/**
	 * Empty in C.
	 *
	 * @return empty string
	 **/
	@Override
	public  String closingBrace()
   {
       return "";
   }
   
	// ----------------------------------------------------------------------------
	/**
	 * Empty in C.
	 *
	 * @return empty string
	 **/
    @Override
	public  String stateConstPrefix()
   {
       return "";
   }

	// ----------------------------------------------------------------------------
	/**
	 * Returns the opening brace of a function body. If the function has a user
	 * defined instance parameter, the pointer to the instance data is declared and set.
	 *
	 * @param machineName name of the state machine
	 * @return start of the function body
	 **/
	@Override
	public String handlerBodyStart(String machineName)
	{
		StringBuffer buffer = new StringBuffer("");
        buffer.append("{");
        
		if(CodegenConfig.getInstance().getHsmFunctionUserDefinedParameter().length() != 0)
		{
			if(CodegenConfig.getInstance().isHsmFunctionWithInstanceParameters())
			{
				/* Dereference the global pointer structure */
			    buffer.append(this.buffer.newline());
				// Declares a local pointer named like the instance variable and points it at the
				// member of userInstanceVar with that same name.
				buffer.append(this.buffer.indent(1)+GeneratorBase.instanceTypeName(machineName)+"*"+instanceVarName()+"; /* ptr to instance data */"+this.buffer.newline());
                buffer.append(this.buffer.indent(1)+"/* Set instance var once */"+this.buffer.newline());
                buffer.append(this.buffer.indent(1)+instanceVarName()+"=&(userInstanceVar->"+instanceVarName()+");"+this.buffer.newline());
                buffer.append(this.buffer.newline());
			}
		}
	       
		return buffer.toString();
	}

	// ----------------------------------------------------------------------------
	/**
	 * The prefix of a call of a region function
	 *
	 * @return prefix
	 **/
	@Override
	public String memberPrefix()
	{
		/* C calls the region functions directly */
		return "";
	}

	// ----------------------------------------------------------------------------
	/**
	 * Renders the case label of a state
	 * 
	 * @param state state to render
	 * @param machine State Machine we are building (not used)
	 * @return case label
	 **/
	@Override
	public String stateDeclaration(State state, StateMachine machine)
	{
        // The case label is the plain state name, so the state names must be valid C identifiers
        // that are declared as constants.
        return "case " + state.getName() + ":";
    }
	
	// ----------------------------------------------------------------------------
	/**
	 * Returns the name of the instance data variable.
	 * The configured postfix is appended if the instance variable is prefixed with the machine name.
	 * 
	 * @return name of the instance variable
	 **/
	@Override
	public String instanceVarName()
	{
	    // The base name is instanceVar; with the machine-name prefix option the configured postfix
	    // is appended with its first letter in upper case.
	    String name = "instanceVar";

	     /* May start with upper case */
        if(CodegenConfig.getInstance().isPrefixInstanceVarWithMachineName())
        {
            String other = CodegenConfig.getInstance().getOtherAttributePostfix();
            // Throws when the configured postfix is empty, because charAt(0) has no character to
            // read.
            char firstChar = Character.toUpperCase(other.charAt(0));
            name += firstChar+other.substring(1);
        }
        return name;
    }

	// ----------------------------------------------------------------------------
	/**
	 * Renders how to access the state variable
	 *
	 * @param useCopy which instance (original or copy) is accessed
	 * @return state variable access
	 **/
	@Override
	public String renderAccess(AbstractMachineGen.StateVarScope useCopy )
	{
		// Combines the instance access with the state variable name, e.g. "instanceVar->stateVar"
		// when the instance pointer is used.
		return renderDefinition(useCopy) + stateVarName();
	}

	// ----------------------------------------------------------------------------
    /**
     * Renders the operator to access a member of the instance data
     *
     * @return member access operator
     **/
    @Override
    public String newline()
    {
        if(CodegenConfig.getInstance().isUseInstancePointer())
        {
            return "->";
        }
        else
        {
            return ".";
        }
    }
    // ----------------------------------------------------------------------------
    /**
     * Name of the state variable
     *
     * @return state variable name
     **/
	@Override
	public String stateVarName()
	{
		return "stateVar";
	}

	// ----------------------------------------------------------------------------
	/**
	 * Returns the access to the instance data (or its copy) including the member access operator
	 * 
	 * @param localCopyVariable which instance (original or copy) is accessed
	 * @return access to the instance data
	 **/
	@Override
	public String renderDefinition(AbstractMachineGen.StateVarScope localCopyVariable)
	{
		// AMPERSAND_COPY takes the address of a local copy struct, so the copy is reached through
		// -> even though it is not a pointer itself.
		if(localCopyVariable.equals(AbstractMachineGen.StateVarScope.AMPERSAND_COPY)) //AmpersandCopy
		{
		    /* 'Copy' of instance pointer */
		    if(CodegenConfig.getInstance().isUseInstancePointer())
	        {
	            return  "(&"+instanceVarName()+"Copy)->";
	        }
            else
	        {
	            /* for some local variable */
	            return  instanceVarName()+"Copy."; 
	        }
		}
		else if(localCopyVariable.equals(AbstractMachineGen.StateVarScope.NONE))
	    {
	            /* instance pointer */
	            if(CodegenConfig.getInstance().isUseInstancePointer())
	            {
	                return  instanceVarName()+"->"; 
	            }
	            else
	            {
	                /* for some local variable */
	                return  instanceVarName()+"."; 
	            }
	    }
		else /* local copy */
		{
		    /* 'Copy' of instance pointer */
	            if(CodegenConfig.getInstance().isUseInstancePointer())
	            {
	                // COPY uses the copy parameter as it is; with the instance pointer it is
	                // already a pointer.
	                return  instanceVarName()+"Copy->"; 
	            }
	            else
	            {
	                /* for some local (Copy) variable */
	                return  instanceVarName()+"Copy."; 
	            }
		}
	}

	// ----------------------------------------------------------------------------
	/**
	 * Returns the storage class of generated functions
	 *
	 * @return storage class
	 **/
	@Override
	public  String handlerPrefix()
   {
       return "static ";
   }

	// ----------------------------------------------------------------------------
	/**
	 * Returns the closing brace of a function body
	 * 
	 * @return closing brace
	 **/
	@Override
	public String handlerBodyEnd()
	{
	    StringBuffer string = new StringBuffer("");
		string.append("}");
	       return string.toString();
	}

	// ----------------------------------------------------------------------------
	/**
	 * Returns string for handling lines to enable trace
	 *
	 * @param t transition
	 * @param trigger - name of event
	 * @param eventInfo provides the trace code
	 * @return string for handling lines to enable trace.
	 */
	@Override
	public String eventHandler(Transition2 t, String trigger, EventInfo eventInfo)
	{
		/* Add Trace event ? */
		if(CodegenConfig.getInstance().isTraceEnabled())
		{
			// Without the trace option this returns null, so callers must check for null before
			// writing the line.
			return "TraceEvent("+renderDefinition(AbstractMachineGen.StateVarScope.NONE)+"inst_id, "+eventInfo.getEventNumber(t, trigger)+"U);";
		}
		else
		{
			return null;
		}
	}

	// ----------------------------------------------------------------------------
	@Override
	public String transitionCall(State from, State to, Transition2 eventInfo)
	{
			// Always null; no transition call is written for C.
			return null;
	}

	// ----------------------------------------------------------------------------
	/**
	 * Returns string for handling lines to enable trace
	 *
	 * @param code trace code
	 * @return string for handling lines to enable trace.
	 */
	@Override
	public String traceCall(int code)
	{
		/* Add Trace event ? */
		if(CodegenConfig.getInstance().isTraceEnabled())
		{
			return "TraceEvent("+renderDefinition(AbstractMachineGen.StateVarScope.NONE)+"inst_id, "+code+"U);";
		}
		else
		{
			return null;
		}
	}

	// ----------------------------------------------------------------------------
	/**
	 * Returns the start of the switch statement on the state variable
	 *
	 * @param stateName name appended to the state variable access
	 * @return start of the switch statement
	 */
	@Override
	public String switchStart(String stateName)
	{
        StringBuffer buffer = new StringBuffer();
        buffer.append("switch (");
        buffer.append(renderAccess(AbstractMachineGen.StateVarScope.NONE));
	    // The state name is appended right after the state variable access, so it acts as a name
	    // suffix.
	    return buffer.toString()+stateName+") {";
	}

	// ----------------------------------------------------------------------------
	/**
	 * Returns the default branch and the end of the switch statement
	 *
	 * @param stateName name of state
	 * @return end of the switch statement
	 */
	@Override
	public String switchEnd(String stateName)
	{
		StringBuffer buffer = new StringBuffer();
		/* default branch of the switch statement */
		buffer.append(this.buffer.indent(1)+"default:\n");
		String baseClassMachine = CodegenConfig.getInstance().getBaseClassMachine();
		// A configured base class text replaces the blank default branch and is indented by two
		// levels.
		if(baseClassMachine != null)
		{
		    buffer.append(this.buffer.indentBlock(baseClassMachine, 2, false));
		    buffer.append("\n");
		}
		else
		{
		    buffer.append(this.buffer.indent(2)+commentStart()+" Intentionally left blank" + commentEnd()+"\n");
		}
		 buffer.append(this.buffer.indent(1)+"break;\n");
		 buffer.append("} "+commentStart()+" end switch "+stateName +commentEnd());
		return buffer.toString();
	}

	// ----------------------------------------------------------------------------
	@Override
	public AbstractMachineGen.StateVarScope resolveAccess(StateMachine machine, State s,
	                            boolean multipleCallingInstances)
	{
        // A flat machine reads the instance data directly; a hierarchical one works on a copy,
        // passed by value or by address depending on multipleCallingInstances.
        if(!machine.isHierarchical()) // flat machine
        {
            return AbstractMachineGen.StateVarScope.NONE;
        }
        else if(multipleCallingInstances)
        {
            return AbstractMachineGen.StateVarScope.COPY;
        }
        else
        {
            return AbstractMachineGen.StateVarScope.AMPERSAND_COPY;
        }
	}

	// ----------------------------------------------------------------------------
    /**
     * Returns the state constant, the state name unchanged
     *
     * @param stateName name of the state
     * @return the state constant
     **/
    @Override
    public String stateConst(String stateName)
    {
        StringBuffer buffer = new StringBuffer("");
        {
            buffer.append(stateName);
        }
        return buffer.toString();
    }
    
    // ----------------------------------------------------------------------------
    /**
     * Returns the value for the msg argument for use in function calls
     * Calls the PrefixMsgWithMachineName property
     * 
     * @param machineName name of state machine
     * @return message identifier
     */
    @Override
    public String eventParamName(String machineName)
    {
        String msgParam = "";
        // A missing property is read as "no".
        String prefixMsg = CodegenConfig.getInstance().getUserProperties().getProperty("PrefixMsgWithMachineName", "no");
    
        if(prefixMsg.equalsIgnoreCase("yes"))
        {
            msgParam = machineName+"Msg";
        }
        else
        {
            msgParam = "msg";
        }
       
       return msgParam;
    }
    
    @Override
    public String consumedFlagDecl(String machineName, LabelEmitter event)
    {
        // The type returned by toSafeIdentifier ends with a space, so this line declares and
        // initialises evConsumed.
        return this.toSafeIdentifier(machineName) + "evConsumed = " + event.initialValue() + ";";
        
    }
    
    /**
     * The results of the sub-machine calls are ORed into evConsumed, so a 1 or 16 from any of them
     * is kept.
     */
    @Override
    public String invocation(StateMachine machine, Transition eventInfo, String stateName)
    {
        /* ignore the return values */
            return "evConsumed |= " + memberPrefix() + stateName + eventInfo.getName() + "("
                + formatOptionalParam(stateName, eventInfo,
                        (machine instanceof Transition)) + ");";
    }
    
    @Override
    public String toSafeIdentifier(String name)
    {
        return name.toUpperCase() + "_EV_CONSUMED_FLAG_T ";

    }
    
    @Override
    public String toTypeName(String name)
    {
        return "";
    }

    @Override
    public String formatParam(String name, Transition eventInfo)
    {
        StringBuffer buffer = new StringBuffer("");
        
        // Builds the parameter list of a state function; formatOptionalParam must put its
        // arguments in the same order.
        if(CodegenConfig.getInstance().isHsmFunctionWithInstanceParameters())
        {
            if(CodegenConfig.getInstance().hasHsmFunctionUserDefinedParameter())
            {
                buffer.append(CodegenConfig.getInstance().getHsmFunctionUserDefinedParameter()+"* const userInstanceVar, "+GeneratorBase.instanceTypeName(name)+"*"+instanceVarName() +"Copy, ");
            }
            else
            {
                buffer.append("const "+GeneratorBase.instanceTypeName(name)+"* const "+instanceVarName()+", "+GeneratorBase.instanceTypeName(name)+"*"+instanceVarName() +"Copy, ");
            }
        }
        else
        {
            buffer.append(GeneratorBase.instanceTypeName(name)+"*"+instanceVarName() +"Copy, ");
        }


        // An empty user event parameter means the event is passed by value as XXX_EVENT_T with the
        // configured name.
        if(CodegenConfig.getInstance().getHsmFunctionUserDefinedEventParameter().length() == 0)
        {
            buffer.append(name.toUpperCase()+"_EVENT_T "+eventParamName(name)+")");
        }
        else
        {
            buffer.append(CodegenConfig.getInstance().getHsmFunctionUserDefinedEventParameter() + " *userData)");
        }

        return buffer.toString();
    }
    
    
    @Override
    public String formatOptionalParam(String name, Transition eventInfo, boolean toBeUsed)
    {
	StringBuffer buffer = new StringBuffer("");
	String address = "&";
	
	// When toBeUsed is set, the copy is passed as it is instead of by its address.
	if(toBeUsed)
	{
                address = "";
        }
		
	if(CodegenConfig.getInstance().isHsmFunctionWithInstanceParameters())
	{
		if(CodegenConfig.getInstance().hasHsmFunctionUserDefinedParameter())
		{
			buffer.append("userInstanceVar, "+address+instanceVarName() +"Copy, ");
		}
		else
		{
			buffer.append(instanceVarName()+", "+address +instanceVarName() +"Copy, ");
		}
	}
	else
	{
	    // Without instance parameters the copy always goes by address, whatever toBeUsed says.
	    buffer.append("&"+instanceVarName() +"Copy, ");
	}
	if(CodegenConfig.getInstance().getHsmFunctionUserDefinedEventParameter().length() == 0)
	{
	    buffer.append(""+eventParamName(name));
	}
	else
	{
	    buffer.append("userData");
	}
	return buffer.toString();
    }

}
