package statediagram.cpp;

import util.CodeWriter;
import java.io.FileWriter;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import statediagram.emit.AbstractMachineGen;
import statediagram.emit.EmitterFactory;
import statediagram.emit.LabelEmitter;
import statediagram.emit.SyntaxEmitter;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import statediagram.model.Transition2;
import statediagram.parser.InstanceVariable;
import codegen.CodeGenException;
import codegen.CodegenConfig;

/**
 * Generates the events header, the class header and the source file of a C++ state machine.
 */
public class CppCodeGenerator extends AbstractMachineGen {

	/**
	 ****************************************************************************************************************
	* Constructor                                                                                                   *
	* name: CppCodeGenerator                                                                                       *
	***************************************************************************************************************
	*/
	public CppCodeGenerator(StateMachine machine, String classname) {
		super(machine, classname);
		
	}	
	
	public void writeEventsHeader(String classname, FileWriter f,
			String modelFilename, StateMachine machine) {
		
		fileWriter = f;		
		int m_indent = 0;
		SyntaxEmitter se = new CppNaming();
		CodegenConfig cgConfig = CodegenConfig.getInstance();
		String versionNumber = cgConfig.getVersionHeaderSuffix();

		CodeWriter c = new CodeWriter();
		c.setWriter(f);
		CodeWriterHelper helper = new CodeWriterHelper();

		
		
		writeFileHeader(c, se);
		/*
		 * Writing header information
		 */
		c.writeLine(se.commentStart()
				+ " " + "This file is generated from " + modelFilename
				+ " - do not edit manually " + se.commentEnd());
		 
		c.writeLine(se.commentStart() + " " + "Generated on: "
				+ CodegenConfig.getInstance().getDateHeaderSuffix()
				+ versionNumber
				+ " */" + "\n\n");
		
		// start header ifndef
		helper.writeHeaderGuard(c, classname.toUpperCase() + helper.namespaceGuardSuffix()+"_EXT" );
		
		// write includes
		c.writeLine("");


		// include standard library if selected
		if(CodegenConfig.getInstance().isUseStdLibrary()) {
			c.writeLine("#include <cstdint>");
			c.writeLine("");
		}

		/*
		 * Writing event enum
		 */
		c.writeLine("// Events which can be sent to the state-machine");
		
		
		Collection<String> allEvents = new LinkedHashSet<String>();
		
		Iterator<Transition2> it = machine.getEventTable().getTransitions().iterator();
		String event;
		Transition2 tr;
		while( it.hasNext() ) {
			tr= it.next();
				if( tr.getEvent() != null && tr.getEvent().compareTo("") !=0) {
					// empty events are not added as events
					event =tr.getEvent();
					allEvents.add(event);			
				}
		}
		Iterator<String> it2 = allEvents.iterator();
		
		String value;
		boolean firstEntry =true;
		boolean manualNoMsg=false;
		int evtNumber = Integer.parseInt(cgConfig.getUserProperties().getProperty("EventFirstValue"));
		
		helper.openNamespace(c,m_indent);
		
		// check if we need to specify a enum base type
		if(CodegenConfig.getInstance().isUseEnumBaseTypes()) {
			String baseType = CodegenConfig.getInstance().getEnumBaseTypeForEvents();
			c.writeLine(c.indent(m_indent + 1) 
				+ "enum class " + classname.toUpperCase() + "_EVENT_T : " + baseType + " {");
		}else {
			c.writeLine(c.indent(m_indent + 1) + "enum " + classname.toUpperCase() + "_EVENT_T {");
		}
		
		
		while( it2.hasNext() ) {
			value = it2.next();
			if( value.compareTo( classname.toUpperCase() + "_NO_MSG" )==0 ) {
				manualNoMsg=true;
			}
			if( firstEntry==true ) {
				c.writeLine(c.indent(m_indent + 3) + value + "=" + evtNumber + "U,");
				firstEntry=false;
			} else {
				c.writeLine(c.indent(m_indent + 3) + value + ",");
			}
		}

		if( manualNoMsg == false ) {
			c.writeLine(c.indent(m_indent + 3) + classname.toUpperCase() + "_NO_MSG");
		}

		c.writeLine(c.indent(m_indent + 1) + "};\n");

		c.writeLine("");
		c.writeLine("");
		c.writeLine("");
		c.writeLine("");
		
		helper.closeNamespace(c, m_indent);

		c.writeLine("\n#endif");
	}

