/*
 * Formats the if/else-if chain that selects on the incoming event, plus the comparisons used as
 * its conditions. Comment markers and the event parameter name come from the SyntaxEmitter it is
 * built with.
 */
package statediagram.cpp;

import codegen.CodegenConfig;
import statediagram.emit.ExprEmitter;
import statediagram.emit.SyntaxEmitter;

public class IfBranchSnippets implements ExprEmitter {

    util.CodeWriter indenter;
    SyntaxEmitter emitter;

    public IfBranchSnippets(final SyntaxEmitter emitter) {
        this.indenter = new util.CodeWriter();
        this.emitter = emitter;
    }

    @Override
    public String formatSlice(final String condition, final int index, final int total, final boolean hasLeftover, final boolean isNew) {

        // Checks run in order, so total 0 yields nothing even at index 0. With total 2 the calls
        // give "if(a){", then "}else if(b){", and at index 2 a plain close, preceded by an empty
        // else branch when hasLeftover is set. An empty condition in the middle becomes a bare
        // else.
        if (total == 0) {
            return "";
        } else if (index == 0) {
            // First item, opens the statement
            return "if(" + condition + "){";
        } else if (index == total && hasLeftover) {
            return "}else{" + "\n" + this.indenter.indent(1) + this.emitter.commentStart() + " Intentionally left blank" + this.emitter.commentEnd() + "\n" + "} "
                    + this.emitter.commentStart() + "end of event selection" + this.emitter.commentEnd();

        } else if (index == total && hasLeftover == false) {
            return "} " + this.emitter.commentStart() + "end of event selection" + this.emitter.commentEnd();

        } else if (condition.length() == 0) {
            // Dangling else
            return "}else{";
        }

        // Middle item
        String elseIf = "}else ";
        return elseIf + "if(" + condition + "){";
    }

    @Override
    public String formatFlag(final String name, final boolean first, final String machineName) {
        String result;
        // The first item is passed through unchanged. For machine "door", event OPEN and
        // UseEnumBaseTypes the result is "msg==DOOR_EVENT_T::OPEN", unless the message name is
        // prefixed with the machine name.
        if (first) {
            result = name;
        } else if (CodegenConfig.getInstance().isUseEnumBaseTypes()) {
            result = this.emitter.eventParamName(machineName) + "==" + machineName.toUpperCase() + "_EVENT_T::" + name;
        } else {
            result = this.emitter.eventParamName(machineName) + "==" + name;
        }
        return result;
    }

    @Override
    public String formatValue(final String value) {
        return value;
    }

    @Override
    public String formatOperand(final String value) {
        return value;
    }

}
