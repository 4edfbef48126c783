/*
 * Emits C++ member declarations, as text, for the functions that report the active state. There is
 * one const isIn<State>() for each non-pseudo state of a machine or of each region, plus
 * getInnermostActiveStates(). Each public write method builds its text and hands it to the given
 * CodeWriter. Whether a trailing or leading return type is used is read from the CodegenConfig
 * singleton on every call. The skip rules match ActiveStateImplGenerator, so each declaration
 * pairs with a definition.
 */
package statediagram.cpp;

import java.util.ArrayList;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.emit.SyntaxEmitter;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.Transition;
import util.CodeWriter;

/**
 * Generates declarations for functions which test the active state.
 */
public class ActiveStateDeclGenerator {

    StateMachine machine = null;
    SyntaxEmitter naming = null;
    /**
     * Set only by the constructor; className qualifies the States type in the return type of
     * getInnermostActiveStates.
     */
    String className = null;
    /**
     * Supplies the argument-list text, which is either empty or "void" depending on config.
     */
    CodeWriterHelper helper = null;

    public ActiveStateDeclGenerator(StateMachine m, String c) {
        machine = m;
        naming = new CppNaming();
        className = c;
        helper = new CodeWriterHelper();

    }


    // -------------------------------------------------------------------------
    public void writeRegionIsInDeclarations(CodeWriter c, int indent) throws CodeGenException {

        // Mirrors ActiveStateImplGenerator.writeRegionIsInDefinitions, so each definition has a
        // matching declaration.
        for (Transition t : machine.getRegions()) {
            // A Transition is passed as a StateMachine here, so each region contributes its own
            // hierarchy of states, and parent is true for every region.
            writeIsInDeclarations(c, indent, t, true);
        }


    }


    // -------------------------------------------------------------------------
    public void writeIsInDeclarations(CodeWriter c, int indent, StateMachine sm, boolean parent)
            throws CodeGenException {

        // The text of all declarations is gathered first and written in one call; with no
        // non-pseudo states an empty string is written.
        String str = "";
        for (State s : sm.getHierarchy().getAllStates()) {
            // Pseudo-states get no isIn function, the same rule the definitions use.
            if (s.isPseudoState() == true) {
                continue;
            }
            str += isInDeclarationBlock(c, indent, s, sm, parent);
        }
        c.write(str);
    }


    /**
     * Writes the declaration for the getInnermostActiveStates() function.
     */
    public void writeInnermostDeclaration(CodeWriter c, int indent) throws CodeGenException {
        StringBuilder buffer = new StringBuilder();
        String stateBase = className + "::States";

        // The buffer is still empty here, so only a newline is written, separating this
        // declaration from earlier output.
        c.write(buffer.toString() + c.newline());

        buffer.append(c.indent(indent + 1) + "/** " + c.newline());
        buffer.append(c.indent(indent + 1) + " * Get information about what state(s) the state machine is in.").append(c.newline());
        buffer.append(c.indent(indent + 1) + " * Returns a list of one or more states.").append(c.newline());
        buffer.append(c.indent(indent + 1) + " */ " + c.newline());

        //Function declaration
        if(CodegenConfig.getInstance().isEnableTrailingReturnType()) {
            buffer.append(c.indent(indent + 1) + "auto " +
                    "getInnermostActiveStates(" + helper.returnTypePrefix() + ") const -> " + "std::forward_list<" + stateBase + ">;").append(c.newline());
        } else {
            buffer.append(c.indent(indent + 1) + "const " + "std::forward_list<" + stateBase + "> " +
                    "getInnermostActiveStates(" + helper.returnTypePrefix() + ") const;").append(c.newline());
        }

        c.write(buffer.toString() + c.newline());
    }

    private String isInDeclarationBlock(CodeWriter c, int indent, State s, StateMachine sm, boolean parent)
            throws CodeGenException {

        ArrayList<State> path = new ArrayList<>();
        sm.getHierarchy().collectPath(s, path);


        // The doc comment and the declaration sit one level deeper than indent, inside the class
        // body.
        String str = c.indent(indent + 1) + "/** " + c.newline();
        str += c.indent(indent + 1) + " * Find out if the machine is in a certain state" + c.newline();
        str += c.indent(indent + 1) + " * Returns true if the machine is in this state. False otherwise" + c.newline();
        str += c.indent(indent + 1) + " */ " + c.newline();
        str += isInDeclaration(c, indent, s);
        // The declaration carries no line end of its own, so the first newline ends it and the
        // second leaves a blank line before the next block.
        str += c.newline();
        str += c.newline();
        return str;
    }


    // -------------------------------------------------------------------------
    protected String isInDeclaration(CodeWriter c, int indent, State state) {
        String str = "";

        if(CodegenConfig.getInstance().isEnableTrailingReturnType()) {
            // For state Idle with the void argument off, this yields auto isInIdle() const ->
            // bool; with no trailing newline.
            str += c.indent(indent + 1) + "auto " + "isIn" + state.getName() + "(" + helper.returnTypePrefix() + ") const" + " -> " + "bool;";
        } else {
            str += c.indent(indent + 1) + "bool " + "isIn" + state.getName() + "(" + helper.returnTypePrefix() + ") const;";
        }
        return str;
    }

}