	public void writeHeader(String classname, FileWriter f, String modelFilename,
			StateMachine machine) throws CodeGenException {
		
		fileWriter = f;		
		int m_indent = 0;
		SyntaxEmitter se = new CppNaming();
		CodegenConfig cgConfig = CodegenConfig.getInstance();
		String versionNumber = cgConfig.getVersionHeaderSuffix();

		CodeWriter c = new CodeWriter();
		c.setWriter(f);
		String s = "";

		CodeWriterHelper helper = new CodeWriterHelper();

		// Write header 
		writeFileHeader(c, se);
		/*
		 * Writing header information
		 */
		c.writeLine(se.commentStart()
				+ " " + "This file is generated from " + modelFilename
				+ " - do not edit manually " + se.commentEnd());
		 
		c.writeLine(se.commentStart() + " " + "Generated on: "
				+ CodegenConfig.getInstance().getDateHeaderSuffix()
				+ versionNumber
				+ " */" + "\n\n");

		// Start header ifndef
		helper.writeHeaderGuard(c, classname.toUpperCase() + helper.namespaceGuardSuffix());
		c.writeLine("");
		
		// write additionally included graphviz description of the model (if enabled)
		if(cgConfig.isOutputEnabled()) {
			try {
				c.writeLine(getDotRepresentation(machine)); // in abstract machine
			} catch(Exception e) {
				c.writeLine("/* Error - could not create dot representation of the machine */");
			}
		}
		
		/*
		 * User defined Includes
		 */
		
		String modelheader = cgConfig.getAdditionalMachineInclude();
		if(!modelheader.isBlank()) {
			c.writeLine("// User defined includes");
			c.writeLine(modelheader);
			c.writeLine("");
		}
		
		/*
		 * Default Includes
		 */
		
		// check if we need StdLib-includes/usings
		if(cgConfig.isUseStdLibrary()) {
			c.writeLine("#include <cstdint>");
			c.writeLine("#include <string>");
			c.writeLine("#include <forward_list>");
		}
		
		// write ext-header include
		c.writeLine("#include \""+ classname +"_ext.h\"");
		
		
		// if we have separate state-classes to include, include them
		if(cgConfig.isSeparateStateClasses()) {
		
		// only generate such if base class for all states is set in config file
		String baseClassStateName = cgConfig.getBaseClassStates();
		if(!baseClassStateName.isEmpty() ) {
			c.writeLine("#include "+"\""+ baseClassStateName + ".h\"");
		}
		
		// include factory for creation of the state classes
		c.writeLine("#include \"" + classname + "Factory.h\"");
		// include the state class header(s)
		if(CodegenConfig.getInstance().isCreateOneCppStateHeaderFileOnly()) {
			c.writeLine("#include \"" + classname + "State.h\"");
		} else {
		for(State actstate : machine.getStates(true)) {
			if(actstate.getName() != null) {
				c.writeLine("#include " + "\""+ actstate.getName() + "State.h\"");
				}	
			}
		}
		
		}

		if( cgConfig.getBaseClassMachineName().isEmpty() == false ) {
		// only generate includes in header if option is set in cfg file
		c.writeLine("#include \"" + cgConfig.getBaseClassMachineName() + ".h\"");
		}
		
		// Create namespace
		// namespace will just be generated when needed
		m_indent = helper.openNamespace(c, m_indent);

		if( cgConfig.getBaseClassMachineName().isEmpty() == false ) {
			c.writeLine(c.indent(m_indent) + "class " + classname+": public "+cgConfig.getBaseClassMachineName() );
		}else {
			c.writeLine(c.indent(m_indent) + "class " + classname);
		}
		c.writeLine(c.indent(m_indent) + "{");
		c.writeLine(c.indent(m_indent + 1) + "public:");
		
		/*
		 *  Write class constructor(s)
		 */
		c.writeLine(c.indent(m_indent + 2) + "explicit " + classname + "(" + helper.returnTypePrefix() + ");");
		
		// additional Constructor with factory handling
		if(CodegenConfig.getInstance().isSeparateStateClasses()) {
			c.writeLine(c.indent(m_indent + 2) + "explicit " + classname + "(" + classname + "Factory* ptr);");
		}
		c.writeLine("");

		// *** write class destructor if there is one ***
		s = getDestructorName(true);
		if (s.length() != 0) {
			c.writeLine("");
			c.writeLine(c.indent(m_indent + 2) + s + "();");
		}
		c.writeLine("");

		/*
		 * Write event handler 
		 * NOTE: in the template case it is declared together with its implementation
		 */
		if( (CodegenConfig.getInstance().isCppxTemplateUse() == true) && (CodegenConfig.getInstance().isCppHsmFunctionWithEventParameter() == true)) {
			// template with event parameter: declared together with the template implementation
		}else if( CodegenConfig.getInstance().isCppxTemplateUse() == true ) {
			// template: declared together with the template implementation
		}else if((CodegenConfig.getInstance().isCppHsmFunctionWithEventParameter() == true) && (CodegenConfig.getInstance().isEnableTrailingReturnType() == false)) {
			// event handler if it has dedicated parameter
			c.writeLine(c.indent(m_indent + 2) + se.toSafeIdentifier(classname) + "processEvent(const "  + classname.toUpperCase() +"_EVENT_T msg);");
		}else if((CodegenConfig.getInstance().isCppHsmFunctionWithEventParameter() == true) && (CodegenConfig.getInstance().isEnableTrailingReturnType() == true)) {
			// event handler if it has dedicated parameter with trailing return type
			c.writeLine(c.indent(m_indent + 2) + "auto processEvent(const "  + classname.toUpperCase() + "_EVENT_T msg) -> " + se.toSafeIdentifier(classname)  +";");
		}else {
			// default case
			c.writeLine(c.indent(m_indent + 2) + se.toSafeIdentifier(classname) + "processEvent(" + helper.returnTypePrefix() + ");");
		}
		
		
		c.writeLine("");
		c.writeLine(c.indent(m_indent + 2) + "void initialize(" + helper.returnTypePrefix() + ");");
		c.writeLine("");

		
		/*
		 * Write function header for reset history
		 */
		
		String alldefaultstates = getResetHistoryDecls(c, m_indent + 2, classname,machine.getHierarchy().getRootState(),machine);
		if(!alldefaultstates.isBlank()) {
		c.writeLine(c.indent(m_indent +2)+"// Helper(s) to reset history");
		c.write(alldefaultstates );
		}
		// Needed history methods created
		
		c.writeLine("");
		c.writeLine("");

		// write public enum values	
		if (CodegenConfig.getInstance().isUseEnumBaseTypes()) {
			String baseType = CodegenConfig.getInstance().getEnumBaseTypeForStates();
			c.writeLine(c.indent(m_indent + 2) + "enum class States : " + baseType + " {");
		}else {
			c.writeLine(c.indent(m_indent + 2) + "enum States{");
		}
		
		
		// write all states as enum
		for (State actstate : machine.getStates(true)) {
			if (actstate.getName() != null) { // skip states without a name
				c.writeLine(c.indent(m_indent + 3) + actstate.getName() + ",");
			}
		}
		
		c.writeLine(c.indent(m_indent + 3) + "NUM_STATES" + "  // number of states in the machine");

		c.writeLine(c.indent(m_indent + 2) + "};");
		c.writeLine("");
		
		// Write declarations for active state functions
		ActiveStateDeclGenerator asGen = new ActiveStateDeclGenerator(machine, classname);
		//write declaration for isActive(States)
		asGen.writeIsInDeclarations(c, m_indent + 1, machine,false);
		// write isIn(States) ,which calls the corresponding isActive methods in the transitions
		asGen.writeRegionIsInDeclarations(c, m_indent + 1);

		if (CodegenConfig.getInstance().isUseStdLibrary()) {
			asGen.writeInnermostDeclaration(c, m_indent + 1);
		} else {
		c.writeLine("");
		c.writeLine(c.indent(m_indent + 2) + "// Helper returning the innermost active state id.");		
		
			if(CodegenConfig.getInstance().isEnableTrailingReturnType()) {
				c.writeLine(c.indent(m_indent + 2) + "auto getInnermostActiveState(" + helper.returnTypePrefix() + ") const -> States;");
			}else {
				c.writeLine(c.indent(m_indent + 2) + "States getInnermostActiveState(" + helper.returnTypePrefix() + ") const;");
			}
		
		c.writeLine("");
		}
		
		// write additional helpers to have strings from state and event
		c.writeLine(""); 

		if(CodegenConfig.getInstance().isUseStdLibrary()) {
			if(CodegenConfig.getInstance().isEnableTrailingReturnType()) {
				// helper with traling return type
				c.writeLine(c.indent(m_indent + 2) + "// Returns the state name as string");
				c.writeLine(c.indent(m_indent + 2) + "auto getNameByState(const States state) const -> std::string ;");
				
				c.writeLine("");
				
				c.writeLine(c.indent(m_indent + 2) + "// Returns the event as string");
				c.writeLine(c.indent(m_indent + 2) + "auto getNameByEvent(const " + classname.toUpperCase()+"_EVENT_T evt) const -> std::string;");			
			}else {
				c.writeLine(c.indent(m_indent + 2) + "// Returns the state name as string");
				c.writeLine(c.indent(m_indent + 2) + "const std::string getNameByState(const States state) const;");
				
				c.writeLine("");
				
				c.writeLine(c.indent(m_indent + 2) + "// Returns the event as string");
				c.writeLine(c.indent(m_indent + 2) + "const std::string getNameByEvent(const " + classname.toUpperCase()+"_EVENT_T evt) const;");			
			}
		}else {
			c.writeLine(c.indent(m_indent + 2) + "// Returns the state name as string");
			c.writeLine(c.indent(m_indent + 2) + "const char* getNameByState(const unsigned short state) const;");

			c.writeLine("");

			c.writeLine(c.indent(m_indent + 2) + "// Returns the event as string");
			c.writeLine(c.indent(m_indent + 2) + "const char* getNameByEvent(const " + classname.toUpperCase() + "_EVENT_T evt) const;");
		}
		
		c.writeLine("");
		
		// Write private part
		// Specifier private is set in config file
		c.writeLine(c.indent(m_indent + 1) + CodegenConfig.getInstance().getVisibilityInitializedVar());
		
		// flag which shows state of initialization
		// get init flag type from settings
		String initializedVarType =	CodegenConfig.getInstance().getInitializedFlagType();
		
		
		c.writeLine("");
		// write the validation handler function prototype if validation call is set to true
		
		if(CodegenConfig.getInstance().isValidationCall()) {
					c.writeLine(c.indent(m_indent + 2) + "// Prototype of the validation handler.");
					c.writeLine(c.indent(m_indent + 2) + "// You have to implement this function yourself and define your own");
					c.writeLine(c.indent(m_indent + 2) + "// reaction if the validation fails.");
					c.writeLine(c.indent(m_indent + 2) + "virtual void validationHandler(const States from, const States to) const="+"0"+";");
		}
		
		c.writeLine("");
		c.writeLine(c.indent(m_indent + 2) + initializedVarType + " " + "m_initialized" + ";");
		c.writeLine("");
		
		// add state members if seperate classes are used
		if(CodegenConfig.getInstance().isSeparateStateClasses()) {
		c.writeLine("");
		c.writeLine(c.indent(m_indent+1) +"//states");
		for(State actstate: machine.getStates(true) ) {
			if(actstate.getName() != null) {
				c.writeLine(c.indent(m_indent+1) + actstate.getName() + "State" + " * m_"+ actstate.getName().toLowerCase()+";");
			}
		}

		// add a member with the factory to create different subclasses 
		c.writeLine("");
		c.writeLine(c.indent(m_indent+1) +"//factory to create states");
		c.writeLine(c.indent(m_indent+1) + classname+ "Factory* m_factory;");
		}
		
		c.writeLine("");
		c.writeLine("");
		
		c.writeLine(c.indent(m_indent +1) + CodegenConfig.getInstance().getVisibilityStateVars());
		// write the state variable		
		c.writeLine(c.indent(m_indent + 2) + "// State variables");
		c.writeLine(c.indent(m_indent + 2) + "struct stateVarsT{");
		/*
		 * Write State variables
		 */
		writeStateVarMembers(classname, machine,m_indent + 2,c);
		
		c.writeLine(c.indent(m_indent + 2) + "};");
		c.writeLine("");
		c.writeLine(c.indent(m_indent + 2) + "stateVarsT" + " stateVars;");
		c.writeLine(c.indent(m_indent + 2) + "stateVarsT" + " stateVarsCopy;");
		c.writeLine("");

		// write the instance variables if they are defined within the config
		if (CodegenConfig.getInstance().getInstanceAttributes().size() > 0) {
			c.writeLine(c.indent(m_indent + 1) + "// Additional instance variables");
		}

		String lastGroup = "";
		for (InstanceVariable var : CodegenConfig.getInstance().getInstanceAttributes()) {
			if(lastGroup.equals(var.group) == false) {
				// group changed - write the new group
				c.writeLine("");
				lastGroup = var.group;
				c.writeLine(c.indent(m_indent + 1) + var.group + ":");
			}
			c.writeLine(c.indent(m_indent + 2) + var.type + " " + var.name + ";");
		}

		c.writeLine("");

		/*
		 * Write change state function prototypes if needed
		 */
		if (!CodegenConfig.getInstance().isInlineChangeToStateCode()) {
			c.writeLine("");
			c.writeLine(c.indent(m_indent + 2) + "// Prototypes for the change state function");
			c.writeLine(c.indent(m_indent + 2) + "void changeToState(States state);");
			String t = getChangeToStateDecls(classname,machine.getHierarchy().getRootState(), c, machine);
			c.write(c.indentBlock(t, m_indent + 2, false));
			c.writeLine("");
		}
	
		
		
		c.writeLine("");
		c.writeLine("");
		c.writeLine("");
		
		/*
		 * Write action code prototypes
		 */
		if(CodegenConfig.getInstance().isCppxTemplateUse() != true ) {
			/* 
			 * Generate this one just, if we dont use the template version
			 */
			writeActionPrototypes(classname, machine, cgConfig, c ,se, m_indent + 2);
			}
			
		/*
		 * Generate the template method declarations
		 */

		c.writeLine("");
		
		if(CodegenConfig.getInstance().isCppxTemplateUse() == true ) {
			/* 
			* with templates the event handler must be public
			* and is generated in the header
			*/
			c.writeLine(c.indent(m_indent+1)+"public:");
			writeProcessEvent(classname, modelFilename, machine,m_indent+2, se, c, false);
		}
		
		
		c.writeLine(c.indent(m_indent) + "};");

		
		helper.closeNamespace(c, m_indent);
		
		c.writeLine("");
		c.writeLine("#endif // __" + classname.toUpperCase() + helper.namespaceGuardSuffix() +"_H__");
		c.writeLine("");
	}

