package statediagram.javascript;

import util.CodeWriter;
import statediagram.emit.ExprEmitter;
import statediagram.emit.SyntaxEmitter;

/**
 * Builds the JavaScript if / else-if chain that selects the branch for the current event.
 */
public class JsEventSelector implements ExprEmitter{

    CodeWriter x = new CodeWriter();

    SyntaxEmitter s;

    public JsEventSelector(SyntaxEmitter synt) {
        this.s = synt;
    }


    @Override
    public String formatSlice(String t, int index, int total, boolean hasCopyVarCode, boolean debug) {
        // An empty selection (total of 0) produces no code at all.
        if( total == 0 ) {
            return "";
        } else if( index ==0 ) {
            // Both branches emit the same text, so debug has no effect on this output.
            if( !debug ) {
                return "if (" + t + ") {";
            } else {
                return "if (" + t + ") {";
            }
        } else if( index==total && hasCopyVarCode) {
            String result =  "} else {\n" ;
            // commentStart() and commentEnd() return the open and close comment markers, so these
            // calls wrap the text in a comment.
            result += x.indent(1)+ s.commentStart() + " Intentionally left blank" + s.commentEnd() +"\n";
            result +=  "} "+s.commentStart() + "end of event selection" + s.commentEnd();
            return result;
        } else if( index==total && !hasCopyVarCode) {
            return "} "+s.commentStart() + "end of event selection" + s.commentEnd();
        } else {
            // An empty condition turns into a plain else, which catches all remaining events.
            if(t.length()==0) {
                return "} else {";
            } else if( !debug ) {
                return "} else if (" + t + ") {";
            } else {
                return "} else if (" + t + ") {";
            }
        }
    }


    @Override
    public String formatFlag(String f, boolean debug, String comment) {
        if( debug ) {
            return f;
        } else {
            // An event becomes a comparison of the message variable with this.events.
            return s.eventParamName(comment) + " === this.events." + f;
        }
    }


    @Override
    public String formatValue(String s) {
        return s;
    }


    @Override
    public String formatOperand(String s) {
        return s;
    }


}
