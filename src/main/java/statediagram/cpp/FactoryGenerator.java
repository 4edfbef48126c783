package statediagram.cpp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.emit.AbstractMachineGen;
import statediagram.emit.SyntaxEmitter;
import statediagram.model.State;
import statediagram.model.StateMachine;
import util.CodeWriter;

/**
 *
 * Class containing methods for the factory creation.
 */
public class FactoryGenerator extends AbstractMachineGen {

    public FactoryGenerator(StateMachine machine, String className) {
        super(machine, className);
    }

    public void generateFactory(String dirName, String className, String inputFileName, StateMachine m)
            throws CodeGenException {

        if( !CodegenConfig.getInstance().isSeparateStateClasses()) {
            return;
        }

        try {
            // "ClassnameFactory.cpp" and "ClassnameFactory.h"
            String hFileName = dirName + "Factory" + ".h";
            File hFile = new File(hFileName);

            String cppFileName = dirName + "Factory" + ".cpp";
            File cppFile = new File(cppFileName);

            try (FileWriter hWriter = new FileWriter(hFile); FileWriter cppWriter = new FileWriter(cppFile)) {
                writeFactorySource(className, cppWriter, inputFileName, m);
                writeFactoryHeader(className, hWriter, inputFileName, m);
            }

        } catch (IOException io_err) {
            throw new CodeGenException("Error in creating the factory class files\n");
        }
    }


    private void writeFactorySource(String className, FileWriter cppFile, String inputFileName, StateMachine m) {

        fileWriter = cppFile;
        int indentLevel = 0;
        SyntaxEmitter naming = new CppNaming();
        CodeWriterHelper helper = new CodeWriterHelper();

        String hdrSuffix = CodegenConfig.getInstance().getVersionHeaderSuffix();
        CodeWriter c = new CodeWriter();
        c.setWriter(cppFile);
        writeFileHeader(c, naming);


        c.writeLine(naming.commentStart() + " This file is generated from " + inputFileName
                + " - do not edit manually " + naming.commentEnd());
        c.writeLine(naming.commentStart() + " Generated on: "
                + CodegenConfig.getInstance().getDateHeaderSuffix() + hdrSuffix + " */\n\n");



        c.writeLine("");
        c.writeLine("#include \"" + className + "Factory.h\"");
        c.writeLine("");


        int indent = helper.openNamespace(c, indentLevel);
        for(State s : m.getStates(true)) {
            if(s.getName() != null) {

                if(CodegenConfig.getInstance().isEnableTrailingReturnType()) {
                    c.writeLine(c.indent(indent) + "auto " + className + "Factory::create" +
                            s.getName() + "State() -> " + s.getName() + "State* {");
                } else {
                    c.writeLine(c.indent(indent) + s.getName() + "State* " + className + "Factory::create" +
                            s.getName() + "State(" + helper.returnTypePrefix() + "){");
                }

                c.writeLine(c.indent(indent+1) + "return (new " + s.getName() + "State());");
                c.writeLine(c.indent(indent) + "}");
                c.writeLine("");

            }
        }
        indent = helper.closeNamespace(c, indent);
    }


    // Creates the factory class declaration for the generated state machine.
    private void writeFactoryHeader(String className, FileWriter hFile, String inputFileName, StateMachine m) {

        fileWriter = hFile;
        int indentLevel = 0;
        SyntaxEmitter naming = new CppNaming();
        CodeWriterHelper helper = new CodeWriterHelper();

        String hdrSuffix = CodegenConfig.getInstance().getVersionHeaderSuffix();
        CodeWriter c = new CodeWriter();
        c.setWriter(hFile);
        writeFileHeader(c, naming);

        c.writeLine(naming.commentStart() + " This file is generated from " + inputFileName
                + " - do not edit manually " + naming.commentEnd());
        c.writeLine(naming.commentStart() + " Generated on: "
                + CodegenConfig.getInstance().getDateHeaderSuffix() + hdrSuffix + " */\n\n");

        helper.writeHeaderGuard(c, className.toUpperCase() + helper.namespaceGuardSuffix() + "_FACTORY");
        c.writeLine("");



        // Include the state class header(s)
        if(CodegenConfig.getInstance().isCreateOneCppStateHeaderFileOnly()) {
            c.writeLine("#include \"" + className + "State.h\"");
        } else {
            // Include all state files
            for (State s : m.getStates(true)) {
                if (s.getName() != null) {
                    c.writeLine("#include \"" + s.getName() + "State.h\"");
                }
            }
        }


        int indent = helper.openNamespace(c, indentLevel);
        c.writeLine("");

        c.writeLine(c.indent(indent) + "class " + className + "Factory");
        c.writeLine(c.indent(indent) + "{");

        c.writeLine("");
        c.writeLine(c.indent(indent) + "public:");
        for(State s : m.getStates(true)) {
            if(s.getName() != null) {

                String createMethodsVirtual = "";
                if(CodegenConfig.getInstance().isCreateFactoryMethodsVirtual()) {
                    createMethodsVirtual = "virtual ";
                }

                if(CodegenConfig.getInstance().isEnableTrailingReturnType()) {
                    c.writeLine(c.indent(indent+1) + createMethodsVirtual + "auto create" + s.getName() +
                            "State() -> " + s.getName() + "State* ;");
                } else {
                    c.writeLine(c.indent(indent+1) + createMethodsVirtual + s.getName() + "State* create" +
                            s.getName() + "State(" + helper.returnTypePrefix() + ");");
                }
            }
        }

        if(CodegenConfig.getInstance().isCreateFactoryMethodsVirtual()) {
            c.writeLine(c.indent(indent+1) + "virtual ~ " + className + "Factory() {} // empty dtor");
        } else {
            c.writeLine(c.indent(indent+1) + "~ " + className + "Factory() {} // empty dtor");
        }

        c.writeLine(c.indent(indent) + "};");

        indent = helper.closeNamespace(c, indent);
        c.writeLine("");
        c.writeLine("#endif //__" + className.toUpperCase() + helper.namespaceGuardSuffix() + "_FACTORY_H__");
    }
}