	/**
	 ****************************************************************************************************************
	 * Write additional member variables which are used in the methods to partial store the states within the logic. *
	 *                                                                                                                *
	 ****************************************************************************************************************
	 */
	protected void writeStateVarMembers(String classname, StateMachine m, int indent, CodeWriter c) {
		c.writeLine(c.indent(indent + 1)+"States "+new CppNaming().stateVarName()+";");
		
		String s;
		
		s = getStateVarDeclarations(classname, m.getHierarchy().getRootState(), m, "States ",";\n");
		if (s.length() != 0) {
			c.write(c.indentBlock(s, indent+1, false));
		}
	}

	private String getChangeToStateDecls(String classname, State state, CodeWriter c, StateMachine machine) {

		String result = "";
		Iterator<State> it2 = machine.getHierarchy().getChildren(state, false).iterator();
		State stateTmp;

		while (it2.hasNext()) {
			stateTmp = it2.next();
			if(!stateTmp.getChildren().isEmpty()){
				// state is a composited state and it contains sub states and
				// thus has a varStateToken
				result += "void " + classname.toLowerCase() + "ChangeToState" + stateTmp.getName()+"(States state);\n";
				
			String t = getChangeToStateDecls(classname,stateTmp, c, machine);
			result += t;	
			}
		}
		return result;
	}
	
