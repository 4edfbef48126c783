/*
 * Emits C++ definitions, as text, for the active-state queries declared by
 * ActiveStateDeclGenerator. Each isIn<State>() body is a single return expression: isInHeader
 * opens it with "return((", and isInDefinition appends one state-variable comparison per element
 * of the state's hierarchy path except the last, then closes the parentheses and brace. For
 * regions the expression also requires the region's parent state to be active.
 * getInnermostActiveStates() is built by traversing the hierarchy with a local visitor that
 * collects states, then testing each with isIn. getInnermostActiveStateImpl instead returns an
 * if/else-if chain as a string.
 */
package statediagram.cpp;

import java.util.ArrayList;
import java.util.List;

import codegen.CodeGenException;
import codegen.CodegenConfig;
import statediagram.emit.SyntaxEmitter;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.model.StateWrapper;
import statediagram.model.Transition;
import statediagram.traversal.MachineStateVisitor;
import statediagram.traversal.Traverser;
import util.CodeWriter;

/**
 * Generates the implementation for functions which test the active state.
 */
public class ActiveStateImplGenerator {

    StateMachine machine = null;
    SyntaxEmitter naming = null;
    String className = null;
    CodeWriterHelper helper = null;


    public ActiveStateImplGenerator(StateMachine m, String c) {
        machine = m;
        naming = new CppNaming();
        className = c;
        helper = new CodeWriterHelper();
    }


    // -------------------------------------------------------------------------
    public void writeRegionIsInDefinitions(CodeWriter c, int indent) throws CodeGenException {

        // Each region is passed as its own machine with parent set to true, so its isIn checks
        // also call isIn of the region's parent state.
        for (Transition t : machine.getRegions()) {
            writeIsInDefinitions(c, indent, t, true);
        }

    }


    // -------------------------------------------------------------------------
    public void writeIsInDefinitions(CodeWriter c, int indent, StateMachine machine, boolean parent)
            throws CodeGenException {

        String str = "";
        for (State state : machine.getHierarchy().getAllStates()) {
            // Pseudo-states are skipped, the same filter the declarations use, so every definition
            // has a matching declaration.
            if (state.isPseudoState()) {
                continue;
            }

            str += isInDefinition(c, indent, state, machine, parent);
        }

        c.write(str);
    }




    /***
     * Generates the source code for getInnermostActiveStates()
     */
    public void writeGetInnermostActiveStates(CodeWriter c, int indent) throws CodeGenException {

        // States of the machine that get an isIn check in the list.
        final List<State> states = new ArrayList<>();

        // A local class, so it can fill the enclosing final states list; visit returns true for
        // every state, whether or not it is added.
        class StateCollector implements MachineStateVisitor {
            @Override
            public boolean visit(State state, StateMachine machine) throws CodeGenException {

                // A state is listed at most once; wrappers, pseudo and history states and the one
                // named root never get a check.
                if ((states.contains(state) == false)
                        && ((state instanceof StateWrapper) == false)
                        && (state.getName().equals("root") == false)
                        && (state.isPseudoState() == false)
                        && (state.isHistoryState() == false)) {

                    // Add the state to the list.
                    states.add(state);

                }

                return true;
            }

        }
        MachineStateVisitor visitor = new StateCollector();

        StringBuilder buffer = new StringBuilder();

        buffer.append(c.newline());

        String stateBase = className + "::States";

        // Generate the function name, return type and parameters.
        buffer.append(c.indent(indent) + "// Return a list with the states in which the state machine is currently in ").append(c.newline());

        // Same trailing-versus-leading choice as the declaration, here qualified with className::
        // and opening the body.
        if(CodegenConfig.getInstance().isEnableTrailingReturnType()) {
            buffer.append(c.indent(indent) + "auto " + className + "::getInnermostActiveStates" +
                    "(" + helper.returnTypePrefix() + ") const -> std::forward_list<" + stateBase + "> {").append(c.newline());
        } else {
            buffer.append(c.indent(indent) + "const std::forward_list<" + stateBase + "> " + className + "::getInnermostActiveStates" +
                    "(" + helper.returnTypePrefix() + ") const {").append(c.newline());
        }

        buffer.append(c.indent(indent + 1) + "std::forward_list<" + stateBase + "> stateList;").append(c.newline());

        buffer.append(c.newline());

        // Go through all the states in the machine and check if the machine is in
        // this state.

        Traverser traverser = new Traverser(visitor);
        // The traversal fills states, so it must run before the loop below reads the list; a fresh
        // list is made on each call, so repeated calls do not accumulate states.
        traverser.traverse(machine.getHierarchy().getRootState(), machine);

        for (State state : states) {
            // push_front reverses the collected order: with states [A, B] both active, the
            // returned list is B then A. isIn is emitted with empty parentheses regardless of the
            // void-argument setting.
            buffer.append(c.indent(indent + 1) + "if ( isIn" + state.getName() + "() ) {");
            buffer.append("stateList.push_front(States::" + state.getName() + ");}").append(c.newline());

        }
        buffer.append(c.indent(indent + 1) + "return stateList;").append(c.newline());
        buffer.append(c.indent(indent) + "}").append(c.newline());

        buffer.append(c.newline());

        c.write(buffer.toString());
    }


