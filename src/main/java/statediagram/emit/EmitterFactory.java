/*
 * Chooses the target-language implementations of the four emitter interfaces from the language in
 * the object returned by CodegenConfig.getInstance(). Each create method runs the same if/else
 * chain over the language values. JS and MJS share one implementation, and any language not listed
 * gets the same classes as CX. createExprEmitter wraps a syntax emitter built by
 * createSyntaxEmitter with the same name, while createIdentifierEmitter wraps one the caller
 * passes in along with a CodeWriter.
 */
package statediagram.emit;

import codegen.CodegenConfig;
import codegen.CodegenConfig.TargetLanguage;

import statediagram.cpp.CppNaming;
import statediagram.cpp.EventDispatchCall;
import statediagram.codegen.output.CStyleSyntax;
import statediagram.codegen.output.ChoiceSyntax;
import statediagram.codegen.output.ConsumedFlagSyntax;
import statediagram.javascript.JsEventGuard;
import statediagram.javascript.JsEventSelector;
import statediagram.javascript.JsIfElseChain;
import statediagram.javascript.JsStateCodeGenerator;
import util.CodeWriter;

public class EmitterFactory {
  
	/**
	 * Read once, when the factory is constructed, so a factory keeps the language it saw then even
	 * if the configuration changes later.
	 */
	TargetLanguage cLang = CodegenConfig.getInstance().getTargetLanguage();

	/**
	 * The name is passed on only to the Rust, Go and JS/MJS constructors; the other languages
	 * ignore it. The result is never null, because every branch assigns re and the final else
	 * falls back to CStyleSyntax, the same class as CX.
	 */
	public SyntaxEmitter createSyntaxEmitter(String name) {
		SyntaxEmitter re = null;

		// The first matching branch wins. For example, with cLang set to MJS every earlier test
		// fails, and the JS/MJS test then picks JsStateCodeGenerator(name).
		if (cLang == TargetLanguage.CX)
			re = new CStyleSyntax();
		else if (cLang == TargetLanguage.JAVA)
			re = new statediagram.emit.javalang.JavaSyntaxEmitter();
		else if (cLang == TargetLanguage.CPPX)
			re = new CppNaming();
		else if (cLang == TargetLanguage.CSHARP)
			re = new statediagram.emit.csharp.CSharpSyntaxEmitter();
		else if (cLang == TargetLanguage.SWIFT)
			re = new statediagram.emit.swift.SwiftSyntaxEmitter();
		else if (cLang == TargetLanguage.PYTHON)
			re = new statediagram.python.PythonSyntax();
		else if (cLang == TargetLanguage.LUA)
			re = new statediagram.emit.lua.LuaSyntaxEmitter();
		else if (cLang == TargetLanguage.RUST)
			re = new statediagram.rust.RustSyntax(name);
		else if (cLang == TargetLanguage.GOLang)
			re = new statediagram.golang.GoCodeWriter(name);
		else if (cLang == TargetLanguage.JS || cLang == TargetLanguage.MJS)
			re = new JsStateCodeGenerator(name);
		else
			re = new CStyleSyntax();

		return re;
	}

	/**
	 * Each call builds a new syntax emitter through createSyntaxEmitter(name) and wraps it, so the
	 * returned object does not share its syntax emitter with one the caller got earlier. An
	 * unknown language gets ConditionFormatter, the same as CX.
	 */
	public ExprEmitter createExprEmitter(String name) {
		ExprEmitter re = null;

		if (cLang == TargetLanguage.CX)
			re = new statediagram.codegen.output.ConditionFormatter(
					createSyntaxEmitter(name));
		else if (cLang == TargetLanguage.JAVA)
			re = new statediagram.emit.javalang.JavaExprEmitter(
					createSyntaxEmitter(name));
		else if (cLang == TargetLanguage.CPPX)
			re = new statediagram.cpp.IfBranchSnippets(
					createSyntaxEmitter(name));
		else if (cLang == TargetLanguage.CSHARP)
			re = new statediagram.emit.csharp.CSharpExprEmitter(
					createSyntaxEmitter(name));
		else if (cLang == TargetLanguage.SWIFT)
			re = new statediagram.emit.swift.SwiftExprEmitter(
					createSyntaxEmitter(name));
		else if (cLang == TargetLanguage.PYTHON)
			re = new statediagram.python.PythonConditionFormatter(
					createSyntaxEmitter(name));
		else if (cLang == TargetLanguage.LUA)
			re = new statediagram.emit.lua.LuaExprEmitter(
					createSyntaxEmitter(name));
		else if (cLang == TargetLanguage.RUST)
			re = new statediagram.rust.RustEventSelection(
					createSyntaxEmitter(name));
		else if (cLang == TargetLanguage.GOLang)
			re = new statediagram.golang.GoEventSelectionWriter(
					createSyntaxEmitter(name));
		else if (cLang == TargetLanguage.JS || cLang == TargetLanguage.MJS)
			re = new JsEventSelector(createSyntaxEmitter(name));
		else
			re = new statediagram.codegen.output.ConditionFormatter(
					createSyntaxEmitter(name));

		return re;
	}

