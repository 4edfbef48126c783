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
import util.KeywordScanner;

public class StateClassGenerator extends AbstractMachineGen {


    public StateClassGenerator(StateMachine m, String machineName) {
        super(m, machineName);
    }

    // -------------------------------------------------------------------------
    public void generate(String dirName, String className, String inputFileName, StateMachine m)
            throws CodeGenException {

        if( ! CodegenConfig.getInstance().isSeparateStateClasses()) {
            return;
        }

        if (CodegenConfig.getInstance().isCreateOneCppStateHeaderFileOnly()) {
            // "ClassnameState.cpp" and "ClassnameState.h"
            String cppFileName = dirName + "State" + ".cpp";
            File cppFile = new File(cppFileName);

            String hFileName = dirName + "State" + ".h";
            File hFile = new File(hFileName);

            try (FileWriter cppWriter = new FileWriter(cppFile); FileWriter hWriter = new FileWriter(hFile)) {
                writeSourceFile(className, cppWriter, inputFileName, m);
                writeHeaderFile(className, hWriter, inputFileName, m);
            } catch (IOException io_err) {
                throw new CodeGenException("Error in generating the state class files\n");
            }
        } else {
            try {
                writePerStateFiles(dirName, className, inputFileName, m);
            } catch (IOException io_err) {
                throw new CodeGenException("Error in generating the state class files\n");
            }
        }
    }

    // Generate header file "ClassnameState.h"
    private void writeHeaderFile(String className, FileWriter hFile, String inputFileName,
                                 StateMachine m) throws CodeGenException {

        fileWriter = hFile;
        int indentLevel = 0;
        SyntaxEmitter naming = new CppNaming();
        String hdrSuffix = CodegenConfig.getInstance().getVersionHeaderSuffix();

        CodeWriter c = new CodeWriter();
        c.setWriter(hFile);
        CodeWriterHelper cHelp = new CodeWriterHelper();
        writeFileHeader(c, naming);

        c.writeLine(naming.commentStart() + " This file is generated from " + inputFileName
                + " - do not edit manually " + naming.commentEnd());
        c.writeLine(naming.commentStart() + " Generated on: "
                + CodegenConfig.getInstance().getDateHeaderSuffix() + hdrSuffix + " */\n\n");

        try {
            // Optional base class of the state classes
            int isBaseDefined = 0;
            String baseStates = CodegenConfig.getInstance().getBaseClassStates();
            if (!baseStates.isEmpty()) {
                isBaseDefined = 1;
            }

            cHelp.writeHeaderGuard(c, className.toUpperCase() + cHelp.namespaceGuardSuffix() + "_STATE");
            c.writeLine("");

            // Include the base class header
            if (isBaseDefined == 1) {
                c.writeLine("#include \"" + baseStates + ".h\"");
                c.writeLine("");
            }

            CodeWriterHelper helper = new CodeWriterHelper();
            int indent = helper.openNamespace(c, indentLevel);
            c.writeLine("");

            if ((CodegenConfig.getInstance().isBackrefToMachineInStateClasses())
                    && CodegenConfig.getInstance().isSeparateStateClasses()) {
                c.writeLine("class " + className + ";");
            }

            c.writeLine("");

            for (State s : m.getStates(true)) {
                if (s.getName() != null) {

                    if (isBaseDefined == 1) {
                        c.writeLine(c.indent(indent) + "class " + s.getName() + "State : public " + baseStates);
                    } else {
                        c.writeLine(c.indent(indent) + "class " + s.getName() + "State");
                    }

                    c.writeLine(c.indent(indent) + "{");

                    writeStateDeclaration(className, indent + 1, s, c);

                    c.writeLine(c.indent(indent) + "};");
                    c.writeLine("");
                    c.writeLine("");
                }
                c.writeLine("");
            }


            indent = helper.closeNamespace(c, indent);
            c.writeLine("\n#endif");
        } catch (Exception e) {
            System.out.println("Could not create cpp file.");
            e.printStackTrace();
            throw new CodeGenException("Error in generating the state class files\n");
        }
    }

