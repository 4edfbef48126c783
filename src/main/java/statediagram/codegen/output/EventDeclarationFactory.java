package statediagram.codegen.output;

import codegen.CodegenConfig;

/**
 *  XXX_EVENT_T declaration factory
 * <pre>
 * XXX Will be replaced with defined name
 * Are declared with the name XXX_EVENT_T.
 * The definition can either be declared by using define statements, 
 * or via an enum definition.
 * </pre>
 * 
 * @see statediagram.codegen.output.EnumEventDeclaration
 * @see statediagram.codegen.output.EventDefineWriter
 **/
public class EventDeclarationFactory
{
	public EventDeclaration createEventDeclaration( )
	{
		// Only an "ENUM" property value, in any case, selects the enum form; any other value
		// selects defines.
		if(CodegenConfig.getInstance().getUserProperties().getProperty("EventDeclarationType").compareToIgnoreCase("ENUM") == 0)
		{
			return new EnumEventDeclaration();
		}
		else 
		{
			return new EventDefineWriter();
		}
	}
}