	/**
	 * Takes no name, since none of the label emitter constructors needs one. An unknown language
	 * falls back to ConsumedFlagSyntax, the same as CX.
	 */
	public LabelEmitter createLabelEmitter() {
		LabelEmitter re = null;

		if (cLang == TargetLanguage.CX)
			re = new ConsumedFlagSyntax();
		else if (cLang == TargetLanguage.JAVA)
			re = new statediagram.emit.javalang.JavaLabelEmitter();
		else if (cLang == TargetLanguage.CPPX)
			re = new EventDispatchCall();
		else if (cLang == TargetLanguage.CSHARP)
			re = new statediagram.emit.csharp.CSharpLabelEmitter();
		else if (cLang == TargetLanguage.SWIFT)
			re = new statediagram.emit.swift.SwiftLabelEmitter();
		else if (cLang == TargetLanguage.PYTHON)
			re = new statediagram.python.PythonEventCodes();
		else if (cLang == TargetLanguage.LUA)
			re = new statediagram.emit.lua.LuaLabelEmitter();
		else if (cLang == TargetLanguage.RUST)
			re = new statediagram.rust.RustConsumeEvent();
		else if (cLang == TargetLanguage.GOLang)
			re = new statediagram.golang.GoEventGuard();
		else if (cLang == TargetLanguage.JS || cLang == TargetLanguage.MJS)
			re = new JsEventGuard();
		else
			re = new ConsumedFlagSyntax();

		return re;
	}

	/**
	 * Package-private. Despite its name, the second parameter is a SyntaxEmitter, and it is passed
	 * on unchanged with the writer instead of being built here as createExprEmitter does. An
	 * unknown language falls back to ChoiceSyntax, the same as CX.
	 */
	IdentifierEmitter createIdentifierEmitter(CodeWriter w, SyntaxEmitter name) {
		IdentifierEmitter re = null;

		if (cLang == TargetLanguage.CX)
			re = new ChoiceSyntax(w, name);
		else if (cLang == TargetLanguage.JAVA)
			re = new statediagram.emit.javalang.JavaIdentifierEmitter(w, name);
		else if (cLang == TargetLanguage.CPPX)
			re = new statediagram.cpp.ChainedBranchSnippets(w, name);
		else if (cLang == TargetLanguage.CSHARP)
			re = new statediagram.emit.csharp.CSharpIdentifierEmitter(w, name);
		else if (cLang == TargetLanguage.SWIFT)
			re = new statediagram.emit.swift.SwiftIdentifierEmitter(w, name);
		else if (cLang == TargetLanguage.PYTHON)
			re = new statediagram.python.PythonBranchFormatter(w, name);
		else if (cLang == TargetLanguage.LUA)
			re = new statediagram.emit.lua.LuaIdentifierEmitter(w, name);
		else if (cLang == TargetLanguage.RUST)
			re = new statediagram.rust.RustStateComparison(w, name);
		else if (cLang == TargetLanguage.GOLang)
			re = new statediagram.golang.GoGuardWriter(w, name);
		else if (cLang == TargetLanguage.JS || cLang == TargetLanguage.MJS)
			re = new JsIfElseChain(w, name);
		else
			re = new ChoiceSyntax(w, name);

		return re;
	}

	/**
	 * Returns 1 for Python and 2 for every other language, including those without their own
	 * branch above.
	 */
	int indentSize() {
		if (cLang == TargetLanguage.PYTHON)
			return 1;
		else
			return 2;
	}
}