	private String getResetHistoryDecls(CodeWriter c,int indent,String classname,State state,StateMachine machine){

		String result = "";
		Iterator<State> it2 = machine.getHierarchy().getChildren(state, false).iterator();
		State stateTmp=null;

		CodeWriterHelper helper = new CodeWriterHelper();
		
		while (it2.hasNext()) {
			stateTmp = it2.next();
			if(!stateTmp.getChildren().isEmpty()){
			
				result += c.indent(indent)+ "void resetHistory"+stateTmp.getName()+"(" + helper.returnTypePrefix() + ");"+"\n";
				result += getResetHistoryDecls(c,indent, classname,stateTmp, machine);		
			}
		}
		return result;
	}
	
	public void writeSource(String classname, FileWriter f,
			String modelFilename, StateMachine machine) throws CodeGenException {
		
		fileWriter = f;
		sourceName = modelFilename;

		int m_indent=0;

		SyntaxEmitter se = new CppNaming();
		CodegenConfig cgConfig=CodegenConfig.getInstance();
		String versionNumber = cgConfig.getVersionHeaderSuffix();
		
		CodeWriter c = new CodeWriter();
		c.setWriter(f);
		CodeWriter.setFileName(classname);
		String s;
		String t;

		CodeWriterHelper helper = new CodeWriterHelper();
		
		/*
		 * Write source file header
		 */
		writeFileHeader(c, se);
		/*
		 * Writing header information
		 */
		c.writeLine(se.commentStart()
				+ " " + "This file is generated from " + modelFilename
				+ " - do not edit manually " + se.commentEnd());
		 
		c.writeLine(se.commentStart() + " " + "Generated on: "
				+ CodegenConfig.getInstance().getDateHeaderSuffix()
				+ versionNumber
				+ " */" + "\n\n");
				
		/*
		 * Write default header comments + includes if no user defined header is present
		 */
		
		if(machine.hasHeaderCode()) {
			
			/*
			 * Write new user defined header
			 */
			c.writeLine(machine.getHeaderCode());
			
		}else {
			/*
			 * Default Includes
			 */
			c.writeLine("/* Include default headers (no header definition in UML state-chart provided) */");
			c.writeLine("/* Define a header comment in your statediagram.model to define own includes here. */");
			c.writeLine("#include <cstdint>");
			if (CodegenConfig.getInstance().isUseStdLibrary()) {
				c.writeLine("#include <array>");
				c.writeLine("#include <string>");
			}
			c.writeLine("#include \""+ classname +"_ext.h\"");
			c.writeLine("#include \""+ classname +".h\"");
		}
		
		// Create namespace
		m_indent=helper.openNamespace(c,m_indent);
		
		/*
		 * NOTE: every ctor declared in the header is also created here.
		 * First ctor is without parameter
		 */
		
		/* Create the first ctor whithout parameter
		 * ctor classname without explicit
		 */
		c.writeLine(c.indent(m_indent)+ classname + "::" + classname +"("+helper.returnTypePrefix()+")" );
		c.writeLine(c.indent(m_indent)+ "{" );
		c.writeLine(c.indent(m_indent + 1)+"m_initialized=static_cast<" + CodegenConfig.getInstance().getInitializedFlagType() +">(0U);");

		/*
		 * Init factory ptr if available
		 */
		if(CodegenConfig.getInstance().isSeparateStateClasses()) {
		c.writeLine(c.indent(m_indent+1) +"m_factory=nullptr;");
		}
		
		// Call initialize in constructor if this is requested by config option
		if( CodegenConfig.getInstance().isCallInitializeInCtor() == true ) {
			c.writeLine(c.indent(m_indent + 1) + "initialize();");
		}
		c.writeLine(c.indent(m_indent)+ "}" );
		c.writeLine("");
		
		/* Create the second ctor with factory as parameter
		 * ctor classname without explicit
		 */
		if(CodegenConfig.getInstance().isSeparateStateClasses()) {
			c.writeLine(c.indent(m_indent)+ classname + "::" + classname +"(" + classname+ "Factory *ptr)" );
			c.writeLine(c.indent(m_indent)+ "{" );
			c.writeLine(c.indent(m_indent + 1)+"m_initialized=static_cast<" + CodegenConfig.getInstance().getInitializedFlagType() +">(0U);");
			
			c.writeLine(c.indent(m_indent+1) +"if(ptr!=nullptr){");
			c.writeLine(c.indent(m_indent+2) + "m_factory = ptr;");
			c.writeLine(c.indent(m_indent+1) +"}else{");
			c.writeLine(c.indent(m_indent+2) +"m_factory=nullptr;");
			c.writeLine(c.indent(m_indent+1) +"}");

			// Call initialize in constructor if this is requested by config option 
			if( CodegenConfig.getInstance().isCallInitializeInCtor() == true ) {
				c.writeLine(c.indent(m_indent + 1) + "initialize();");
			}
			c.writeLine(c.indent(m_indent)+ "}" );
			c.writeLine("");
		}
		
		
		
		c.writeLine("");
		
		if( CodegenConfig.getInstance().isUseStdLibrary() ) {
			writeNameTablesStd(c,classname,m_indent,machine);
		} else {
			writeNameTablesC(c,classname,m_indent,machine);
		}
		
		c.writeLine("");
		
		// Write reset history function impls
		t = getResetHistoryImpl(c, m_indent, classname, machine.getHierarchy().getRootState(), machine);
		if(!t.isBlank()) {
			c.writeLine(c.indent(m_indent)+"// Helper(s) to reset history");		
			c.write( t );	
		}
		
		c.writeLine("");
				
		// Write implementations for active state functions
		ActiveStateImplGenerator asGen = new ActiveStateImplGenerator(machine, classname);
	
		asGen.writeIsInDefinitions(c, m_indent, machine,false);
		asGen.writeRegionIsInDefinitions(c, m_indent);
	
		if(CodegenConfig.getInstance().isUseStdLibrary() ) {
			asGen.writeGetInnermostActiveStates(c,m_indent);
		}else {
			List used = machine.getHierarchy().getLeafStates();
			c.writeLine("");
			c.writeLine(c.indent(m_indent) + "// Helper to get id of innermost active state");
			String myCode =  asGen.getInnermostActiveStateImpl(c, m_indent, classname, machine, orderStates(used,machine));
			c.write(myCode);
		}

		c.writeLine("");
		c.writeLine(c.indent(m_indent) + "// Initialize method. Must be called once to init the machine");
		writeInitialize(c,m_indent,classname,machine);
		
		
		// change state function
		if (!CodegenConfig.getInstance().isInlineChangeToStateCode()) {
			c.writeLine("");
			c.writeLine(c.indent(m_indent ) + "void " + classname + "::changeToState(States state){");
			c.writeLine(c.indent(m_indent + 1 ) + "stateVars.stateVar=state;");
			c.writeLine(c.indent(m_indent ) + "}");
			c.writeLine("");
			
			t = getChangeToStateImpls(classname,machine.getHierarchy().getRootState(), c, machine);
			c.write(c.indentBlock(t, m_indent, false));
			
			c.writeLine("");
		}
		
		
		
		c.writeLine("");
		
		// *** write class destructor if there is one ***
		s = getDestructorName(false);
		if (s.length() != 0) {
			c.writeLine(c.indent(m_indent) + classname + " :: " + s + "(){");
			if(CodegenConfig.getInstance().isSeparateStateClasses()) {
			c.writeLine(c.indent(m_indent+1) +"if(m_initialized==static_cast<" + CodegenConfig.getInstance().getInitializedFlagType() + ">(1U)){");
			for(State actstate: machine.getStates(true) ) {
				 if(actstate.getName() != null) {
					 c.writeLine(c.indent(m_indent+2) +"if("+"m_"+actstate.getName().toLowerCase()+"!=0)"+ " delete "+"m_"+actstate.getName().toLowerCase()+";");
				 }
				}
				c.writeLine(c.indent(m_indent+1) +"}");	
			}
			c.writeLine(c.indent(m_indent) + "}");
			c.writeLine("");
		}

		
		/*
		 * generate the remaining current state handling
		 */
	
		c.writeLine("");
		
		// with templates the event handler is written into the header instead
		if(CodegenConfig.getInstance().isCppxTemplateUse() != true) {
 		writeProcessEvent(classname, modelFilename, machine,m_indent, se, c,false);
 		}

		helper.closeNamespace(c,m_indent);
	}

	
	
