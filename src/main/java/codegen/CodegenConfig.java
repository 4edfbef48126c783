/*
 * Holds the code generator's settings in one lazily created shared object. A few run options live
 * in plain fields set from code, and most options are looked up by key in two java.util.Properties
 * sets. getInstance creates the object and loads the bundled defaults from the class path.
 * loadConfiguration must run next, because it creates the user set chained to those defaults, and
 * nearly every accessor reads through getUserProperties, which returns null until then. Flag
 * accessors mostly treat a value as on when it equals "yes" ignoring case, numeric accessors fall
 * back to fixed numbers on bad input, and the build methods render default values as commented
 * key=value text.
 */
package codegen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import statediagram.parser.InstanceVariable;
import statediagram.parser.UserFunction;
import statediagram.paths.PathHelper;
import statediagram.ui.Simulator;

/**
 * Singleton responsible for all program parameters.
 */
public class CodegenConfig {
	/**
	 * The one shared object, created on the first getInstance call; nothing else in this class
	 * assigns it, so once created it is never replaced.
	 */
	private static CodegenConfig instance = null;

	/**
	 * User settings, created by loadConfiguration with defaultProperties as its fallback set, so
	 * getProperty returns a loaded or set user value when one exists and the default otherwise,
	 * while setProperty only writes here. Stays null until loadConfiguration runs.
	 */
	private java.util.Properties				userProperties;
	/**
	 * Values read from the bundled default.cfg resource by loadDefaultProperties. The
	 * build...ConfigText methods read only this set, and saveConfiguration writes this set rather
	 * than the user one.
	 */
	private java.util.Properties				defaultProperties;
	private boolean								fileHeaders								= true;
	private boolean								coverageEnabled							= false;
	private boolean								traceEnabled							= false;
	private boolean								listStates								= false;
	private boolean								listEvents								= false;

	private boolean								outputEnabled							= false;
	private String								additionalLocalMachineVars				= "";
	/**
	 * Maximum model depth. Starts at 3, is reset to 4 by setTargetLanguage, and is replaced by the
	 * per-language value in applyMaxModelDepth when that value parses as an integer.
	 */
	private int									hierarchyDepth							= 3;

	// encoding
	public String								encoding								= "ISO-8859-1";

	private int									loopDetectionDepth						= 0;

	public Simulator							editor									= null;

	/**
	 * Set only through setOtherAttributePostfix and kept apart from the
	 * OtherClassInstanceAttributePostfix property read by getOtherClassInstanceAttributePostfix,
	 * so the two sources can hold different values.
	 */
	private String								otherInstanceAttributePostfix			= "";									// Postfix to access instance attributes of
																														// the other classes instance

	protected String							baseClassMachine;

	// state diagram definitions
	private int									maxStateDepth							= 7;

	// Special features, available by license only
	private ArrayList<String>					specialFeatures							= new ArrayList<String>();

	// instance attributes
	public List<InstanceVariable>				instanceAttributes						= new ArrayList<InstanceVariable>();

	public List<UserFunction>					userFunctions							= new ArrayList<UserFunction>();

	// guards the lazy loading of the instance attributes
	boolean										instanceAttributesLoaded				= false;

	/**
	 * A relative name resolves against the working directory when loadConfiguration opens it;
	 * setConfigFileName ignores null, so this is never null.
	 */
	private String								configFileName							= "codegen.cfg";

	/**
	 * Absolute path of the last configuration file that set it during loadConfiguration; "" when
	 * the project file is missing and no later file fills it; null before loadConfiguration runs.
	 */
	private String								configPath								= null;

	/**
	 * Becomes true only through setDotOutputPath with a non-null argument, so setDotOutputPath("")
	 * still counts as set even though the path text stays empty.
	 */
	public boolean								dotOutputPathSet						= false;

	public String								dotOutputPath							= "";
	/** the UDP port given on the command line, 0 when none is given */
	private int									udpPort									= 0;

	private GuiMode								backend									= GuiMode.NONE;						// The current GUI backend

	/**
	 * Decides which MAX_MODEL_DEPTH key applyMaxModelDepth reads, so it must hold its final value
	 * before loadConfiguration runs.
	 */
	private TargetLanguage						targetLanguage							= TargetLanguage.CX;					// the current transpiling
																														// target

	private DrawingTool							tool									= DrawingTool.CADIFRA;					// the current XMI source / tool

	private CodeStyle							codeStyle								= CodeStyle.C_LIKE;						// the current code style

	private DiagramType							diagramType								= DiagramType.STATEDIAGRAM;				// the current diagram type

	private TraversalOrder						traversalOrder							= TraversalOrder.DepthFirst;			// the traversal order of the graph

	/**
	 * Returned by isDebugOutput and set by setDebug; within this class it only gates the printout
	 * in enableSpecialFeatures.
	 */
	private boolean								flagA									= false;								// Flag controlling debugging
																														// output

	private boolean								verbose									= false;

	private boolean								xlsOutput								= false;
	private String								modelClassPath;

	/**
	 * Null means no override; hasStateMachineNameOverride also treats a blank name as no override.
	 */
	private String								stateMachineName						= null;									// optional name override

