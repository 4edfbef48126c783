/*
 * Produces target-language text for generated conditions: the if / else-if chain that selects an
 * event branch, the comparison that tests an event flag, and rewrites of guard and action text
 * that begin with configured marker symbols. Settings are read from the CodegenConfig singleton on
 * every call. Comment delimiters and event parameter names come from the SyntaxEmitter given at
 * construction. formatSlice is meant to be called with num counting from 0 up to lastNum for one
 * chain, so that the opening "if(" comes first and the closing brace comes last.
 */
package statediagram.codegen.output;

import util.CodeWriter;
import java.util.Scanner;

import codegen.CodegenConfig;
import statediagram.emit.ExprEmitter;
import statediagram.emit.SyntaxEmitter;

/***
 * Target language specific formatter for expression of the target language
 * 
 *
 */
public class ConditionFormatter implements ExprEmitter {

    /**
     * Only its indent, indentBlock and lineStart helpers are used here; no code text is collected
     * in it.
     */
    CodeWriter writer= new CodeWriter();
    SyntaxEmitter context;

    /**
     * Target language specific output code formatter
     */
    public ConditionFormatter(SyntaxEmitter context)
    {
        this.context=context;
    }
    
    /**
     * @see ExprEmitter#formatSlice(String,int,int,boolean,boolean)
     */
    @Override
    public String formatSlice(String condition, int num, int lastNum, boolean hasReachable, boolean hasOclExpr)
    {
        // A lastNum of 0 yields an empty string for every num, so no if block is opened that a
        // later slice would have to close.
        if (lastNum==0)
            return "";
        // Example with lastNum 2: num 0 gives "if(c0){", num 1 gives "}else if(c1){" (or "}else{"
        // when c1 is empty), and num 2 gives the closing text.
        if (num==0)
            return "if("+condition+"){";
        else if (num==lastNum&&hasReachable)
        {
            // When reachable branches exist, the last slice closes the previous branch with an
            // else whose body is the configured unknown-event handler indented one level, or a
            // comment-only placeholder when none is configured.
            String end="}else{\n";
            String unknownEventHandler= CodegenConfig.getInstance().getUnknownEventHandler();
            if (unknownEventHandler==null)
                end=end+writer.indent(1)+context.commentStart()+ " Intentionally left blank"+context.commentEnd()+"\n";
            else 
                end+=writer.indentBlock(unknownEventHandler, 1, false)+"\n";
            return end+"} "+context.commentStart()+"end of event selection"+context.commentEnd();
        } else if (num==lastNum&&!hasReachable)
            return "} "+context.commentStart()+"end of event selection"+context.commentEnd();
        else if (condition.length()==0)
            return "}else{";
        else            
            return "}else if("+condition+"){";
    }
    
    /**
     * @see ExprEmitter#formatFlag(String, boolean, String)
     */
    @Override
    public String formatFlag(String flagValue, boolean isTrue, String eventName)
    {
        // When isTrue, flagValue is used verbatim as the test; otherwise the event parameter is
        // compared with flagValue cast to the upper-cased event name plus "_EVENT_T". For example,
        // eventName "door" and flagValue "OPEN" give
        // eventParamName("door")+"==(DOOR_EVENT_T)OPEN". With a user-defined event parameter the
        // parameter is reached through "userData->", matching the "*userData" parameter that
        // machineParamList declares.
        String test;
        if (isTrue)
            test= flagValue;
        else
            if (CodegenConfig.getInstance().getHsmFunctionUserDefinedEventParameter().length()==0)
                test= context.eventParamName(eventName)+"=="+"("+eventName.toUpperCase()+"_EVENT_T)"+ flagValue;
            else
                test= "userData->"+context.eventParamName(eventName)+"=="+"("+eventName.toUpperCase()+"_EVENT_T)"+flagValue;
        return test;
    }
    
    /** format non standard values
     * 
     */
    @Override
    public String formatValue(String val)
    {
        // Text is changed only when it starts with the guard-function marker. The marker is
        // removed, then the separator and then the line start are inserted at position 0, so the
        // line start ends up first.
        StringBuffer newVal= new StringBuffer(val);
        String symbol= CodegenConfig.getInstance().getTransitionGuardFunctionIndication();
        if (val.startsWith(symbol))
        {
            newVal.delete(0, symbol.length());
            newVal.insert(0, CodegenConfig.getInstance().getTransitionGuardActionFunctionSeparator());
            newVal.insert(0, writer.lineStart());
        }
        return newVal.toString();
    }

    @Override
    public String formatOperand(String val)
    {
        StringBuffer newVal= new StringBuffer();
        String symbol= CodegenConfig.getInstance().getTransitionActionFunctionIndication();
        // Works line by line, so every output line ends in "\n", even when the input's last line
        // had none.
        Scanner scanner= new Scanner(val);
        while (scanner.hasNextLine())
        {
            String line= scanner.nextLine();
            if (line.startsWith(symbol))
            {
                // The marker is stripped and the rest of the line becomes the function name,
                // placed after the line start and the separator.
                String funcName= line.substring(symbol.length(), line.length())+"\n";
                newVal.append(writer.lineStart()+CodegenConfig.getInstance().getTransitionGuardActionFunctionSeparator()+funcName);
            }
            else
                newVal.append(line+"\n");
        }
        if (scanner!=null)
            scanner.close();
        return newVal.toString();
    }

}