	private void writeProcessEvent(String classname, String modelFilename, StateMachine machine,int m_indent, SyntaxEmitter se, CodeWriter c, boolean config)
			throws CodeGenException {
		
		LabelEmitter le = new EventDispatchCall();
		CodeWriterHelper helper=new CodeWriterHelper();


		//processEvent
		c.writeLine(c.indent(m_indent) + "// State machine event handler");
		String state=se.toSafeIdentifier(classname);
		String className="";
		if(config==true){
			className=classname+"::";
		}
		
		
		/*
		 * Write event handler to allow inlining and template features.
		 */
		
		if(CodegenConfig.getInstance().isEnableTrailingReturnType()) {
			/*
			 * TRAILING RETURN TYPE
			 */
			
			if(CodegenConfig.getInstance().isCppxTemplateUse() == true && (CodegenConfig.getInstance().isCppHsmFunctionWithEventParameter() == true)) {
				// template with explicit event parameter
				c.writeLine(c.indent(m_indent) + "template <typename T>");
				c.writeLine(c.indent(m_indent) + "auto "  + className +  "processEvent(const " + classname.toUpperCase() +"_EVENT_T msg, " + CodegenConfig.getInstance().getCppxTemplateParameter() + ") -> " + state + "{");		
			}else if(CodegenConfig.getInstance().isCppxTemplateUse() == true) {
				// template without explicit event parameter
				c.writeLine(c.indent(m_indent) + "template <typename T>");
				c.writeLine(c.indent(m_indent) + "auto "  + className +  "processEvent(" + CodegenConfig.getInstance().getCppxTemplateParameter() + ") -> " + state + "{");
			}else if(CodegenConfig.getInstance().isCppHsmFunctionWithEventParameter() == true) {
				c.writeLine(c.indent(m_indent) + "auto " + se.toTypeName(classname) + className+ "processEvent(const " + classname.toUpperCase() +"_EVENT_T msg) -> " + state + "{");
			}else{
				c.writeLine(c.indent(m_indent) + "auto " + se.toTypeName(classname) + className +  "processEvent(" + helper.returnTypePrefix() + ") -> " + state + "{");
			}
			
			c.writeLine("");
			
		     /*
		 	*Add MSG ID, if set to true within settings - CPP only utilize "msg" so we make it fix here.
		 	*/
			
			writeMsgConversion(classname, m_indent, c);
				
			
			c.writeLine(c.indent(m_indent+1)+"auto evConsumed = static_cast<" + CodegenConfig.getInstance().getReturnAndProcessEventType()
                    + ">(" + le.initialValue() + ");");
			c.writeLine("");
		}else {
			/*
			 * NON TRAILING
			 */
			if(CodegenConfig.getInstance().isCppxTemplateUse() == true && (CodegenConfig.getInstance().isCppHsmFunctionWithEventParameter() == true)) {
				// template with explicit event parameter
				c.writeLine(c.indent(m_indent) + "template <typename T>");
				c.writeLine(c.indent(m_indent) + se.toSafeIdentifier(classname) + className +  "processEvent(const " + classname.toUpperCase() +"_EVENT_T msg, " + CodegenConfig.getInstance().getCppxTemplateParameter() + "){");		
			}else if(CodegenConfig.getInstance().isCppxTemplateUse() == true) {
				// template without explicit event parameter
				c.writeLine(c.indent(m_indent) + "template <typename T>");
				c.writeLine(c.indent(m_indent) + se.toSafeIdentifier(classname) + className +  "processEvent(" + CodegenConfig.getInstance().getCppxTemplateParameter() + "){");
			}else if(CodegenConfig.getInstance().isCppHsmFunctionWithEventParameter() == true) {
				c.writeLine(c.indent(m_indent) + se.toSafeIdentifier(classname) + se.toTypeName(classname) + className+ "processEvent(const " + classname.toUpperCase() +"_EVENT_T msg){");
			}else{
				c.writeLine(c.indent(m_indent) + se.toSafeIdentifier(classname)+se.toTypeName(classname)+className+ "processEvent(" + helper.returnTypePrefix() + "){");
			}
			c.writeLine("");
			
		     /*
		 	*Add MSG ID, if set to true within settings - CPP only utilize "msg" so we make it fix here.
		 	*/
			
			writeMsgConversion(classname, m_indent, c);
			
			// utilize static_cast if the std library is used
			if(CodegenConfig.getInstance().isUseStdLibrary()== true ) {
				String localclassname=se.toSafeIdentifier(classname);
				c.writeLine(c.indent(m_indent+1)+localclassname+"evConsumed = static_cast<" + CodegenConfig.getInstance().getReturnAndProcessEventType() + ">("+le.initialValue()+");");
			}else {
				// no static_cast
				String localclassname=se.toSafeIdentifier(classname);
				c.writeLine(c.indent(m_indent+1)+localclassname+"evConsumed = "+le.initialValue()+";");
			}
			
			c.writeLine("");
			
		}
		
		//Additional local machine variables to be initialized
		String s = CodegenConfig.getInstance().getUserProperties().getProperty("AdditionalLocalMachineVars", "");
		c.writeLine(c.indentBlock(s,1, false));
		c.writeLine("");
		
		// not initialized yet - return without processing the event
		if(CodegenConfig.getInstance().isCallInitializeInCtor() == false ) {
			c.writeLine(c.indent(m_indent+1)+"if(m_initialized==static_cast<" + CodegenConfig.getInstance().getReturnAndProcessEventType() + ">(0U)){");
			c.writeLine(c.indent(m_indent+2)+"return static_cast<" + CodegenConfig.getInstance().getReturnAndProcessEventType() + ">(0);");
			c.writeLine(c.indent(m_indent+1)+"}");
			c.writeLine("");

		}

		
		/*
		 * copy statevar
		 */
		c.writeLine(c.indent(m_indent + 1) + "//Create copy of statevar");
		c.writeLine(c.indent(m_indent + 1) + "stateVarsCopy = stateVars;");
		c.writeLine("");

			
				
		
		if(machine.hasActionCode()){
			c.writeLine(c.indent(m_indent + 1) + "/* action code */");
			c.writeLine(c.indentBlock(machine.getActionCode(),m_indent + 1, false));
			c.writeLine("");
		}	

		super.writeMachineCode(c,modelFilename,m_indent + 1,machine);
		
		/*
		 * Copy state var back
		 */
		c.writeLine("");
		c.writeLine(c.indent(m_indent+1) + "// Copy state variables back");
		c.writeLine(c.indent(m_indent+1) + "stateVars = stateVarsCopy;");
		c.writeLine("");

		if (machine.hasPostActionCode()) {
			s = machine.getPostActionCode();
			c.writeLine("");
			c.writeLine(c.indent(m_indent + 1) + "/* Post Action Code */");
			c.write(c.indentBlock(s, m_indent + 1, false));
			c.writeLine("");
			c.writeLine("");
		}
		
		c.writeLine(c.indent(m_indent+1)+"return (evConsumed);");
		
		c.writeLine(c.indent(m_indent)+"} "+"// end processEvent");
		c.writeLine("");
		c.writeLine("");
		
		c.writeLine("");
		c.writeLine("");


		writeRegionHandlers(classname, modelFilename, machine, se, le, c,m_indent);
	}