    // Generate cpp file "ClassnameState.cpp"
    private void writeSourceFile(String className, FileWriter cppFile, String inputFileName,
                                 StateMachine m) {

        fileWriter = cppFile;
        int indentLevel = 0;
        CppNaming naming = new CppNaming();
        String hdrSuffix = CodegenConfig.getInstance().getVersionHeaderSuffix();

        CodeWriter c = new CodeWriter();
        c.setWriter(cppFile);
        writeFileHeader(c, naming);

        c.writeLine("/* This file is generated from " + inputFileName
                + " - do not edit manually*/");
        c.writeLine("/* Generated on: " + CodegenConfig.getInstance().getDateHeaderSuffix() + hdrSuffix
                + " */\n\n");

        c.writeLine("");
        c.writeLine("");
        c.writeLine("#include \"" + className + "State.h\"");

        if ((CodegenConfig.getInstance().isBackrefToMachineInStateClasses())
                && CodegenConfig.getInstance().isSeparateStateClasses()) {
            c.writeLine("#include \"" + className + ".h\"");
        }
        c.writeLine("");
        c.writeLine("");

        // Insert state class preamble
        if (m.getHeaderCode() != null) {
            c.writeLine(m.getHeaderCode());
        }
        c.writeLine("");

        CodeWriterHelper helper = new CodeWriterHelper();
        int indent = helper.openNamespace(c, indentLevel);
        for (State s : m.getStates(true)) {
            if (s.getName() != null) {
                writeStateDefinition(className, indent, s, c);
            }
        }

        indent = helper.closeNamespace(c, indent);
    }


    // Generate a separate header and cpp file for each state
    private void writePerStateFiles(String dirName, String className, String inputFileName,
                                    StateMachine m)
            throws IOException {

        CppNaming naming = new CppNaming();
        int indentLevel = 0;
        String hdrSuffix = CodegenConfig.getInstance().getVersionHeaderSuffix();
        CodeWriterHelper cppHelp = new CodeWriterHelper();

        // Optional base class of the state classes
        int isBaseDefined = 0;
        String baseStates = CodegenConfig.getInstance().getBaseClassStates();
        if (!baseStates.isEmpty()) {
            isBaseDefined = 1;
        }

        String outputDir = KeywordScanner.prefixFor(dirName);

        for (State s : m.getStates(true)) {
            if (s.getName() != null) {
                // "StatenameState.cpp" and "StatenameState.h"
                String cppFileName = outputDir + s.getName() + "State" + ".cpp";
                String hFileName = outputDir + s.getName() + "State" + ".h";

                File cppFile = new File(cppFileName);
                File hFile = new File(hFileName);

                try (FileWriter cppWriter = new FileWriter(cppFile); FileWriter hWriter = new FileWriter(hFile)) {
                    CodeWriter hcppC = new CodeWriter();
                    hcppC.setWriter(cppWriter);
                    CodeWriter hhC = new CodeWriter();
                    hhC.setWriter(hWriter);

                    writeFileHeader(hhC, naming);
                    hhC.writeLine("/* This file is generated from " + inputFileName
                            + " - do not edit manually*/");
                    hhC.writeLine("/* Generated on: " + CodegenConfig.getInstance().getDateHeaderSuffix() + hdrSuffix
                            + " */\n\n");

                    cppHelp.writeHeaderGuard(hhC,(s.getName() + cppHelp.namespaceGuardSuffix() + "_STATE"));

                    hhC.writeLine("");
                    hhC.writeLine("");

                    // Add additional include files if defined
                    String addIncludeStates = CodegenConfig.getInstance().getAdditionalIncludesStates();
                    if(!addIncludeStates.isEmpty()) {
                        // Add all additional include files
                        hhC.write(hhC.indentBlock(CodegenConfig.getInstance().getAdditionalIncludesStates(), indentLevel, false));
                        hhC.writeLine("");
                    }

                    // Class declaration
                    int indent = 0;
                    if (isBaseDefined == 1) {
                        hhC.writeLine("#include \"" + baseStates + ".h\"");
                        indent = cppHelp.openNamespace(hhC, indent);
                        hhC.writeLine("");

                        if ((CodegenConfig.getInstance().isBackrefToMachineInStateClasses())
                                && CodegenConfig.getInstance().isSeparateStateClasses()) {
                            hhC.writeLine("class " + className + ";");
                        }

                        hhC.writeLine("");
                        hhC.writeLine(hhC.indent(indent) + "class " + s.getName() + "State : public " + baseStates);
                    } else {
                        indent = cppHelp.openNamespace(hhC, indent);

                        if ((CodegenConfig.getInstance().isBackrefToMachineInStateClasses())
                                && CodegenConfig.getInstance().isSeparateStateClasses()) {
                            hhC.writeLine("class " + className + ";");
                        }

                        hhC.writeLine(hhC.indent(indent) + "class " + s.getName() + "State");
                    }

                    hhC.writeLine(hhC.indent(indent) + "{");

                    writeStateDeclaration(className, indent + 1, s, hhC);

                    hhC.writeLine(hhC.indent(indent) + "};");
                    hhC.writeLine("");

                    // Close namespace and header guard
                    indent = cppHelp.closeNamespace(hhC, indent);
                    hhC.writeLine("\n#endif");


                    // Generate the cpp files
                    writeFileHeader(hcppC, naming);
                    hcppC.writeLine("/* This file is generated from " + inputFileName
                            + " - do not edit manually*/");
                    hcppC.writeLine("/* Generated on: " + CodegenConfig.getInstance().getDateHeaderSuffix() + hdrSuffix
                            + " */\n\n");


                    hcppC.writeLine("#include \"" + s.getName() + "State.h\"");

                    if ((CodegenConfig.getInstance().isBackrefToMachineInStateClasses())
                            && CodegenConfig.getInstance().isSeparateStateClasses()) {
                        hcppC.writeLine("#include \"" + className + ".h\"");
                    }

                    // Insert state class preamble
                    if (m.getHeaderCode() != null) {
                        hcppC.writeLine(m.getHeaderCode());
                    }
                    hcppC.writeLine("");

                    indent = cppHelp.openNamespace(hcppC, indent);
                    writeStateDefinition(className, indent, s, hcppC);

                    indentLevel = cppHelp.closeNamespace(hcppC, indent);
                }
            }
        }


    }