	/**
	 * Flag getters written like this one compare the value to "yes" ignoring case, so "YES" or
	 * "Yes" turn the flag on, while any other text, including "true" or "1", turns it off. The key
	 * must resolve in the user set or its chained defaults, because equalsIgnoreCase is called on
	 * the returned value.
	 */
	public boolean isDeveloperMode() {
		if (getUserProperties().getProperty("DeveloperMode").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public boolean isTransitionsCanEndInHistoryStates() {
		if (getUserProperties().getProperty("TransitionsCanEndInHistoryStates").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	/**
	 * Reads the property each time, independently of the otherInstanceAttributePostfix field
	 * behind getOtherAttributePostfix.
	 */
	public String getOtherClassInstanceAttributePostfix() {
		return getUserProperties().getProperty("OtherClassInstanceAttributePostfix");
	}

	public List<InstanceVariable> getInstanceAttributes() {
		// Parsing runs only once per object because the flag is set before the scan. Later calls
		// return the same list even if the properties change afterwards or the scan stopped early
		// on an inconsistent entry. The user set must already be loaded, since the scan reads it.
		if (!instanceAttributesLoaded) {
			instanceAttributesLoaded = true;
			boolean cont = true;
			// Walks indices 0, 1, 2 and so on while every index has all three keys non-empty.
			// Example: INSTANCE_ATTRIBUTE_0=counter, INSTANCE_ATTRIBUTE_TYPE_0=int and
			// INSTANCE_ATTRIBUTE_DEFAULT_VALUE_0=0 with no keys for index 1 gives one attribute
			// named counter. Entries at index 2 would then be skipped, because the scan stops at
			// the first gap.
			for (int i = 0; cont;++i) {
				cont = false;
				String attrName = getUserProperties().getProperty("INSTANCE_ATTRIBUTE_" + i);
				String attrType = getUserProperties().getProperty("INSTANCE_ATTRIBUTE_TYPE_" + i);
				String attrDefaultvalue = getUserProperties().getProperty("INSTANCE_ATTRIBUTE_DEFAULT_VALUE_" + i);
				if (attrName != null && !attrName.isEmpty() && attrDefaultvalue != null && !attrDefaultvalue.isEmpty() && attrType != null && !attrType.isEmpty()) {
					// This local variable shadows the static singleton field of the same name
					// within this block only.
					InstanceVariable instance = new InstanceVariable();
					instance.type = attrType;
					instance.name = attrName;
					instance.initValue = attrDefaultvalue;
					instanceAttributes.add(instance);
					cont = true;
				} else if ((attrName == null || attrName.isEmpty()) && (attrType == null || attrType.isEmpty()) && (attrDefaultvalue == null || attrDefaultvalue.isEmpty())) {
					// all entries are empty. Skip the rest if any.
					cont = false;
				} else if ((attrName == null || attrName.isEmpty()) || (attrType == null || attrType.isEmpty()) || (attrDefaultvalue == null || attrDefaultvalue.isEmpty())) {
					// Reached when one or two of the three keys for an index are set. The message
					// is printed and scanning stops, while attributes already collected from lower
					// indices stay in the list.
					System.err.println("The config file contains additional instance attributes without default values or vice versa. Make the sepcification consistent.");
					cont = false;
				}
			}
		} 
		return instanceAttributes;

	}

	public int getTimerRatioDefault() {
		try {
			// This getter answers 1 even before loadConfiguration has run, which the other
			// property getters do not do.
			if (userProperties == null)
				return 1;
			// Integer.parseInt throws NumberFormatException both for a missing key, where the
			// value is null, and for text such as "2x"; both cases land in the catch and the
			// method returns 1. Zero and negative numbers pass through unchanged.
			Integer period = Integer.parseInt(getUserProperties().getProperty("TimerRatioDefault"));
			return period;
		} catch (NumberFormatException e) {
			// can't convert, No valid numeric entered
			System.err.println("TimerRatioDefault has wrong format");

		}
		return 1; // default;
	}

	public String getTimerFunctionsMagicSequence() {
		return getUserProperties().getProperty("TimerFunctionsMagicSequence");
	}

	public String getEventFunctionsMagicSequence() {
		return getUserProperties().getProperty("EventFunctionsMagicSequence");
	}

	public boolean isEnabledSCXMLObfuscation() {
		if (getUserProperties().getProperty("EnabledSCXMLObfuscation").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public boolean isUseHiddenNodesForTransitions() {
		if (getUserProperties().getProperty("UseHiddenNodesForTransitions").equalsIgnoreCase("yes"))
			return true;
		return false;

	}

	/**
	 * Exact, case-sensitive match against the entries added by enableSpecialFeatures.
	 */
	boolean containsSpecialFeature(String feature) {
		if (specialFeatures.contains(feature))
			return true;
		return false;
	}

	public boolean isEnabledGUISelection() {
		if (getUserProperties().getProperty("EnabledGUISelection").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public void enableSpecialFeatures(String specials) {
		if (specials != null && !specials.isEmpty()) {
			// The regex removes whitespace only around commas. "A, B ,C" becomes [A, B, C], but "
			// A,B" keeps the leading space in " A". Trailing empty items are dropped by split, so
			// "A," gives [A].
			List<String> items = Arrays.asList(specials.split("\\s*,\\s*"));
			// Adds to the existing list, so repeated calls accumulate and duplicates are kept.
			// Null or "" leaves the list unchanged.
			specialFeatures.addAll(items);
			if (flagA)
				System.out.println("Enabled special features: " + specialFeatures + "\n");
		}

	}
	public boolean isSupportRegionsInEditor() {
		return getUserProperties().getProperty("SupportRegionsInEditor").equalsIgnoreCase("yes");
	}


	public boolean isIncludeTransitionsIntoStatesTheyStartFrom() {
		if (getUserProperties().getProperty("IncludeTransitionsIntoStatesTheyStartFrom").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	/**
	 * Writes only the user set. Reads see the change at once because user values shadow the
	 * defaults, but saveConfiguration would not store it.
	 */
	public void enableIncludeTransitionsIntoStatesTheyStartFrom() {
		getUserProperties().setProperty("IncludeTransitionsIntoStatesTheyStartFrom", "yes");
	}

	public boolean isSplitEventGuardActionInSeparateLines() {
		if (getUserProperties().getProperty("SplitEventGuardActionInSeparateLines").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public void setSplitEventGuardActionInSeparateLines(boolean onoff) {
		// Stores "yes" or "no", so isSplitEventGuardActionInSeparateLines reads back the same
		// boolean.
		getUserProperties().setProperty("SplitEventGuardActionInSeparateLines", onoff ? "yes" : "no");
	}

	public int getMaxStateDepth() {
		return maxStateDepth;
	}

	public void setMaxStateDepth(int maxdepth) {
		maxStateDepth = maxdepth;
	}

	public String getActivityFileNamePostfix() {
		return getUserProperties().getProperty("ActivityFileNamePostfix");
	}

	public String getActivitySubfunctionParameterDefinition() {
		return getUserProperties().getProperty("ActivitySubfunctionParameterDefintion");
	}

	public String getActivitySubfunctionCallingParameter() {
		return getUserProperties().getProperty("ActivitySubfunctionCallingParameter");
	}

	public String getActivityFunctionParameterDefinition() {
		return getUserProperties().getProperty("ActivityFunctionParameterDefinition");
	}

	public String getActivityFunctionPrefixHeader() {
		return getUserProperties().getProperty("ActivityFunctionPrefixHeader");
	}

	public String getActivityFunctionPrefixCFile() {
		return getUserProperties().getProperty("ActivityFunctionPrefixCFile");
	}

	public String getActivityFunctionReturnCode() {
		return getUserProperties().getProperty("ActivityFunctionReturnCode");
	}

	public void setOtherAttributePostfix(String otherPostfix) {
		otherInstanceAttributePostfix = otherPostfix;
	}

	public String getOtherAttributePostfix() {
		return otherInstanceAttributePostfix;
	}

	public boolean isPrefixStateNamesWithMachineName() {
		if (getUserProperties().getProperty("PrefixStateNamesWithMachineName").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public boolean isOptimizeExitCode() {
		if (getUserProperties().getProperty("OptimizeExitCode").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public boolean isUseTypedefForInstanceData() {
		if (getUserProperties().getProperty("UseTypedefForInstanceData").equalsIgnoreCase("yes"))
			return true;
		return false;
	}


	public boolean isPrefixInstanceVarWithMachineName() {
		if (getUserProperties().getProperty("PrefixInstanceVarWithMachineName").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public boolean isPrefixStateNamesWithParentName() {
		if (getUserProperties().getProperty("PrefixStateNamesWithParentName").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	/**
	 * Sets the field read by getBaseClassMachine, which is separate from the BaseClassMachine
	 * property read by getBaseClassMachineName and hasBaseClassMachine.
	 */
	public void setBaseClassMachine(String clazz) {
		baseClassMachine = clazz;
	}

	public String getBaseClassMachine() {
		return baseClassMachine;
	}

	public String getUnknownEventHandler() {
		// An empty value is mapped to null, so a null result means no handler is configured. The
		// key must resolve, because isEmpty is called on the value. getInstance() returns this
		// same object once it exists.
		String ret = getInstance().getUserProperties().getProperty("UnknownEventHandler");
		if (ret.isEmpty())
			return null;
		return ret;
	}

	public String getUnknownStateHandler() {
		String ret = getInstance().getUserProperties().getProperty("UnknownStateHandler");
		if (ret.isEmpty())
			return null;
		return ret;
	}

	public int getHierarchyDepth() {
		return hierarchyDepth;
	}

	public String getAdditionalLocalMachineVars() {
		return additionalLocalMachineVars;
	}

	public void setAdditionalLocalMachineVars(String vars) {
		additionalLocalMachineVars = vars;
	}

	public boolean isOutputEnabled() {
		return outputEnabled;
	}

	public void setOutputEnabled(boolean onoff) {
		outputEnabled = onoff;
	}

	public String getDotOutputPath() {
		return dotOutputPath;
	}

	public boolean isDotOutputPathSet() {
		return dotOutputPathSet;
	}

	public void setDotOutputPath(String newPath) {
		// A null argument leaves both the path and the flag unchanged; any other value, including
		// "", marks the path as set.
		if (newPath == null) {
			return;
		}
		dotOutputPath = newPath;
		dotOutputPathSet = true;
	}

	public String getConfigFileName() {
		return configFileName;
	}

	public void setConfigFileName(String fileName) {
		// Takes effect only if called before loadConfiguration, which is where the name is read;
		// null keeps the previous name, "codegen.cfg" by default.
		if (fileName != null) {
			configFileName = fileName;
		}

	}

	public boolean isListStates() {
		return listStates;
	}

	public void setListStates(boolean listStates) {
		this.listStates = listStates;
	}

	public boolean isListEvents() {
		return listEvents;
	}

	public void setListEvents(boolean listEvents) {
		this.listEvents = listEvents;
	}

	public CodeStyle getCodeStyle() {
		return codeStyle;
	}

	public void setCodeStyle(CodeStyle codeStyle) {
		this.codeStyle = codeStyle;
	}

	public java.util.Properties getDefaultProperties() {
		return defaultProperties;
	}

	public boolean isXlsOutput() {
		return xlsOutput;
	}

	public void setXlsOutput(boolean xlsOutput) {
		this.xlsOutput = xlsOutput;
	}


	public String getModelClassPath() {
		return modelClassPath;
	}

	public void setModelClassPath(String modelClassPath) {
		this.modelClassPath = modelClassPath;
	}

	public final String getVersionHeaderSuffix() {
		// When the property is "yes", the result is the version number; otherwise it is a single
		// space rather than empty text.
		if (getInstance().getUserProperties().getProperty("IncludeVersionFileHeaders").equalsIgnoreCase("yes"))
			return getVersionNumber();
		return " ";
	}

	public final String getVersion() {
		return "6.5";
	}

	public final String getVersionNumber() {
		return "6.5";
	}

	public final String getDateHeaderSuffix() {
		// When enabled, returns the current time from Date.toString followed by " / ", otherwise
		// "-". The time is taken on each call, so files written during one run can carry different
		// stamps.
		if (getInstance().getUserProperties().getProperty("IncludeDateFileHeaders").equalsIgnoreCase("yes"))
			return new java.util.Date().toString() + " / ";
		return "-";
	}

	public final String getBuildDate() {
		return "06/01/2024";
	}

	public final boolean isAllowSameEventOnMultipleHierarchies() {
		if (getInstance().getUserProperties().getProperty("AllowTransitionsWithSameEventOnMultipleHierarchies").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public final boolean isAllowMultipleIncomingTransitionsForChoice() {
		if (getInstance().getUserProperties().getProperty("AllowMultipleIncomingTransitionsForChoice").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public final boolean isFileHeaders() {
		return fileHeaders;
	}

	public boolean isCoverageEnabled() {
		return coverageEnabled;
	}

	public void setCoverageEnabled(boolean coverageEnabled) {
		this.coverageEnabled = coverageEnabled;
	}

	public void setFileHeaders(boolean enabled) {
		fileHeaders = enabled;
	}

	public String getTypeOfDbgString() {
		return getInstance().getUserProperties().getProperty("TypeOfDbgString");
	}

	public static CodegenConfig getInstance() {
		// The first call creates the object and loads only the defaults. The user set is still
		// null at this point, so accessors that go through getUserProperties need
		// loadConfiguration to have run.
		if (instance == null) {
			instance = new CodegenConfig();
			// Loading the defaults here means every object returned has defaultProperties filled
			// in; a read failure ends the process inside loadDefaultProperties.
			instance.loadDefaultProperties();
		}
		return instance;
	}

	public void setLoopDetectionDepth(int loopDetectionDepth) {
		this.loopDetectionDepth = loopDetectionDepth;
	}

	public int getLoopDetectionDepth() {
		return loopDetectionDepth;
	}

	/**
	 * Loads the default generator configuration from the included default.cfg.
	 */
	void loadDefaultProperties() {
		defaultProperties = new Properties();
		try {
			// The leading slash makes the resource path absolute from the class path root rather
			// than relative to this class's package.
			InputStream ins = this.getClass().getResourceAsStream("/codegen/default.cfg");
			defaultProperties.load(ins);
			ins.close();
		} catch (IOException e) {
			System.out.print("Internal error: Default configuration file not found.\n");
			System.out.print("Please submit a bug report\n");
			// Exits with status 1, because every property getter relies on these defaults as its
			// fallback.
			System.exit(1);
		}
	}

	public String getConfigPath() {
		return configPath;
	}

	/**
	 * Loads the configuration file of the user.
	 */
	public void loadConfiguration() {
		try {
			// Recreated on every call, which drops earlier loads and any setProperty changes.
			// Chaining it to defaultProperties makes unset keys fall back to the defaults.
			userProperties = new Properties(defaultProperties);
			File cf = new File(getConfigFileName());
			FileInputStream ins = new FileInputStream(cf);
			userProperties.load(ins);
			ins.close();
			// Only set after a successful read, so a missing project file leaves the path to the
			// catch block below.
			configPath = cf.getAbsolutePath();
			System.out.println("Config path: " + configPath);

		} catch (IOException e) {
			// Set to "" rather than null so the home-folder step below can still fill in the path.
			configPath = "";
			System.out.print("Configuration file <" + getConfigFileName() + "> not found.\n");
			System.out.print("The configuration file must be located in the project directory.\n");
		}
		try {
			// A second, optional file with a fixed name in the working directory, loaded into the
			// same set after the project file, so its keys override the project file's keys. When
			// the file is absent, FileInputStream throws and the empty catch skips it.
			File cf = new File("codegen.cf");
			if (cf.exists())
				System.out.print("Configuration file codegen.cf found.\n");
			FileInputStream ins = new FileInputStream(cf);
			userProperties.load(ins);
			ins.close();
			// Replaces the project file path, so configPath names this file whenever it was read.
			configPath = cf.getAbsolutePath();
			System.out.println("Config path: " + configPath);

		} catch (IOException e) {
		}

		// Try to load user configuration
		try {

			// A third file from the user's home folder, loaded last, so its value wins for any key
			// it shares with the earlier files. Example: Tabsize=4 in the project file and
			// Tabsize=2 in the home file leaves getProperty("Tabsize") at "2".
			String defaultCodegenConfigFileLocation = PathHelper.joinPath(System.getProperty("user.home"), "codegen.cfg");
			File cf = new File(defaultCodegenConfigFileLocation);
			FileInputStream ins = new FileInputStream(cf);
			// Override default config path if codegen is lauched from a directory that don't contains a .cfg
			if (configPath == null || configPath.isEmpty())
				configPath = cf.getAbsolutePath();

			userProperties.load(ins);
			ins.close();
		} catch (IOException e) {
			System.out.print("No default configuration in user folder (codegen.cfg).\n");
			System.out.print("Only project specific ones used.\n");
		}

		// Runs after all three loads, so the depth comes from the merged set, and it uses whatever
		// target language is set at this moment.
		applyMaxModelDepth();
	}

	public int loadConfigurationFile(String configDir, String configFileName) {
		// Loads one more file into the existing user set, overriding keys it shares with earlier
		// loads, without touching configPath. Returns 0 on success and 1 when the file can't be
		// opened or read. userProperties must already exist, so loadConfiguration has to run
		// first.
		try {
			String defaultCodegenConfigFileLocation = PathHelper.joinPath(configDir, configFileName);
			File cf = new File(defaultCodegenConfigFileLocation);
			FileInputStream ins = new FileInputStream(cf);
			userProperties.load(ins);
			ins.close();
			return 0;
		} catch (IOException e) {
			return 1;
		}
		
	}

	/*
	* Reads the maximum model depth for the current target language from the user config.
	*/

	private void applyMaxModelDepth() {
		// CX, CPPX, JAVA and CSHARP each have their own key, and every other language reads
		// MAX_MODEL_DEPTH_OTHER. A missing key or non-numeric value makes parseInt throw
		// NumberFormatException, and hierarchyDepth then keeps its previous value: 3 from the
		// field initializer, or 4 if setTargetLanguage ran.
		try {
			if (targetLanguage == TargetLanguage.CX)
				hierarchyDepth = Integer.parseInt(getUserProperties().getProperty("MAX_MODEL_DEPTH_CX"));
			else if (targetLanguage == TargetLanguage.CPPX)
				hierarchyDepth = Integer.parseInt(getUserProperties().getProperty("MAX_MODEL_DEPTH_CPPX"));
			else if (targetLanguage == TargetLanguage.JAVA)
				hierarchyDepth = Integer.parseInt(getUserProperties().getProperty("MAX_MODEL_DEPTH_JAVA"));
			else if (targetLanguage == TargetLanguage.CSHARP)
				hierarchyDepth = Integer.parseInt(getUserProperties().getProperty("MAX_MODEL_DEPTH_CSHARP"));
			else
				hierarchyDepth = Integer.parseInt(getUserProperties().getProperty("MAX_MODEL_DEPTH_OTHER"));
		}
		catch (NumberFormatException e) {
			System.out.println("Max depth setting of state machine is not a number. Using 4 as default.");
		}
	}

	public void setAdditionalLocalMachineVarsOverride(String vars) {
		// Writes the AdditionalLocalMachineVars property, not the additionalLocalMachineVars field
		// returned by getAdditionalLocalMachineVars.
		getInstance().getUserProperties().setProperty("AdditionalLocalMachineVars", vars);
	}

	void saveConfiguration() {
		try {
			FileOutputStream outs = new FileOutputStream(getConfigFileName());
			// Writes defaultProperties, so values that exist only in the user set, whether loaded
			// from files or set by setProperty, are not saved. Changes made to the defaults, such
			// as setDotPath, are saved. The file named by getConfigFileName is overwritten, and
			// Properties.store adds a comment line and a timestamp line with keys in no fixed
			// order.
			defaultProperties.store(outs, "Codegen Configuration");
			outs.close();
		} catch (Exception e) {
			// Errors are printed here and not rethrown, so the caller cannot tell whether saving
			// worked.
			e.printStackTrace();
		}
	}

	public Properties getUserProperties() {
		return userProperties;
	}

	public DrawingTool getTool() {
		return tool;
	}

	public void setTool(DrawingTool tool) {
		this.tool = tool;
	}

	public boolean isDebugOutput() {
		return flagA;
	}

	public void setDebug(boolean flagA) {
		this.flagA = flagA;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public GuiMode getBackend() {
		return backend;
	}

	public void setBackend(GuiMode backend) {
		this.backend = backend;
	}

	public boolean isSaveCheckedOnly() {
		if (getInstance().getUserProperties().getProperty("SaveCheckedOnly").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public boolean isReturnEventProcessed() {
		if (getUserProperties().getProperty("ReturnEventProcessed").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public void setReturnEventProcessed(boolean onoff) {
		if (onoff)
			getUserProperties().setProperty("ReturnEventProcessed", "yes");
		else
			getUserProperties().setProperty("ReturnEventProcessed", "no");
	}

	public boolean isUseJavaEnums() {
		if (getInstance().getUserProperties().getProperty("UseJavaEnums").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public boolean isEnableTrailingReturnType() { 
		if (getInstance().getUserProperties().getProperty("EnableTrailingReturnType").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public boolean isNotUseRedundantVoidArgument() { 
		if (getInstance().getUserProperties().getProperty("NotUseRedundantVoidArgument").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public boolean isUseEnumBaseTypes() {
		if (getInstance().getUserProperties().getProperty("UseEnumBaseTypes").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public boolean isUseStdLibrary() {
		if (getInstance().getUserProperties().getProperty("UseStdLibrary").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public void enableUseStdLibrary() {
		getInstance().getUserProperties().setProperty("UseStdLibrary", "yes");
	}

	public boolean isUseUnderlineForIncludeProtection() {
		if (getInstance().getUserProperties().getProperty("UseUnderlineForIncludeProtection").equalsIgnoreCase("yes"))
			return true;
		return false;

	}

	public String getProtectHeaderPrefixString() {
		return getInstance().getUserProperties().getProperty("ProtectHeaderPrefixString");
	}

	public boolean isIncludeNamespaceInHeaderProtection() {
		if (getInstance().getUserProperties().getProperty("IncludeNamespaceInHeaderProtection").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public boolean isReverseStateProcessingOrder() {
		if (getInstance().getUserProperties().getProperty("ReverseStateProcessingOrder").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public boolean checkReverseStateProcessingOrderLicense() {
		// Returns true only when the property is "yes" and the same name was passed to
		// enableSpecialFeatures beforehand. The property set to "yes" without the feature ends the
		// process with status 1, and any other property value gives false.
		if (getInstance().getUserProperties().getProperty("ReverseStateProcessingOrder").equalsIgnoreCase("yes")) {
			if (containsSpecialFeature("ReverseStateProcessingOrder"))
				return true;
			System.err.println("ReverseStateProcessingOrder is a customer specific features that requires a special license.");
			System.err.println("Please request a quote from info@vendor.example");
			System.exit(1);
			return false;
		} else
			return false;
	}

	public String getVisibilityInitializedVar() {
		return getInstance().getUserProperties().getProperty("VisibilityInitializedVar");
	}

	public String getVisibilityStateVars() {
		return getInstance().getUserProperties().getProperty("VisibilityStateVars");
	}

	public String getEnumBaseTypeForEvents() {
		return getInstance().getUserProperties().getProperty("EnumBaseTypeForEvents");
	}

	public String getEnumBaseTypeForStates() {
		return getInstance().getUserProperties().getProperty("EnumBaseTypeForStates");
	}

	public String getReturnAndProcessEventType() {
		return getInstance().getUserProperties().getProperty("ReturnAndProcessEventTypeOfStateMachine");
	}

	public boolean isReturnAndProcessEventTypeBool() {
		if (getInstance().getUserProperties().getProperty("ReturnAndProcessEventTypeOfStateMachineIsBool").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public boolean isCppxTemplateUse() {
		if (getInstance().getUserProperties().getProperty("CppxTemplateUse").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public String getCppxTemplateParameter() {
		return getInstance().getUserProperties().getProperty("CppxTemplateParameter");
	}

	public String getCppxTemplateMsgAccessor() {
		return getInstance().getUserProperties().getProperty("CppxTemplateMsgAccessor");
	}

	public String getInitializedFlagType() {
		return getInstance().getUserProperties().getProperty("InitializedFlagTypeOfStateMachine");
	}

	public boolean isCallInitializeInCtor() {
		if (getInstance().getUserProperties().getProperty("CallInitializeInCtor").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public boolean isCreateFactoryMethodsVirtual() {
		if (getUserProperties().getProperty("CreateFactoryMethodsVirtual").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public String getStateMachineClassHasDestructor() {
		// Returns the raw text rather than a boolean, because buildStateClassConfigText documents
		// three values for this key: yes, virtual and no.
		return getUserProperties().getProperty("StateMachineClassHasDestructor");
	}

	public boolean hasHsmFunctionUserDefinedParameter() { 
		// A null or whitespace-only value counts as absent, so "  " gives false and "void* ctx"
		// gives true.
		String str = getHsmFunctionUserDefinedParameter();
		if (str == null || str.isBlank())
			return false;
		else
			return true;
	}

	public String getHsmFunctionUserDefinedParameter() {
		return getUserProperties().getProperty("HsmFunctionUserDefinedParameter");
	}

	public void setHsmFunctionUserDefinedParameter(String obj) {
		getUserProperties().setProperty("HsmFunctionUserDefinedParameter", obj);;
	}

	public String getHsmFunctionUserDefinedEventParameter() {
		// Surrounding whitespace is removed, so "  int id " becomes "int id" and a blank value
		// becomes "".
		String ret = getUserProperties().getProperty("HsmFunctionUserDefinedEventParameter");
		ret = ret.trim();
		if (ret.length() == 0)
			return "";
		return ret;
	}

	public void setHsmFunctionUserDefinedEventParameter(String obj) {
		getUserProperties().setProperty("HsmFunctionUserDefinedEventParameter", obj);;
	}

	public String getStateMachineFunctionPrefixCFile() {
		return getUserProperties().getProperty("StateMachineFunctionPrefixCFile");
	}

	public String getStateMachineFunctionPrefixHeader() {
		return getUserProperties().getProperty("StateMachineFunctionPrefixHeader");
	}

	public void setStateMachineFunctionPrefixHeader(String val) {
		getUserProperties().setProperty("StateMachineFunctionPrefixHeader",val);
	}

	public void setStateMachineFunctionPrefixCFile(String val) {
		getUserProperties().setProperty("StateMachineFunctionPrefixCFile",val); ;
	}


	public void setHsmFunctionWithInstanceParameters(boolean value) {
		if (value)
			getUserProperties().setProperty("HsmFunctionWithInstanceParameters", "yes");
		else
			getUserProperties().setProperty("HsmFunctionWithInstanceParameters", "no");
	}

	public boolean isHsmFunctionWithInstanceParameters() {
		// Unlike the "yes" flags, this is on by default: only "no", ignoring case, turns it off,
		// so "yes", "" or "off" all give true. The same rule applies to the two event-parameter
		// getters below.
		String ret = getUserProperties().getProperty("HsmFunctionWithInstanceParameters");
		if (ret.compareToIgnoreCase("no") == 0)
			return false;
		return true;
	}
	public boolean isHsmFunctionWithEventParameter() {
		String ret = getUserProperties().getProperty("HsmFunctionWithEventParameter");
		if (ret.compareToIgnoreCase("no") == 0)
			return false;
		return true;
	}

	public void setHsmFunctionWithEventParameter(boolean value) {
		if (value)
			getUserProperties().setProperty("HsmFunctionWithEventParameter", "yes");
		else
			getUserProperties().setProperty("HsmFunctionWithEventParameter", "no");
	}

	public boolean isCppHsmFunctionWithEventParameter() {
		String ret = getInstance().getUserProperties().getProperty("CppHsmFunctionWithEventParameter");
		if (ret.compareToIgnoreCase("no") == 0)
			return false;
		return true;
	}

	public boolean isEventsAreBitCoded() {
		if (getInstance().getUserProperties().getProperty("EventsAreBitCoded").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	
	public final boolean isUseHammingCodesForEvents()
	{
		String res = "";
		res = getInstance().getUserProperties().getProperty("UseHammingCodesForEvents");
		if (res.equalsIgnoreCase("yes"))
			return true;
		return false;
	}
	
	public final boolean isUseHammingCodesForStates()
	{
		String res = "";
		res = getInstance().getUserProperties().getProperty("UseHammingCodesForStates");
		if (res.equalsIgnoreCase("yes"))
			return true;
		return false;
	}
	
	public int getHammingDistance() {
		// The catch covers both a missing key and non-numeric text. For example, "3" gives 3 and
		// "two" prints the message and gives 2. No range check is applied, so 0 or a negative
		// number passes through.
		String ret = getInstance().getUserProperties().getProperty("HammingDistance");
		Integer retInt;
		try{
			retInt = Integer.parseInt(ret);
		}
		catch(Exception e){
			retInt = 2;
			System.out.println("M: Problem with the specified HammingDistance. Using default " + retInt);
		}
		return retInt;
	}
	
	public final boolean isValidationCall()
	{
		String res = getInstance().getUserProperties().getProperty("ValidationCall");
		if(res.equalsIgnoreCase("yes"))
			return true;
		return false;
	}
	
	public final String getAdditionalValidateIncludes() {
		String ret = getInstance().getUserProperties().getProperty("AdditionalValidateIncludes");
		return ret;
	}

	public final String getAdditionalMachineInclude() {
		String ret = getInstance().getUserProperties().getProperty("AdditionalMachineInclude");
		return ret;
	}
	
	public final String getAdditionalMachineImplementationInclude() {
		String ret = getInstance().getUserProperties().getProperty("AdditionalMachineImplementationInclude");
		if (ret == null)
			return "";
		return ret;
	}

	
	public final String getUint8Type() {
		// These type getters return the configured text unchanged, with no fallback, so they
		// return null when the key resolves in neither set.
		return getInstance().getUserProperties().getProperty("UINT8");
	}

	public final String getUint16Type() {
		return getInstance().getUserProperties().getProperty("UINT16");
	}
	
	public final String getBoolType() {
		return getInstance().getUserProperties().getProperty("BOOL");		
	}
	
	public final String getBoolTrue() {
		return getInstance().getUserProperties().getProperty("BOOL_TRUE");
		
	}
	
	public final String getBoolFalse() {
		return getInstance().getUserProperties().getProperty("BOOL_FALSE");
	}

	public final String getAdditionalTraceInclude() {
		return getInstance().getUserProperties().getProperty("AdditionalTraceInclude");
		
	}

	public final String getAdditionalIncludesStates() {
		return getInstance().getUserProperties().getProperty("AdditionalIncludesStates");		
	}
	
	public final void setAdditionalIncludesStates(String val) {
		// Null is ignored because Properties, as a Hashtable, rejects null values. The write goes
		// to the user set only.
		if (val == null)
			return;
		userProperties.setProperty("AdditionalIncludesStates", val);
	}
	
	public String getBaseClassFactory() {
		return getInstance().getUserProperties().getProperty("BaseClassFactory");
	}

	public String getAdditionalIncludesFactory() {
		return getInstance().getUserProperties().getProperty("AdditionalIncludesFactory");
	}

	public String getBaseClassStates() {
		return getInstance().getUserProperties().getProperty("BaseClassStates");
	}
	
	public String getBaseClassMachineName() {
		return getInstance().getUserProperties().getProperty("BaseClassMachine");
	}

	
	public boolean hasBaseClassMachine() {
		// True when BaseClassMachine holds any non-whitespace text; the key must resolve, since
		// isBlank is called on the value.
		return !getBaseClassMachineName().isBlank();
	}

	public boolean isPartialClass()
	{
		if (getInstance().getUserProperties().getProperty("PartialClass").equalsIgnoreCase("yes"))
			return true;
		return false;
	}
	

	public boolean isBackrefToMachineInStateClasses()
	{
		if (getInstance().getUserProperties().getProperty("BackrefToMachineInStateClasses").equalsIgnoreCase("yes"))
			return true;
		return false;
	}
	public boolean isCreateOneCppStateHeaderFileOnly()
	{
		if (getInstance().getUserProperties().getProperty("CreateOneCppStateHeaderFileOnly").equalsIgnoreCase("yes"))
			return true;
		return false;
	}
	public boolean isSeparateStateClasses()
	{
		if (getInstance().getUserProperties().getProperty("SeparateStateClasses").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public boolean isProcessLineEnd()
	{
		if (getInstance().getUserProperties().getProperty("ProcessLineEnd").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public boolean isShowStateNotes()
	{
		if (getInstance().getUserProperties().getProperty("ShowStateNotes").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public String getStateFillColor()
	{
		String ret = getInstance().getUserProperties().getProperty("StateFillColor");
		// Strips one leading '#': "#fff8e6" becomes "fff8e6", "fff8e6" stays unchanged, and
		// "##abc" becomes "#abc".
		if (ret.startsWith("#"))
			ret = ret.substring(1);
		return ret;

	}

	public int getStateBorderThicknessActive()
	{
		String ret = getInstance().getUserProperties().getProperty("StateBorderThicknessActive");
		Integer retInt;
		try {
			// A missing key or non-integer text such as "2px" falls back to 5 after the message is
			// printed.
			retInt = Integer.parseInt(ret);
		}
		catch (Exception e) {
			retInt = 5;
			System.out.println("M1: incorrect specification of property 'StateBorderThicknessActive'. Value must be an integer.");
		}
		return retInt;

	}

	public String getFontSize()
	{
		return getInstance().getUserProperties().getProperty("Fontsize");
	}
	public String getFontName()
	{
		return getInstance().getUserProperties().getProperty("Fontname");
	}

	public String getStateNotesFont()
	{
		return getInstance().getUserProperties().getProperty("StateNotesFont");
	}
	public String getStateNotesFillColor()
	{
		return getInstance().getUserProperties().getProperty("StateNotesFillColor");
	}
	public String getStateNotesFontName()
	{
		return getInstance().getUserProperties().getProperty("StateNotesFontname");
	}
	public String getStateNotesFontColor()
	{
		return getInstance().getUserProperties().getProperty("StateNotesFontColor");
	}

	public String getStateNotesFrameColor()
	{
		return getInstance().getUserProperties().getProperty("StateNotesFrameColor");
	}

	public String getStateNotesFontSize()
	{
		return getInstance().getUserProperties().getProperty("StateNotesFontSize");
	}

	public String getDotPath()
	{
		// The key is chosen by OsUtil.isWindows, so the two paths are configured independently and
		// only the one for the running system is read.
		if (OsUtil.isWindows())
		{
			return getInstance().getUserProperties().getProperty("DotPathWin");
		}
		else
		{
			return getInstance().getUserProperties().getProperty("DotPath");
		}
	}

	/**
	 * Updates both sets, so the new path is kept by a later saveConfiguration, which stores the
	 * defaults. It sets the key that getDotPath reads on this system.
	 */
	public void setDotPath(String newPath)
	{
		String key = OsUtil.isWindows() ? "DotPathWin" : "DotPath";
		// The user set is written too because a value loaded there from a file would otherwise
		// shadow the new default, and the change would not show until the next load.
		this.userProperties.setProperty(key, newPath);
		this.defaultProperties.setProperty(key, newPath);
	}

	public boolean isInteractiveWithTransitions()
	{
		if (getInstance().getUserProperties().getProperty("InteractiveWithTransitions").equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public boolean isShowOnlyHotTransitions()
	{
		if (getInstance().getUserProperties().getProperty("ShowOnlyHotTransitions").equalsIgnoreCase("yes"))
			return true;
		return false;
	}
	
	public void  setShowOnlyHotTransitions(boolean showOnly)
	{
		getUserProperties().setProperty("ShowOnlyHotTransitions", showOnly ? "yes" : "no");
		
	}

	public boolean isMulticastUdpConnection()
	{
		// The value is stripped before comparison, so " yes " also counts as on, unlike most other
		// flag getters here.
		if (getInstance().getUserProperties().getProperty("MulticastUdpConnection").strip().equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	public String getMulticastAddress()
	{
		return getInstance().getUserProperties().getProperty("MulticastAddress");
	}

	/**
	 * Kept apart from the properties, which are only loaded after the command line is read.
	 */
	public void setUdpPort(int udpPort)
	{
		this.udpPort = udpPort;
	}
	
	/**
	 * The port set with -port, else the configured one. Falls back to 4445 when the value is
	 * missing or is not an integer.
	 */
	public int getUdpPort()
	{
		// Zero marks "no port given", so port 0 cannot be forced from the command line. Example:
		// after setUdpPort(5000) this returns 5000 whatever UdpPort holds; with no call and
		// UdpPort=abc it prints the message and returns 4445.
		if (udpPort != 0)
			return udpPort;
		String ret = getInstance().getUserProperties().getProperty("UdpPort");
		Integer retInt;
		try{
			retInt = Integer.parseInt(ret);
		}
		catch(Exception e){
			retInt = 4445;
			System.out.println("M1: Problem with the specified UDP port. Using default " + retInt);
		}
		return retInt;
	}

	public int getNumberOfTransitionChars()
	{
		String ret = getInstance().getUserProperties().getProperty("NumberOfTransitionChars");
		Integer retInt;
		try{
			// A missing key or non-integer text falls back to 9.
			retInt = Integer.parseInt(ret);
		}
		catch(Exception e){
			retInt = 9;
			System.out.println("M1: Problem with the specified NumberOfTransitionChars. Using default " + retInt);
		}
		return retInt;
	}

	public void setNumberOfTransitionChars(int length)
	{
		// Stored as decimal text in the user set only, so getNumberOfTransitionChars reads back
		// the same number, but saveConfiguration does not persist it.
		userProperties.setProperty("NumberOfTransitionChars", Integer.toString(length));
	}

	public void setNumberOfEntryExitDoCodeChars(int length)
	{
		userProperties.setProperty("NumberOfEntryExitDoCodeChars", Integer.toString(length));
	}

	public boolean isDisplayEntryExitDoCode()
	{
		if (getInstance().getUserProperties().getProperty("DisplayEntryExitDoCode").equalsIgnoreCase("yes"))
			return true;
		return false;
	}


	public int getNumberOfEntryExitDoCodeChars()
	{
		String ret = getInstance().getUserProperties().getProperty("NumberOfEntryExitDoCodeChars");
		Integer retInt;
		try{
			// A missing key or non-integer text falls back to 10.
			retInt = Integer.parseInt(ret);
		}
		catch(Exception e){
			retInt = 10;
			System.out.println("M1: Problem with the specified NumberOfEntryExitDoCodeChars. Using default " + retInt);
		}
		return retInt;
	}

	public boolean isUseInstancePointer()
	{
		String res = "";
		res = getInstance().getUserProperties().getProperty("UseInstancePointer");
		if (res.equalsIgnoreCase("yes"))
			return true;
		return false;
	}
		
	public boolean isEnableOpaqueStateMachinePattern()
	{
		String res = "";
		res = getInstance().getUserProperties().getProperty("EnableOpaqueStateMachinePattern");
		// Uses a case-sensitive substring test instead of equalsIgnoreCase: "yes" and "yes " give
		// true, "YES" gives false. The two Python flag getters below use the same test.
		if (res.contains("yes")) {
			return true;

		}
		return false;
	}

	public boolean isInlineChangeToStateCode()
	{
		String res = "";
		res = getInstance().getUserProperties().getProperty("InlineChangeToStateCode");
		if (res.equalsIgnoreCase("yes"))
			return true;
		return false;
	}
	
	// ------------------------ Naming Conventions ------------------------------------------

	
	public String getPrefixEvents()
	{
		return getInstance().getUserProperties().getProperty("PrefixEvents");
	}
	public String getPrefixSimpleStates()
	{
		return getInstance().getUserProperties().getProperty("PrefixSimpleStates");
	}
	public String getPrefixCompositeStates()
	{
		return getInstance().getUserProperties().getProperty("PrefixCompositeStates");
	}
	public String getPrefixChoice()
	{
		return getInstance().getUserProperties().getProperty("PrefixChoice");
	}
	public String getPrefixInitial()
	{
		return getInstance().getUserProperties().getProperty("PrefixInitial");
	}
	public String getPrefixFinal()
	{
		return getInstance().getUserProperties().getProperty("PrefixFinal");
	}
	
	public String getNamespace()
	{
		return getInstance().getUserProperties().getProperty("Namespace");
	}
	public boolean isUseEventObject()
	{
		String res = "";
		res = getInstance().getUserProperties().getProperty("UseEventObject");
		if (res.equalsIgnoreCase("yes"))
			return true;
		return false;
	}
	
	public String getEventObjectType()
	{
		return getInstance().getUserProperties().getProperty("EventObjectType");
	}

	public String getSeparateExitEntryFunctionsPrefixCFile()
	{
		String ret = "";
		ret = getInstance().getUserProperties().getProperty("SeparateExitEntryFunctionsPrefixCFile");
		// When the key is missing, the fallback ends in a space, so appending a function name
		// gives "void name".
		if (ret == null)
		{
			ret = "void ";
			System.out.println("SeparateEntryExitFunctionsPrefixCFile property missing. Set to 'void'");
		}
		return ret;
	}
	
	public String getUmlInt()
	{
		return getInstance().getUserProperties().getProperty("UMLInt");
		
	}

	public String getUmlFloat()
	{
		return getInstance().getUserProperties().getProperty("UMLFloat");
		
	}

	public String getUmlShort()
	{
		return getInstance().getUserProperties().getProperty("UMLShort");
		
	}

	public String getUmlLong()
	{
		return getInstance().getUserProperties().getProperty("UMLLong");
		
	}
	
	public String getUmlString()
	{
		return getInstance().getUserProperties().getProperty("UMLString");
		
	}

	public String getUmlDouble()
	{
		return getInstance().getUserProperties().getProperty("UMLDouble");
		
	}
	
	public String getSeparateExitEntryFunctionsPrefixHFile()
	{
		String ret = "";
		ret = getInstance().getUserProperties().getProperty("SeparateExitEntryFunctionsPrefixHFile");
		if (ret == null)
		{
			ret = "void ";
			System.out.println("SeparateEntryExitFunctionsPrefixHFile property missing. Set to 'void'");
		}
		return ret;
	}
	public String getSwiftEventHandlerParameters()
	{
		return getInstance().getUserProperties().getProperty("SwiftEventHandlerParameters");
	}
	public String getSwiftRegionEventHandlerParameters()
	{
		return getInstance().getUserProperties().getProperty("SwiftRegionEventHandlerParameters");
	}
	public String getSwiftRegionEventHandlerCallingParameters()
	{
		return getInstance().getUserProperties().getProperty("SwiftRegionEventHandlerCallingParameters");
	}
	

	public String getIndicationActivitiesTypeA()
	{
		String ret = "";
		ret = getInstance().getUserProperties().getProperty("IndicationActivitiesAreMethodsTypeA");
		// A missing key yields "" rather than null; the other Indication and PrefixActivityMethods
		// getters below follow the same rule.
		if (ret == null) 
		{
			return "";
		}
		return ret;
	}
	public String getIndicationActivitiesTypeB()
	{
		String ret = "";
		ret = getInstance().getUserProperties().getProperty("IndicationActivitiesAreMethodsTypeB");
		if (ret == null)
		{
			return "";
		}
		return ret;
	}
	public String getIndicationActivitiesTypeC()
	{
		String ret = "";
		ret = getInstance().getUserProperties().getProperty("IndicationActivitiesAreMethodsTypeC");
		if (ret == null)
		{
			return "";
		}
		return ret;
	}
	

	public String getPrefixActivityMethodsTypeA()
	{
		String ret = "";
		ret = getInstance().getUserProperties().getProperty("PrefixActivityMethodsTypeA");
		if (ret == null)
		{
			return "";
		}
		return ret;
	}
	public String getPrefixActivityMethodsTypeB()
	{
		String ret = "";
		ret = getInstance().getUserProperties().getProperty("PrefixActivityMethodsTypeB");
		if (ret == null)
		{
			return "";
		}
		return ret;
	}
	public String getPrefixActivityMethodsTypeC()
	{
		String ret = "";
		ret = getInstance().getUserProperties().getProperty("PrefixActivityMethodsTypeC");
		if (ret == null)
		{
			return "";
		}
		return ret;
	}
	
	
	public TargetLanguage getTargetLanguage() {
		return targetLanguage;
	}
	public void setTargetLanguage(TargetLanguage lang) {
		// applyMaxModelDepth runs only inside loadConfiguration, so calling this after
		// loadConfiguration replaces the configured depth with 4 for the rest of the run; set the
		// language first.
		hierarchyDepth = 4; // init with standard depth
		targetLanguage = lang;
	}
	
	public boolean isTraceEnabled() {
		return traceEnabled;
	}
	public void setTrace(boolean flag)
	{
		traceEnabled = flag;
	}

	public boolean isPythonUseEnums()
	{
		String res = "";
		res = getInstance().getUserProperties().getProperty("PythonUseEnums");
		if (res.contains("yes")) {
			return true;

		}
		return false;
	}
	public boolean isPythonUseFunctionAnnotation()
	{
		String res = "";
		res = getInstance().getUserProperties().getProperty("PythonUseFunctionAnnotation");
		if (res.contains("yes")) {
			return true;

		}
		return false;
	}


	void checkStateMachineOptions() {

		// Prints warnings for risky option combinations, ends the process with status 1 for two
		// conflicts, and can switch UseStdLibrary on in the user set. It reads the loaded user set
		// and the target language, so both must be in place before it runs.
		String cFilePrefix = getInstance().getUserProperties().getProperty("StateMachineFunctionPrefixCFile");
		String hFilePrefix = getInstance().getUserProperties().getProperty("StateMachineFunctionPrefixHeader");
		// Warns only for target C when ReturnEventProcessed is on and either function prefix is
		// non-empty. Both prefix keys must resolve, since length() is called on them.
		if (isReturnEventProcessed() && (hFilePrefix.length() != 0 || cFilePrefix.length() != 0) && getTargetLanguage().equals(TargetLanguage.C)) {
			System.out.println("M1039: You have set the return type of the state machine function and also want to return if events were processed.");
			System.out.println("This might be ok but usually it is not. Check your " + getConfigFileName() +" settings.\n");
		}
		if (isEventsAreBitCoded() && (getInstance().getTargetLanguage() == TargetLanguage.C || getInstance().getTargetLanguage() == TargetLanguage.C)) {
			System.out.println("M2002: The flag 'EventsAreBitCoded' is set to 'yes'. You can't use the getNameByEvent function (e.g. for debugging) in this case.\n");
		}
		
		// Check if events start from zero
		int startValForEvents = Integer.parseInt(getInstance().getUserProperties().getProperty("EventFirstValue"));
		// startValForEvents comes from an unguarded parseInt just above, so a missing or
		// non-numeric EventFirstValue throws NumberFormatException out of this method before any
		// of the later checks run.
		if (startValForEvents != 0 && (getInstance().getTargetLanguage() == TargetLanguage.C || getInstance().getTargetLanguage() == TargetLanguage.C)) {
			System.out.println("M2004: Flags 'EventFirstValue' is != 0. In this case the getNameByEvent function can't be used as it assumes\n");
			System.out.println("       that events start from zero.\n");
		}
		
		if (startValForEvents != 0 && isEventsAreBitCoded()) {
			System.out.println("M2003: Flags 'EventFirstValue' is != 0 and 'EventsAreBitCoded' ist set to 'yes' at the same time.\n");
			System.out.println("       Flag 'EventFirstValue' is ignored in this case.\n");
		}

		// A non-zero first event value combined with ValidationCall is treated as fatal, and the
		// process exits with status 1.
		if (startValForEvents != 0 && getInstance().isValidationCall()) {
			System.out.println("M2009:  Both EventFirstValue and ValidationCall is set.");
			System.out.println("        The validation code requires that events start from zero.");
			System.exit(1);
		}
		
		// Rather than failing, this forces UseStdLibrary to "yes" in the user set, so
		// isUseStdLibrary returns true for the rest of the run.
		if (getInstance().isEnableTrailingReturnType()) {
			if (!getInstance().isUseStdLibrary()) {
				getInstance().enableUseStdLibrary();
				System.out.println("Parameter 'EnableTrailingReturnType' set to 'yes' but 'UseStdLibrary' set to 'no'. 'UseStdLibrary' set to 'yes' forced.");
			}
		}

		// Both options switched on together also end the process with status 1, after the two
		// lines of explanation are printed.
		if (getInstance().isEnableOpaqueStateMachinePattern()) {
			if (getInstance().isUseTypedefForInstanceData()) {
				System.out.println("Both 'EnableOpaqueStateMachinePattern' and 'UseTypedefForInstanceData'.");
				System.out.println("Set 'UseTypedefForInstanceData' to false in order to generate code that can be compiled.");
				System.exit(1);
			}
		}
	}
	
	String buildDefaultHeaderConfigText() {

		String res = "";

		res = res + "#Defines the text each generated file starts with.\n";
		res = res + "Copyright=/* (C) Your company*/\n";
		
		res = res + "#\n";
		res = res + "#Defines if real tabs or spaces are used for indentation.\n";
		res = res + "Realtab=" + defaultProperties.getProperty("Realtab") + "\n";
		res = res + "#\n";
		res = res + "#If realtab is 'no' this key defines how many spaces to use per tab\n";
		
		res = res + "Tabsize=" + defaultProperties.getProperty("Tabsize") + "\n";
		res = res + "#\n";
		res = res + "#Some systems can use special compiler keywords to place the debug strings in program memory or a specifc segment\n";
	
		res = res + "TypeOfDbgString=" + defaultProperties.getProperty("TypeOfDbgString") + "\n";
		res = res + "#\n";

		res = res + "#If set to 'no' the data and time info is supressed in each file header\n";

		res = res + "IncludeDateFileHeaders=" + defaultProperties.getProperty("IncludeDateFileHeaders") + "\n";
		res = res + "#\n";

		res = res + "#Extended history state handling enabled. I.e. Transition can end at a history state\n";

		res = res + "TransitionsCanEndInHistoryStates=" + defaultProperties.getProperty("TransitionsCanEndInHistoryStates") + "\n";
		res = res + "#\n";

		return res;
	}
	
	String buildStateMachineConfigText() {

		// Same format as the header text. TypeOfDbgString appears in both, so joining the two
		// sections repeats the key; Properties.load keeps the last occurrence, and both carry the
		// same default here.
		String res = "";
		res = res + "#\n";
		res = res + "#Prefix of the state machine function in the H file.\n";
		res = res + "StateMachineFunctionPrefixHeader=" + defaultProperties.getProperty("StateMachineFunctionPrefixHeader") + "\n";
		res = res + "#\n";
		res = res + "#Prefix of the state machine function in the C file.\n";
		res = res + "StateMachineFunctionPrefixCFile=" + defaultProperties.getProperty("StateMachineFunctionPrefixCFile") + "\n";
		res = res + "#\n";
		res = res + "#Defines if event definitions start from zero or another value.\n";
		res = res + "EventFirstValue=" + defaultProperties.getProperty("EventFirstValue") + "\n";
		res = res + "#\n";
		res = res + "#Defines the C mechanism used for event definition. Options are 'define' or 'enum'.\n";
		res = res + "EventDeclarationType=" + defaultProperties.getProperty("EventDeclarationType") + "\n";
		res = res + "#\n";
		res = res + "#In case events are declared as 'define' the event type can be specified here.\n";
		res = res + "EventTypeInCaseOfDefine=" + defaultProperties.getProperty("EventTypeInCaseOfDefine") + "\n";
		res = res + "#\n";
		res = res + "#\n";
		res = res + "TypeOfDbgString="	+ defaultProperties.getProperty("TypeOfDbgString")+ "\n";

		res = res + "#\n";
		res = res + "#This flag can be used to instruct the code generator to generate bit-coded events.\n";

		res = res + "EventsAreBitCoded=" + defaultProperties.getProperty("EventsAreBitCoded") + "\n";
		res = res + "#\n";
		res = res + "#Defines if the state machine function has a pointer to the instance data as parameter.\n";

		res = res + "HsmFunctionWithInstanceParameters=" + defaultProperties.getProperty("HsmFunctionWithInstanceParameters") + "\n";
		res = res + "#\n";
		res = res + "#If set to 'yes' an event is generated as parameter for the state handler function. HsmFunctionWithInstanceParameter must be set to 'yes' also.\n";

		res = res + "HsmFunctionWithEventParameter=" + defaultProperties.getProperty("HsmFunctionWithEventParameter") + "\n";
		res = res + "#\n";
		res = res + "#A user provided type that is used as parameter for the state handler function. HsmFunctionWithInstanceParameter must be set to 'yes' also.\n";
		res = res + "HsmFunctionUserDefinedParameter=" + defaultProperties.getProperty("HsmFunctionUserDefinedParameter") + "\n";
		res = res + "#\n";
		res = res + "#Prefix the message variable (msg) within the state machine with the machine name.\n";
		res = res + "PrefixMsgWithMachineName=" + defaultProperties.getProperty("PrefixMsgWithMachineName") + "\n";
		res = res + "#\n";
		res = res + "#If set to 'no' instance data is accessed by value. If set to 'yes' instance data is accessed by reference. \n";
		res = res + "UseInstancePointer=" + defaultProperties.getProperty("UseInstancePointer") + "\n";
		res = res + "#\n";
		res = res + "#If set to 'yes' the code to change the state variables is inlined.\n";
		res = res + "InlineChangeToStateCode=" + defaultProperties.getProperty("InlineChangeToStateCode") + "\n";
		res = res + "#\n";

		res = res + "#Allows to define local variables etc. within the state machine.\n";
		res = res + "AdditionalLocalMachineVars=" + defaultProperties.getProperty("AdditionalLocalMachineVars") + "\n";
		res = res + "#\n";
		res = res + "#Allows to define code that is executed if a state variable holds an invalid state.\n";
		res = res + "UnknownStateHandler=" + defaultProperties.getProperty("UnknownStateHandler") + "\n";
		res = res + "#\n";

		res = res + "#Return a value that indicates if an event was processed.\n";
		res = res + "ReturnEventProcessed=" + defaultProperties.getProperty("ReturnEventProcessed") + "\n";
		res = res + "#\n";
			
		res = res + "# Set to yes to creates validation code in the state machine and the validation c/h files\n";
		res = res + "# You have to provide the validation handler that actually calls the validate function.\n";
		res = res + "# If validation fails it is up to you to define the reaction.\n";
		res = res + "ValidationCall=" + defaultProperties.getProperty("ValidationCall") + "\n";
		res = res + "#\n";

		res = res + "#\n";
		res = res + "# Provide your own inlcude file here which defines the required data types\n";
		res = res + "AdditionalValidateIncludes=" + defaultProperties.getProperty("AdditionalValidateIncludes") + "\n";
		res = res + "#\n";

		res = res + "#\n";
		res = res + "#Provide your own include file for the definition of simple data types used in the state machine header file.\n";
		res = res + "AdditionalMachineInclude=" + defaultProperties.getProperty("AdditionalMachineInclude") + "\n";
		res = res + "#\n";

		res = res + "#Provide an own definition for this data type\n";
		res = res + "UINT8=" + defaultProperties.getProperty("UINT8") + "\n";
		res = res + "#\n";
		res = res + "#Provide an own definition for this data type\n";
		res = res + "UINT16=" + defaultProperties.getProperty("UINT16") + "\n";
		res = res + "#\n";
		res = res + "#Provide an own definition for this data type\n";
		res = res + "BOOL=" + defaultProperties.getProperty("BOOL") + "\n";
		res = res + "#\n";

		res = res + "#Switch on generation of events with a given hamming distance between each event value.\n";
		res = res + "UseHammingCodesForEvents=" + defaultProperties.getProperty("UseHammingCodesForEvents") + "\n";
		res = res + "#\n";
		res = res + "#Switch on generation of states with a given hamming distance between each state value.\n";
		res = res + "UseHammingCodesForStates=" + defaultProperties.getProperty("UseHammingCodesForStates") + "\n";
		res = res + "#\n";
		res = res + "#Hamming distance used for states and events if switched on.\n";
		res = res + "HammingDistance=" + defaultProperties.getProperty("HammingDistance") + "\n";
		res = res + "#\n";

		res = res + "#\n";
		res = res + "#Prefix state definitions with machine name (yes/no)\n";
		res = res + "PrefixStateNamesWithMachineName=" + defaultProperties.getProperty("PrefixStateNamesWithMachineName") + "\n";
		res = res + "#\n";
		res = res + "#Prefix state definitions with parent name (yes/no)\n";
		res = res + "PrefixStateNamesWithParentName=" + defaultProperties.getProperty("PrefixStateNamesWithParentName") + "\n";
		res = res + "#\n";
		res = res + "#Prefix instanceVar string with machine name (yes/no)\n";
		res = res + "PrefixInstanceVarWithMachineName=" + defaultProperties.getProperty("PrefixInstanceVarWithMachineName") + "\n";
		res = res + "#\n";
		res = res + "#By default the _ext.h file contains only the event declarations.\n";
		res = res + "#For an opaque instance of the state machine the complete public interface is\n";
		res = res + "#generated into the _ex.h header and the .h header can be seen as private header.\n";
		res = res + "EnableOpaqueStateMachinePattern=" + defaultProperties.getProperty("EnableOpaqueStateMachinePattern") + "\n";

		return res;
	}

	String buildEventConfigText() {

		String res = "";
		
		res = res + "#\n";
		res = res + "#Allows to define naming conventions for events\n";
		res = res + "PrefixEvents=" + defaultProperties.getProperty("PrefixEvents") + "\n";
		res = res + "#\n";
		res = res + "#Allows to define naming conventions for simple states\n";
		res = res + "PrefixSimpleStates=" + defaultProperties.getProperty("PrefixSimpleStates") + "\n";
		res = res + "#\n";
		res = res + "#Allows to define naming conventions for composite states\n";
		res = res + "PrefixCompositeStates=" + defaultProperties.getProperty("PrefixCompositeStates") + "\n";
		res = res + "#\n";
		res = res + "#Allows to define naming conventions for choice states\n";
		res = res + "PrefixChoice=" + defaultProperties.getProperty("PrefixChoice") + "\n";

		return res;
	}

	String buildValidationConfigText() {

		// Puts the namespace block first, then the ValidationCall setting with its comment lines.
		StringBuilder builder = new StringBuilder();

		// ------------- Namespace parameters -------------------
		
		builder.append(buildNamespaceConfigText());
		
		builder.append("# Set to yes to creates validation code in the state machine and depending on the backend validation code files.\n");
		builder.append("# For some languages have to provide the validation handler that actually calls the validate function.\n");
		builder.append("# If validation fails it is up to you to define the reaction.\n");
		builder.append("# The validation callback can also be simply used for tracing purposes.\n");
		builder.append("ValidationCall=" + defaultProperties.getProperty("ValidationCall") + "\n");
		builder.append("#\n");
		
		return builder.toString();
	}

	String buildDotConfigText() {

		// Writes both DotPath and DotPathWin, so one file serves either system while getDotPath
		// picks the key for the running one. The quoted path line is a commented example and is
		// not read as a setting.
		String res = "";
		res = res + "#\n";
		res = res + "#Path to 'dot.exe'.\n";
		res = res + "#DotPath=\"C:\\\\Program Files\\\\Graphviz2.22\\\\bin\\\\dot.exe\"\n";
		res = res + "DotPath=" + defaultProperties.getProperty("DotPath") + "\n";
		res = res + "DotPathWin=" + defaultProperties.getProperty("DotPathWin") + "\n";
		res = res + "#\n";
		res = res + "#Port the graphical statediagram.simulator listens for event strings. \n";
		res = res + "UdpPort=" + defaultProperties.getProperty("UdpPort") + "\n";
		res = res + "#\n";
		res = res + "#Options 'yes' and 'no' are possible. If set to 'yes' only hot transitions are shown\n";
		res = res + "ShowOnlyHotTransitions=" + defaultProperties.getProperty("ShowOnlyHotTransitions") + "\n";
		res = res + "#\n";
		res = res + "#It is possible to limit the length of the event text. This keeps the image compact.\n";
		res = res + "NumberOfTransitionChars=" + defaultProperties.getProperty("NumberOfTransitionChars") + "\n";
		res = res + "#\n";
		res = res + "#If set to 'yes' only correct models can be saved.\n";
		res = res + "SaveCheckedOnly=" + defaultProperties.getProperty("SaveCheckedOnly") + "\n";
		res = res + "#\n";

		res = res + "#If set to 'yes' action code is displayed in the state diagram of the integrated statediagram.editor.\n";
		res = res + "DisplayEntryExitDoCode=" + defaultProperties.getProperty("DisplayEntryExitDoCode") + "\n";
		res = res + "#\n";
		res = res + "#Limit action code in the integrated statediagram.editor to the given number of chars.\n";
		res = res + "NumberOfEntryExitDoCodeChars=" + defaultProperties.getProperty("NumberOfEntryExitDoCodeChars") + "\n";
		res = res + "#\n";
		res = res + "#Fontname used in dot output. Only use available fontnames in your system.\n";
		res = res + "Fontname=" + defaultProperties.getProperty("Fontname") + "\n";
		res = res + "#\n";

		res = res + "ShowStateNotes=" + defaultProperties.getProperty("ShowStateNotes") + "\n";
		res = res + "#\n";
		res = res + "StateNotesFont=" + defaultProperties.getProperty("StateNotesFont") + "\n";
		res = res + "#\n";
		res = res + "StateNotesFillColor=" + defaultProperties.getProperty("StateNotesFillColor") + "\n";
		res = res + "#\n";
		res = res + "StateNotesFontname=" + defaultProperties.getProperty("StateNotesFontname") + "\n";
		res = res + "#\n";
		res = res + "StateNotesFontColor=" + defaultProperties.getProperty("StateNotesFontColor") + "\n";
		res = res + "#\n";
		res = res + "StateNotesFrameColor=" + defaultProperties.getProperty("StateNotesFrameColor") + "\n";
		res = res + "#\n";
		res = res + "StateNotesFontSize=" + defaultProperties.getProperty("StateNotesFontSize") + "\n";
		res = res + "#\n";

		res = res + "#Example: #fff8e6\n";
		res = res + "StateFillColor=" + defaultProperties.getProperty("StateFillColor") + "\n";
		res = res + "#\n";
		res = res + "#\n";
		
		return res;
	}

	String buildNamespaceConfigText() {

		String res = "";
		res = res + "#\n";
		res = res + "#Optional namespace used in the generated C#, Java and C++ file. For GO used to to define the package.\n";
		res = res + "Namespace=" + defaultProperties.getProperty("Namespace") + "\n";

		res = res + "#\n";
		res = res + "#Define a base classes for the generated machine class. For GO used it to define the type of an embedding struct.\n";
		res = res + "BaseClassMachine=" + defaultProperties.getProperty("BaseClassMachine") + "\n";

		return res;
	}


	String buildJavaEnumConfigText() {

		String res = "#\n";
		res = res + "#Use enums or static ints to define states and events. Useful for Java 1.4 compatibility.\n";
		res = res + "UseJavaEnums=" + defaultProperties.getProperty("UseJavaEnums") + "\n";
		res = res + "#\n";
		return res;
	}


	String buildStateClassConfigText() {
		
		// AdditionalMachineInclude also appears in the state machine text, and
		// AdditionalIncludesStates also appears in the factory text, so sections combined into one
		// file repeat those keys.
		String res = "";

		res = res + "#\n";
		res = res + "#Define an optional base classes for the generated state classes.\n";
		res = res + "BaseClassStates=" + defaultProperties.getProperty("BaseClassStates") + "\n";
		res = res + "#\n";
		res = res + "#If set to yes virtual create methods are gen- erated in the factory class.\n";
		res = res + "CreateFactoryMethodsVirtual="	+ defaultProperties.getProperty("CreateFactoryMethodsVirtual")+ "\n";

		res = res + "#\n";
		res = res + "#If set to yes all state classes are generated into a single cpp/h file.\n";
		res = res + "CreateOneCppStateHeaderFileOnly=" + defaultProperties.getProperty("CreateOneCppStateHeaderFileOnly") + "\n";
		
		res = res + "#\n";
		res = res + "#If set to 'yes' a destructor for the state machine class is generated. If set to 'virtual' a virtual destructor is generated. If set to 'no' no destructor is generated.\n";
		res = res + "StateMachineClassHasDestructor=" + defaultProperties.getProperty("StateMachineClassHasDestructor") + "\n";

		res = res + "#\n";
		res = res + "#If set to 'yes' separte state classes are used. Otherwise action code is completely inlined into the state machine code\n";
		res = res + "SeparateStateClasses=" + defaultProperties.getProperty("SeparateStateClasses") + "\n";
		res = res + "#\n";
		res = res + "#Activates the scoped and typed definition of the state and event enumerations.\n";
		res = res + "UseEnumBaseTypes=" + defaultProperties.getProperty("UseEnumBaseTypes") + "\n";
		res = res + "#\n";
		res = res + "#Activates the use of several C++ feature introduced in more modern releases of the standard.\n";
		res = res + "UseStdLibrary=" + defaultProperties.getProperty("UseStdLibrary") + "\n";
		res = res + "#\n";
		res = res + "#Do not use redundant void argument (c++11).\n";
		res = res + "NotUseRedundantVoidArgument=" + defaultProperties.getProperty("NotUseRedundantVoidArgument") + "\n";
		res = res + "#\n";
		res = res + "#Enable trailing return type (c++11).\n";
		res = res + "EnableTrailingReturnType=" + defaultProperties.getProperty("EnableTrailingReturnType") + "\n";
		res = res + "#\n";
		res = res + "#Type of event enumeration e.g. std::uint16_t. See also UseEnumBaseTypes.\n";
		res = res + "EnumBaseTypeForEvents=" + defaultProperties.getProperty("EnumBaseTypeForEvents") + "\n";
		res = res + "#\n";
		res = res + "#Type of state enumeration e.g. std::uint16_t. See also UseEnumBaseTypes.\n";
		res = res + "EnumBaseTypeForStates=" + defaultProperties.getProperty("EnumBaseTypeForStates") + "\n";
		res = res + "#\n";
		res = res + "#Defines the type of the evConsumed variable and thereof the return type of the processEvent() method.\n";
		res = res + "ReturnAndProcessEventTypeOfStateMachine=" + defaultProperties.getProperty("ReturnAndProcessEventTypeOfStateMachine") + "\n";
		res = res + "#\n";
		res = res + "#Defines the type of the m_initialized variable.\n";
		res = res + "InitializedFlagTypeOfStateMachine=" + defaultProperties.getProperty("InitializedFlagTypeOfStateMachine") + "\n";
		res = res + "#\n";
		res = res + "#Defines the visibility of the m_initialized.\n";
		res = res + "VisibilityInitializedVar=" + defaultProperties.getProperty("VisibilityInitializedVar") + "\n";
		res = res + "#\n";
		res = res + "#Defines the visibility of the state variables.\n";
		res = res + "VisibilityStateVars=" + defaultProperties.getProperty("VisibilityStateVars") + "\n";
		res = res + "#\n";
		res = res + "#Defines whether the processEvent() method has an event C++ parameter.\n";
		res = res + "CppHsmFunctionWithEventParameter=" + defaultProperties.getProperty("CppHsmFunctionWithEventParameter") + "\n";
		res = res + "#\n";
		res = res + "#Defines whether the state machine initialize method is called within the CTOR or must be called by the user separately.\n";
		res = res + "CallInitializeInCtor=" + defaultProperties.getProperty("CallInitializeInCtor") + "\n";
		res = res + "#\n";
		res = res + "#Avoid using __ to protect the state machine include headers\n";
		res = res + "UseUnderlineForIncludeProtection=" + defaultProperties.getProperty("UseUnderlineForIncludeProtection") + "\n";
		res = res + "#\n";
		res = res + "#Provide own prefix for include header protection.\n";
		res = res + "ProtectHeaderPrefixString=" + defaultProperties.getProperty("ProtectHeaderPrefixString") + "\n";
		res = res + "#\n";
		res = res + "#Includes the namespace in the header protection string.\n";
		res = res + "IncludeNamespaceInHeaderProtection=" + defaultProperties.getProperty("IncludeNamespaceInHeaderProtection") + "\n";
		res = res + "#\n";
		res = res + "#If set a tempate parameter will be added to the event handler method.\n";
		res = res + "CppxTemplateUse=" + defaultProperties.getProperty("CppxTemplateUse") + "\n";
		res = res + "#\n";
		res = res + "#Defines the tempate parameter.\n";
		res = res + "CppxTemplateParameter=" + defaultProperties.getProperty("CppxTemplateParameter") + "\n";
		res = res + "#\n";
		res = res + "#Defines how to access the event variable if embedded in the template parameter.\n";
		res = res + "CppxTemplateMsgAccessor=" + defaultProperties.getProperty("CppxTemplateMsgAccessor") + "\n";
		res = res + "#\n";
		res = res + "#Allows to specify additional include files for the state machine header file.\n";

		res = res + "AdditionalMachineInclude=" + defaultProperties.getProperty("AdditionalMachineInclude") + "\n";
		res = res + "#\n";
		res = res + "#Allows to define additional include code for the generated state classes.\n";
		res = res + "AdditionalIncludesStates=" + defaultProperties.getProperty("AdditionalIncludesStates") + "\n";


		return res;
	}
	String buildSeparateStateConfigText() {
		
		String res = "";

		res = res + "#\n";
		res = res + "#Define an optional base classes for the generated state classes.\n";
		res = res + "BaseClassStates=" + defaultProperties.getProperty("BaseClassStates") + "\n";
		res = res + "#\n";

		res = res + "#Allows to define local variables etc. within the state machine.\n";
		res = res + "AdditionalLocalMachineVars=" + defaultProperties.getProperty("AdditionalLocalMachineVars") + "\n";
		res = res + "#\n";
		res = res + "#If set to 'yes' the code to change the state variables is inlined.\n";
		res = res + "InlineChangeToStateCode=" + defaultProperties.getProperty("InlineChangeToStateCode") + "\n";
		res = res + "#\n";
		res = res + "#If set to 'yes' separte state classes are used. Otherwise action code is completely inlined into the state machine code\n";
		res = res + "SeparateStateClasses=" + defaultProperties.getProperty("SeparateStateClasses") + "\n";
		res = res + "#\n";
		res = res + "#If set to 'yes' the machine class is declared partial.\n";
		res = res + "PartialClass=" + defaultProperties.getProperty("PartialClass") + "\n";

		return res;
	}

	String buildPythonConfigText() {
		
		String res = "";

		res = res + "#\n";
		res = res + "#Allows to define the base class of the state machine.\n";
		res = res + "BaseClassMachine=" + defaultProperties.getProperty("BaseClassMachine") + "\n";
		res = res + "#\n";

		res = res + "#Use Enums for Event and State definitions as supported by Python 3.4 onwards.\n";
		res = res + "PythonUseEnums=" + defaultProperties.getProperty("PythonUseEnums") + "\n";
		res = res + "#\n";

		res = res + "#Add annotations to functions to specifiy parameter and return type which is available since Python 3.0.\n";
		res = res + "PythonUseFunctionAnnotation=" + defaultProperties.getProperty("PythonUseFunctionAnnotation") + "\n";
		res = res + "#\n";

		return res;
	}
	String buildSwiftConfigText() {

		String res = "";
		res = res + "#Allows to define local variables etc. within the state machine.\n";
		res = res + "AdditionalLocalMachineVars=" + defaultProperties.getProperty("AdditionalLocalMachineVars") + "\n";
		res = res + "#\n";
		res = res + "#Allows to define the base class of the state machine.\n";
		res = res + "BaseClassMachine=" + defaultProperties.getProperty("BaseClassMachine") + "\n";
		res = res + "#\n";
		res = res + "#Allows to define the signature of the region functions (if different from Events).\n";
		res = res + "SwiftRegionEventHandlerParameters=" + defaultProperties.getProperty("SwiftRegionEventHandlerParameters") + "\n";
		res = res + "#\n";
		res = res + "#Allows to define the parameters when calling the region handlers (if different from msg).\n";
		res = res + "SwiftRegionEventHandlerCallingParameters=" + defaultProperties.getProperty("SwiftRegionEventHandlerCallingParameters") + "\n";
		res = res + "#\n";
		res = res + "#By default the event handler has only one parameter of type Events. This parameter allows to define an own event handler signature.\n";
		res = res + "SwiftEventHandlerParameters=" + defaultProperties.getProperty("SwiftEventHandlerParameters") + "\n";
		res = res + "#\n";

		return res;
	}

	String buildEmptyConfigText() {
		
		String res = "";
		return res;
	}
	

	String buildFactoryConfigText() {
		
		String res = "";

		res = res + "#\n";
		res = res + "#Define an optional base classes for the gen- erated factory class. \n";
		res = res + "BaseClassFactory=" + defaultProperties.getProperty("BaseClassFactory") + "\n";
		res = res + "#\n";
		res = res + "#Allows to define additional include code for the generated state classes.\n";
		res = res + "AdditionalIncludesStates=" + defaultProperties.getProperty("AdditionalIncludesStates") + "\n";
		res = res + "#\n";
		res = res + "#Allows to define additional include code for the generated factory class.\n";
		res = res + "AdditionalIncludesFactory=" + defaultProperties.getProperty("AdditionalIncludesFactory") + "\n";
		res = res + "#\n";

		return res;
	}
	
	// ---------- Enums -------------------------------------------
	public enum TargetLanguage {
		/**
		 * CX, CPPX, JAVA and CSHARP have their own MAX_MODEL_DEPTH keys in applyMaxModelDepth, the
		 * rest share MAX_MODEL_DEPTH_OTHER, and CX is the field's starting value.
		 */
		C, CPP, CPPX, OBJC, NESC, ADA, CSHARP, SCXML, CX, JAVA, SWIFT, PYTHON, LUA, RUST, GOLang, JS, MJS, PlantUML
	};
	public enum CodeStyle {
		C_LIKE, CPP_LIKE, ADA_LIKE, LUA_LIKE
	};
	public enum DrawingTool {
		EA, CADIFRA, MAGIC_DRAW, UMODEL, ARGOUML, SCXML, ASTAH, VP, Modelio, MM, StarUML, Papyrus, PlantUML, DrawIO
	};
	public enum GuiMode {
		GUI_INTERACTIVE, GUI_EDITOR , CMD_LINE_INTERACTIVE, NONE
	};
	
	public enum DiagramType {
		STATEDIAGRAM, ACTIVITYDIAGRAM
	};
	public enum TraversalOrder {
		DepthFirst,BreadthFirst, LoopDetection
	}; 


	public TraversalOrder getTraversalOrder() {
		return traversalOrder;
	}

	public void setTraversalOrder(TraversalOrder traversalOrder) {
		this.traversalOrder = traversalOrder;
	}

	public String getTransitionGuardFunctionIndication()
	{
		return getInstance().getUserProperties().getProperty("TransitionGuardFunctionIndication");
	}


	public String getTransitionActionFunctionIndication()
	{
		return getInstance().getUserProperties().getProperty("TransitionActionFunctionIndication");
	}


	public String getTransitionGuardActionFunctionSeparator()
	{
		return getInstance().getUserProperties().getProperty("TransitionGuardActionFunctionSeparator");
	}


	public DiagramType getDiagramType() {
		return diagramType;
	}

	public void setDiagramType(DiagramType diagramType) {
		this.diagramType = diagramType;
	}

	public void setStateMachineNameOverride(String machinename) {
		this.stateMachineName = machinename;
	}

	public String getStateMachineNameOverride() {
		return stateMachineName;
	}
	
	public boolean hasStateMachineNameOverride() {
		// Null, "" and whitespace-only names all count as no override, so "  " gives false.
		return ((stateMachineName != null) && !stateMachineName.isBlank());
	}

	/**
	 * Returns an array without characters, for sections that print nothing.
	 */
	public char[] getEmptyCharArray() { 
		char[] ret = new char[0];
		return ret;
	}

}