	/**
	 * Component part of processEvent(). In the template case without an event
	 * parameter the event is read into a local variable named "msg".
	 * @param classname
	 * @param m_indent
	 * @param c
	 */
	@Override
	protected void writeMsgConversion(String classname, int m_indent, CodeWriter c) {

		// in case of a passed event perform implicit conversion to name that functions use and skip that here.
		if(CodegenConfig.getInstance().isCppxTemplateUse() == true && CodegenConfig.getInstance().isCppHsmFunctionWithEventParameter() == false) {
		String ConvEventToMsg = classname.toUpperCase() + "_EVENT_T msg = " + CodegenConfig.getInstance().getCppxTemplateMsgAccessor();
		c.writeLine(c.indent(m_indent+1)+ConvEventToMsg);
		c.writeLine("");
		}

	}

	
	private String getDestructorName(boolean def) {
		/*
		 * parse the StateMachineClassHasDestructor keyword and let him do what he requests
		 */

		String x = CodegenConfig.getInstance().getStateMachineClassHasDestructor();
		if(x.equalsIgnoreCase("No")) {
			return "";
		}else if(x.equalsIgnoreCase("yes")) {
			return "~"+machineName;
		}else if(x.equalsIgnoreCase("Virtual")) {
			if(def == true) {
				return "virtual"+" ~"+machineName;
			}else {
			return "~"+machineName;
			}
		}else {
			System.out.println("Unknown option for keyword StateMachineClassHasDestructor. Check your config file.");
			return "";
		}
			
		}


	private String getStateVarInitCode(String classname, State state, StateMachine machine) throws CodeGenException {

		String result = "";
		Iterator<State> it2 = machine.getHierarchy().getChildren(state,false).iterator();
		State stateTmp = null;

		SyntaxEmitter lstringhandler = new CppNaming();

		
		while (it2.hasNext()) {
			stateTmp = it2.next();
			  if(!stateTmp.getChildren().isEmpty()){
				
				  // state is a composite state and it contains sub states
				  // thus has a varStateToken
				  
				  State history=machine.getInitialSubstate(stateTmp);
				  	result += "stateVarsCopy."+ lstringhandler.stateVarName() +
					stateTmp.getName() + " = " + lstringhandler.stateConstPrefix() +
					history.getName() + "; /* set init state of " + stateTmp.getName() + " */\n";

				  result+=getStateVarInitCode(classname,stateTmp,machine);			
			
			 }else{
				 if(stateTmp.hasRegions()){
					 
					 // run through all concurrent sections
					 
					 Iterator<Transition> it3 = stateTmp.getRegions()
							.iterator();

					 Transition tr = null;
					 while (it3.hasNext()) {
						 tr = it3.next();
						 
						 // check if we have the main transition for the current state
						 if(stateTmp.equals(tr.getParent())){
							 result += "stateVarsCopy."+ lstringhandler.stateVarName() + 
								 tr.getName() + " = " +lstringhandler.stateConstPrefix()+
							 tr.getInitialSubstate(tr.getHierarchy().getRootState()).getName()+ "; /* set init state of " + tr.getName() + " */\n";
						 }else{
							 System.out.println("Fatal Error getStateVarInitCode. Issue a bug report with a simple statediagram.model causing this problem.");
							 System.exit(1);
						 }
						result+=getStateVarInitCode(classname,tr.getHierarchy().getRootState(), tr);
					 }
					 
				 }
			 }
		}
		return result;
	}


	private String getChangeToStateImpls(String classname, State state, CodeWriter c, StateMachine machine) {
	
		String result = "";
		Iterator<State> it2 = machine.getHierarchy().getChildren(state, false).iterator();
		State stateTmp;
		
		while (it2.hasNext()) {
			stateTmp = it2.next();
			if(!stateTmp.getChildren().isEmpty()){
				//State is a composited state and it contains sub states
				// and thus has a varStateToken
				
				result += "void " + classname + "::" + classname.toLowerCase() + "ChangeToState" + stateTmp.getName()+"(States state){\n";
				
				result+=c.indent(1)+"stateVars.stateVar" + stateTmp.getName() + " = " + "state;\n";
				result+="}\n";

				result += getChangeToStateImpls(classname,stateTmp, c, machine);
								
			}
		}
		return result;
	}

