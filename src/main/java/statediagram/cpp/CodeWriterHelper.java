package statediagram.cpp;

import codegen.CodegenConfig;
import util.CodeWriter;

/**
 * A simple helper class that centralizes the handling of namespaces.
 *
 * Opening and closing of namespace(s) requires opening the same number
 * of braces when closing them as when opening them. This class keeps track
 * of the opening and closing of multiple namespaces.
 */
public class CodeWriterHelper {

    private int namespaceDepth = 0;

    public CodeWriterHelper() {

        // Calculate how many nested namespaces are needed
        if(CodegenConfig.getInstance().getNamespace().length() != 0){
            // Each "namespace" word in the setting adds one closing brace; the +1 covers the name
            // after the leading keyword.
            namespaceDepth = countOccurrences(
                CodegenConfig.getInstance().getNamespace(),"namespace");
            namespaceDepth++;
        }
    }

    private int countOccurrences(String haystack, String needle){

        if(haystack.isEmpty() || needle.isEmpty()){
            return 0;
        }

        int count = 0;
        // After a match the search resumes past the needle, so matches never overlap;
        // "namespacenamespace" counts 2.
        for(int i=0; i < haystack.length(); i += needle.length()){
            i = haystack.indexOf(needle, i);
            if( i == -1) {
                break;
            }

            count++;
        }
        return count;
    }

    public void writeHeaderGuard(CodeWriter c, String className) {

        // Set header guard
        String hdrPrefix = CodegenConfig.getInstance().getProtectHeaderPrefixString();

        if (CodegenConfig.getInstance().isUseUnderlineForIncludeProtection()) {
            // Both guard forms end in _H__ or _H; closing #endif comments elsewhere assume the
            // underscore form.
            c.writeLine("#ifndef __" + hdrPrefix + className + "_H__");
            c.writeLine("#define __" + hdrPrefix + className + "_H__");
        } else {
            c.writeLine("#ifndef " + hdrPrefix + className + "_H");
            c.writeLine("#define " + hdrPrefix + className + "_H");
        }
    }

    /**
     * Returns a header guard suffix identifying the namespace.
     */
    public String namespaceGuardSuffix() {

        if(CodegenConfig.getInstance().getNamespace().length() == 0 ||
                CodegenConfig.getInstance().isIncludeNamespaceInHeaderProtection() == false ) {
            return "";
        }

        // We get a string like "namespace someNamespace"
        String ns = CodegenConfig.getInstance().getNamespace();
        // For example "a { namespace b" becomes "A_B", so the guard differs per namespace.
        String nsAsUpperCase = new String(ns).replace("namespace", "").replace(" ", "").
                replace("{", "_").replace(":", "_").toUpperCase();

        return "_" + nsAsUpperCase;
    }

    public int openNamespace(CodeWriter c, int indent) {
        if(CodegenConfig.getInstance().getNamespace().length() != 0){
            c.writeLine("");
            // The setting is written after "namespace " as given, so nested names must be spelled
            // inside it.
            c.writeLine("namespace " + CodegenConfig.getInstance().getNamespace() + " {");
            c.writeLine("");
            indent++;
        }

        return indent;
    }

    public String returnTypePrefix( ) {

        if(CodegenConfig.getInstance().isNotUseRedundantVoidArgument()) {
            return  "";
        }
        return "void";
    }


    public int closeNamespace(CodeWriter c, int indent) {
        if(CodegenConfig.getInstance().getNamespace().length() != 0){
            c.writeLine("");

            // Writes as many braces as namespaces counted in the constructor, on one line.
            for(int i=0; i<namespaceDepth; i++) {
                c.write("}");
            }

            c.writeLine(" //namespace " + CodegenConfig.getInstance().getNamespace());
            c.writeLine("");
            // Undoes the indent added by openNamespace; both only act when a namespace is set.
            indent--;
        }

        return indent;
    }
}