    private String isInDefinition(CodeWriter c, int indent, State s, StateMachine sm, boolean parent)
            throws CodeGenException {

        List<State> path = new ArrayList<>();
        // collectPath fills path for s; every element except the last gets one comparison.
        sm.getHierarchy().collectPath(s, path);

        StateMachine subMachine;
        String str = "";

        str += isInHeader(c, indent, s);
            subMachine = null;
            // Trace for a path P0, P1, P2 with parent false: j runs 0 and 1, giving
            // (stateVars.<var><suffix> == <prefix>P0) && (... == <prefix>P1). The join is skipped
            // at j = size - 2, so " && " appears only after j = 0.
            for (int j = 0; j < (path.size() - 1); j++) {
                String stateVar = "stateVars." + naming.stateVarName();
                // subMachine keeps the value from the last iteration, the machine of the path
                // element at size - 2, which the region branch below uses.
                subMachine = sm.getStateMachineOf(path.get(j));

                if (parent) {
                    State parentState = path.get(j).getParent();
                    // In a region, the variable is suffixed with the region name when the parent
                    // is named root. It gets the parent's name when the path has more than two
                    // elements, and stays bare otherwise.
                    if (parentState.getName().equals("root")) {
                        stateVar += ((Transition) sm).getName();
                    } else if (path.size() > 2) {
                        stateVar += parentState.getName();
                    }
                } else {
                    // Outside regions the parent name is appended unless the parent is the sub
                    // machine's root state, so states directly under that root use the bare
                    // variable name.
                    if (path.get(j).getParent() != subMachine.getHierarchy().getRootState())
                        stateVar += path.get(j).getParent().getName();
                }
                str += "(" + stateVar + " == " + naming.stateConstPrefix() + path.get(j).getName() + ")";
                if (j < (path.size() - 2)) {
                    str += " && ";
                }
            }

            if (parent) {
                // Appending && isIn<parent>() and then "))" closes both parentheses opened by
                // isInHeader before ";}".
                str += " && isIn" + ((Transition) subMachine).getParent().getName() + "()));}\n";
            } else {
                // The ternary closes the inner parenthesis, maps the condition to true or false,
                // then closes return( and the body; the three-element trace gives return(((a) &&
                // (b)) ? (true) : (false));}.
                str += ") ? (true) : (false));}\n";
            }
        // The body already ends with \n, so these newlines leave blank lines between definitions.
        str += c.newline();

        str += c.newline();
        return str;
    }


    // -------------------------------------------------------------------------
    protected String isInHeader(CodeWriter c, int indent, State state) {

        // Definitions are written at indent itself, one level shallower than the in-class
        // declarations; for Ctrl and state Idle with the void argument this gives bool
        // Ctrl::isInIdle(void) const {return((.
        String str = "";
        if(CodegenConfig.getInstance().isEnableTrailingReturnType()) {
            // Leaves "return((" open; isInDefinition must close both parentheses and the brace.
            str += c.indent(indent) + "auto " + className + "::isIn" + state.getName() + "(" + helper.returnTypePrefix() + ") const -> bool {return((";
        } else {
            str += c.indent(indent) + "bool " + className + "::isIn" + state.getName() + "(" + helper.returnTypePrefix() + ") const {return((";
        }
        return str;
    }

    /**
     * Builds and returns the text of getInnermostActiveState() without writing it; the className
     * parameter is used here instead of the field.
     */
    public String getInnermostActiveStateImpl(CodeWriter c, int indent, String className, StateMachine machine, List<State> states) {
        StringBuffer buffer = new StringBuffer();
        SyntaxEmitter naming = new CppNaming();
        CodeWriterHelper helper = new CodeWriterHelper();

        String stateBase = className + "::States";

        // Generate the function name, return type and parameters.
        if(CodegenConfig.getInstance().isEnableTrailingReturnType()) {
            buffer.append(c.indent(indent) + "auto " + className + "::getInnermostActiveState" +
                    "(" + helper.returnTypePrefix() + ") const -> " + stateBase + "{" + "\n");
        } else {
            buffer.append(c.indent(indent) + stateBase + " " + className + "::getInnermostActiveState" +
                    "(" + helper.returnTypePrefix() + ") const {" + "\n");
        }

        buffer.append("\n");
        // state starts as the NUM_STATES constant and keeps it when no isIn test in the chain
        // matches.
        buffer.append(c.indent(indent + 1) + className + "::States state = " + naming.stateConstPrefix() + "NUM_STATES;" + "\n");
        buffer.append("\n");

        boolean first = true;
        boolean notLast = false;

        // Go through all the substates starting with the deepest one. Once
        // the state has been identified, there is no point to check for
        // surrounding states.
        int i = states.size() - 1;
        // count runs states.size() times while i walks from size - 1 down to 0, so i is never
        // negative inside the loop and notLast is true from the second pass on. For example,
        // states [A, B, C] give if(isInC()), then }else if(isInB()), then }else if(isInA()).
        for (int count = states.size(); count > 0; count--) {
            if (first == false) {
                if (i >= 0) {
                    notLast = true;
                }
            }

            String stateName = states.get(i).getName();

            if (first == true) {
                buffer.append(c.indent(indent + 1) +  "if(isIn" + stateName + "()){" + "\n");
                buffer.append(c.indent(indent + 2) +  "state = " + naming.stateConstPrefix() + stateName + ";" + "\n");
            } else if (notLast == true) {
                buffer.append(c.indent(indent + 1) +  "}else if(isIn" + stateName + "()){" + "\n");
                buffer.append(c.indent(indent + 2) +  "state = " + naming.stateConstPrefix() + stateName + ";" + "\n");
            }

            first = false;
            i--;


        }
        // After the loop the chain ends with an empty else branch, then state is returned.
        buffer.append(c.indent(indent + 1) +  "}else{" + "\n");
        buffer.append(c.indent(indent + 2) +  "// intentionally left blank" + "\n");
        buffer.append(c.indent(indent + 1) +  "}" + "\n");
        buffer.append(c.indent(indent + 1) +  "return (state);" + "\n");
        buffer.append(c.indent(indent) +  "}");
        buffer.append("\n");

        return buffer.toString();
    }

}