	private void writeInitialize(CodeWriter c,int m_indent,String classname,StateMachine machine) throws CodeGenException {
		String s;
		String enumeratedstate;
		SyntaxEmitter lstringhandler = new CppNaming();
		c.writeLine(c.indent(m_indent) + "void "+classname+"::initialize("+new CodeWriterHelper().returnTypePrefix()+"){" );
		
		// trace the initialization
		if (CodegenConfig.getInstance().isTraceEnabled()) {
			c.writeLine(c.indent(m_indent + 1) + lstringhandler.traceCall(getInitEventId()));
		}
		
		c.writeLine(c.indent(m_indent + 1) + "//call on entry code of default states");

		c.writeLine(c.indent(m_indent + 1) + "if(m_initialized==static_cast<" + CodegenConfig.getInstance().getInitializedFlagType() + ">(0U)){");
		c.writeLine(c.indent(m_indent + 2) + "m_initialized=static_cast<" + CodegenConfig.getInstance().getInitializedFlagType() +">(1U);");
		c.writeLine("");

		c.writeLine(c.indent(m_indent + 2) + "//Create copy of statevar");
		c.writeLine(c.indent(m_indent + 2) + "stateVarsCopy = stateVars;");
		c.writeLine("");

		c.writeLine(c.indent(m_indent + 2) + "// Set state vars to default states\n");

		s ="";
		enumeratedstate = "stateVarsCopy."+
			lstringhandler.stateVarName() + " = " + lstringhandler.stateConstPrefix()+
			machine.getInitialSubstate(machine.getHierarchy().getRootState()).getName(); 

		s = s + enumeratedstate +"; /* set init state of top state */\n";

		s = s + getStateVarInitCode(classname, machine.getHierarchy().getRootState(), machine);
	
		c.writeLine(c.indentBlock(s, m_indent + 2, false));
		
		// use factory here to create states classes for our state machine
		if(CodegenConfig.getInstance().isSeparateStateClasses()) {

		/*
		State ** Init
		*/
		c.writeLine(c.indent(m_indent+2)+"if("+"m_factory"+"!"+"=nullptr)" +"{");
		c.writeLine(c.indent(m_indent+3)+"// use factory");
			for(State actstate: machine.getStates(true) ) {
				 if(actstate.getName() != null) {
					 String varname ="m_"+actstate.getName().toLowerCase();
					 c.writeLine(c.indent(m_indent+3) + varname + " = " +"m_factory->"+"create"+actstate.getName()+ "State();");
				 }
				 
				}
			// begin else
			c.writeLine(c.indent(m_indent+2)+"}else"+"{");
			for(State actstate: machine.getStates(true) ) {
				 if(actstate.getName() != null) {
						String varname ="m_"+actstate.getName().toLowerCase();
						c.writeLine(c.indent(m_indent+3) + varname + " = "  +"new "+actstate.getName()+ "State();");
					 }
				 }
			// end else
			c.writeLine(c.indent(m_indent+2)+"}");

			/*
			State ** End
			*/
			
			if(CodegenConfig.getInstance().isBackrefToMachineInStateClasses() && CodegenConfig.getInstance().isSeparateStateClasses()) {
				// set backrefs in a state classes to the current machine if option is set and if we are using seperat state classes
				c.writeLine(c.indent(m_indent + 2) + "// set state machine backref in state classes"); 
				// for each state belonging to the statemachine
				for(State actstate: machine.getStates(true) ) {
					 if(actstate.getName() != null) {
						 // get name of varibale m_thisstate
						 String varname ="m_"+actstate.getName().toLowerCase();
						 c.writeLine(c.indent(m_indent + 2) + varname + "->setBackRef(this);");
					 }
				}
				
			}

		// end factory variant of handling
		}

		
		// Init Additional Instance Variables
		if (CodegenConfig.getInstance().getInstanceAttributes().size() > 0) {
			c.writeLine(c.indent(m_indent + 2) + "// Initialize additional instance variables");
		}

		for (InstanceVariable var : CodegenConfig.getInstance().getInstanceAttributes()) {
			c.writeLine(c.indent(m_indent + 2) + var.name + " = " + var.initValue + ";");
		}
	
		c.writeLine("");
	
		/*
		 * Init History
		 */
		s = getInitialEntryCode(machine.getHierarchy().getRootState(),machine,0);
		c.writeLine("\n");
		if(s.length() != 0) {
		c.writeLine(c.indentBlock(s,3,false));
		}

		// ### CopyBack ###
		c.writeLine(c.indent(m_indent + 2) + "// Copy state variables back");
		c.writeLine(c.indent(m_indent + 2) + "stateVars = stateVarsCopy;");
		c.writeLine("");

		c.writeLine(c.indent(m_indent + 1) + "}");
		c.writeLine("");
		c.writeLine(c.indent(m_indent) + "}");
		

	}


	private String getResetHistoryImpl(CodeWriter c,int indent,String classname,State state,StateMachine machine) throws CodeGenException{
		String result = "";
		Iterator<State> it2 = machine.getHierarchy().getChildren(state, false).iterator();
		State stateTmp;

		State history;

		SyntaxEmitter lstringhandler = new CppNaming();

		CodeWriterHelper helper = new CodeWriterHelper();
		while (it2.hasNext()) {
			stateTmp = it2.next();
			if(!stateTmp.getChildren().isEmpty()){
				//State is a composited state and it contains sub states
				// and thus has a varStateToken
				history=machine.getInitialSubstate(stateTmp);

				result+=c.indent(indent)+"void "+classname+"::resetHistory"+stateTmp.getName()
				+"("+helper.returnTypePrefix()+"){"+"\n";

				result+=c.indent(indent+1)+"stateVars.stateVar" + stateTmp.getName()  + "=" + lstringhandler.stateConstPrefix() + history.getName() +
				";"+"\n";

				result+=c.indent(indent)+ "}\n";
				result+= "\n";
				
				result+=getResetHistoryImpl(c, indent, classname,stateTmp, machine);			
			}
		}
		return result;
	}
	
	
	private void writeNameTablesC(CodeWriter c,String classname,int indent,StateMachine machine) {
		
		 int pos=0;

		 
		c.writeLine(""); 
		c.writeLine( c.indent(indent)+"/* State names */");
		c.writeLine(c.indent(indent)+"const char states[]=");
		c.write(c.indent(indent+1)+"\"");
		
		for(State actstate: machine.getStates(true) ) {
		 	if(actstate.getName() != null) {
		 			c.write(actstate.getName()+"\\0");
		 	}
		}
		
		c.writeLine("\";"); 
		
		c.writeLine(""); 
		
		/*
		 * Calc overall string offset for states
		 */
		pos=0;
		c.writeLine(c.indent(indent)+"const unsigned short state_idx[]={");
		c.write(c.indent(indent+1)+"0,");
		
		Iterator<State> it = machine.getStates(true).iterator();
		while(it.hasNext()){
			State actState = it.next();
			if(actState.getName() != null) {
					pos+=actState.getName().length()+1;
					
					if(it.hasNext()) {
						c.write(pos+",");
					} else { 
						c.write(""+pos);
					}
			}
		}
		
		c.write("};");
		c.writeLine(""); 

		/*
		 * Events
		 */
		pos=0;
		Set<String> eventTree = machine.getEventNames(true);
		Iterator<String> eventIterator =eventTree.iterator();
		
		c.writeLine(""); 
		c.writeLine(c.indent(indent)+"/* Event names */");
		c.writeLine(c.indent(indent)+"const char events[]=");
		c.write(c.indent(indent+1)+"\"");
		
		String tmp=null;
		boolean existsNone=false;

		while( eventIterator.hasNext() ) {
			tmp = eventIterator.next();
	 		if(tmp.compareTo("NO_MSG") == 0) {
	 			existsNone=true;
	 		}
			c.write(tmp+"\\0");
		}

		if(existsNone==false) {
		c.write("NO_MSG\\0");
		}

		c.write("\";");
		c.writeLine(""); 
		c.writeLine(""); 
		
		/*
		 * Calc overall string offset for events
		 */
		pos=0;
		c.writeLine(c.indent(indent)+"const unsigned short evt_idx[]={");
		c.write(c.indent(indent+1)+"0,");
		
		Iterator<String> eventIt = eventTree.iterator();
		while(eventIt.hasNext()){
			pos += eventIt.next().length() + 1;
					
					if(eventIt.hasNext()) {
						c.write(pos+",");
					}else{ 
						c.write(""+pos);
					}
		}
		
		c.write("};");
		c.writeLine(""); 
		c.writeLine(""); 

		/*
		 * Methods
		 */
		// getNameByState
		c.writeLine(c.indent(indent) + "const char* " + classname + "::getNameByState" + "(const unsigned short state) const {");
		c.writeLine(c.indent(indent+1) + "return (states+state_idx[state]);");
		c.writeLine(c.indent(indent) + "}"); 
		c.writeLine("");

		// getNameByEvent
		c.writeLine(c.indent(indent) + "const char* " + classname + "::getNameByEvent" + "(const "+classname.toUpperCase()+  "_EVENT_T evt) const {");
		c.writeLine(c.indent(indent+1) + "return (events+evt_idx[evt-" + CodegenConfig.getInstance().getUserProperties().getProperty("EventFirstValue") + "]);");
		c.writeLine(c.indent(indent) + "}"); 
		c.writeLine("");
		
		
	}