    // -------------------------------------------------------------------------
    private void writeStateDeclaration(String className, int indent, State s, CodeWriter c) {
        CodeWriterHelper helper = new CodeWriterHelper();

        c.writeLine("");

        c.writeLine(c.indent(indent) + "protected:");
        if ((CodegenConfig.getInstance().isBackrefToMachineInStateClasses())
                && CodegenConfig.getInstance().isSeparateStateClasses()) {
            c.writeLine(c.indent(indent+1) + className + "* machine;");
        }
        c.writeLine("");

        c.writeLine(c.indent(indent) + "public:");
        c.writeLine("");

        c.writeLine(c.indent(indent + 1) + "explicit " + s.getName() + "State(" + helper.returnTypePrefix() + ");");
        if (s.hasEntryAction()) {
            c.writeLine(c.indent(indent + 1) + "void entry(" + helper.returnTypePrefix() + ");");
        }
        if (s.hasExitAction()) {
            c.writeLine(c.indent(indent + 1) + "void exit(" + helper.returnTypePrefix() + ");");
        }
        if(s.hasDoAction()) {
            c.writeLine(c.indent(indent + 1) + "void action(" + helper.returnTypePrefix() + ");");
        }
        c.writeLine("");

        if((CodegenConfig.getInstance().isBackrefToMachineInStateClasses())
            && CodegenConfig.getInstance().isSeparateStateClasses())
        {
            c.writeLine(c.indent(indent + 1) + "void setBackRef(" + className + "* test);");
        }
    }

    private void writeStateDefinition(String className, int indent, State s, CodeWriter c) {
        CodeWriterHelper helper = new CodeWriterHelper();

        // Generate code for state constructor as well as entry/exit functions
        // for this state.
        c.writeLine(c.indent(indent) + s.getName() + "State::" + s.getName() + "State(" + helper.returnTypePrefix() +")");
        c.writeLine(c.indent(indent) + "{");
        c.writeLine(c.indent(indent) + "}");
        c.writeLine("");
        if(s.hasEntryAction()) {
            c.writeLine(c.indent(indent) + "void " + s.getName() + "State::entry(" + helper.returnTypePrefix() +")");
            c.writeLine(c.indent(indent) + "{");
            c.writeLine(c.indentBlock(s.getEntryAction(), indent + 1, false));
            c.writeLine(c.indent(indent) + "}");
            c.writeLine("");
        }
        if(s.hasExitAction()) {
            c.writeLine(c.indent(indent) + "void " + s.getName() + "State::exit(" + helper.returnTypePrefix() + ")");
            c.writeLine(c.indent(indent) + "{");
            c.writeLine(c.indentBlock(s.getExitAction(), indent + 1, false));
            c.writeLine(c.indent(indent) + "}");
            c.writeLine("");
        }
        if(s.hasDoAction()) {
            c.writeLine(c.indent(indent) + "void " + s.getName() + "State::action(" + helper.returnTypePrefix() + ")");
            c.writeLine(c.indent(indent) + "{");
            c.writeLine(c.indentBlock(s.getDoAction(), indent + 1, false));
            c.writeLine(c.indent(indent) + "}");
            c.writeLine("");
        }

        if( (CodegenConfig.getInstance().isBackrefToMachineInStateClasses())
                && CodegenConfig.getInstance().isSeparateStateClasses() )
        {
            c.writeLine(c.indent(indent) + "void " + s.getName() + "State::setBackRef(" + className + "* _machine)");
            c.writeLine(c.indent(indent) + "{");
            c.writeLine(c.indent(indent + 1) + "machine = _machine;");
            c.writeLine(c.indent(indent) + "}");
            c.writeLine(c.indent(indent) + "");
        }
    }
}