	private void writeNameTablesStd(CodeWriter c,String classname,int indent,StateMachine machine) {
		
		int elements = 0;

		// work states
		for(State actState : machine.getStates(true))  {
		 	if(actState.getName() != null) {
					elements++;
		 	}	
		}

		c.writeLine(""); 
		c.writeLine(c.indent(indent) + "/* State names */");
		c.writeLine(c.indent(indent) + "const std::array<std::string, " + elements + "> stateNames = { \\");

		Iterator<State> it = machine.getStates(true).iterator();
		c.write(c.indent(indent+1));
		while(it.hasNext()){
			State actState = it.next();
			if(actState.getName() != null) {
					c.write("\"" + actState.getName() + "\"");
			}
			if(it.hasNext()) {
				c.write(",");
			} 
		}
		
		c.writeLine(c.indent(indent) + "};"); 
		c.writeLine(""); 
		c.writeLine(""); 

		// work events
		int elementsEvt = 0;
		
		Set<String> eventTree = machine.getEventNames(true);
		Iterator<String> eventIterator;

		// count events
		for(String eventTmp : eventTree ) {
			elementsEvt++;
		}
		//always add NO_MSG event id
		elementsEvt++;

		

		
		c.writeLine(""); 
		c.writeLine(c.indent(indent) + "/* Event names */");
		c.writeLine(c.indent(indent) + "const std::array<std::string, " + elementsEvt +"> eventNames = { \\");
		
		String tmp = null;
		boolean existsNone=false;
		String nm;
		eventIterator = eventTree.iterator();

		c.write(c.indent(indent+1));
		while( eventIterator.hasNext() ) {

			// save event name
			tmp = eventIterator.next();

			// check if NO_MSG is available
	 		if(tmp.compareTo("NO_MSG") == 0) {
	 			existsNone=true;
	 		}

					nm ="\"" + tmp + "\"";
					
					c.write(nm);

					if(eventIterator.hasNext()) {
							c.write(",");
					}
		}

		// in case no MSG was defined, we have the NO_MSG as default event
		if(eventTree.size() == 0) {
			c.write("\"NO_MSG\"};");
		}else {
			// create default NO_MSG if needed
			if(existsNone==false) {
				c.write(",\"NO_MSG\"};");
			} else {
				c.write("};");
			}
		}


		
		
		c.writeLine(""); 
		c.writeLine(""); 
		
		// use std library if selected with trailing return type
		if(CodegenConfig.getInstance().isUseStdLibrary()) {
			
			if(CodegenConfig.getInstance().isEnableTrailingReturnType()) {
				// write with trailing return type
				// getNameByState
				c.writeLine(c.indent(indent) + "auto " + classname + "::getNameByState" + "(const States state) const -> std::string {");
				c.writeLine(c.indent(indent+1) + "return (static_cast<const std::string>(stateNames[static_cast<" + CodegenConfig.getInstance().getEnumBaseTypeForStates() + ">(state)]));");
				c.writeLine(c.indent(indent) + "}"); 
				c.writeLine("");

				// getNameByEvent
				c.writeLine(c.indent(indent) + "auto " + classname + "::getNameByEvent" + "(const "+ classname.toUpperCase()+  "_EVENT_T evt) const -> std::string {");
				c.writeLine(c.indent(indent+1) + "return (static_cast<const std::string>(eventNames[static_cast<" + CodegenConfig.getInstance().getEnumBaseTypeForEvents() + ">(evt)-" + CodegenConfig.getInstance().getUserProperties().getProperty("EventFirstValue") + "]));");
				c.writeLine(c.indent(indent) + "}"); 
			} else {
				// write without trailing return type
				// getNameByState
				c.writeLine(c.indent(indent) + "const std::string " + classname + "::getNameByState" + "(const States state) const {");
				c.writeLine(c.indent(indent+1) + "return (static_cast<const std::string>(stateNames[static_cast<" + CodegenConfig.getInstance().getEnumBaseTypeForStates() + ">(state)]));");
				c.writeLine(c.indent(indent) + "}"); 
				c.writeLine("");

				// getNameByEvent
				c.writeLine(c.indent(indent) + "const std::string " + classname + "::getNameByEvent" + "(const "+ classname.toUpperCase()+  "_EVENT_T evt) const {");
				c.writeLine(c.indent(indent+1) + "return (static_cast<const std::string>(eventNames[static_cast<" + CodegenConfig.getInstance().getEnumBaseTypeForEvents() + ">(evt)-" + CodegenConfig.getInstance().getUserProperties().getProperty("EventFirstValue") + "]));");
				c.writeLine(c.indent(indent) + "}"); 

			}
			
			
			
		}
		
		c.writeLine(""); 
		
	}
	


}
