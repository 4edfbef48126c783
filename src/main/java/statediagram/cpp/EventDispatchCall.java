/*
 * Supplies the snippets that guard and set the evConsumed flag in generated C++ dispatch code,
 * each chosen from the CodegenConfig return-type and standard-library options. The flag's name is
 * public so CppNaming can declare it and OR handler results into it, and the values here must
 * agree with the type consumedFlagDecl gives it.
 */
package statediagram.cpp;

import codegen.CodegenConfig;
import statediagram.emit.LabelEmitter;
import statediagram.model.Transition2;

public class EventDispatchCall implements LabelEmitter {

    public static final String CONSUMED_VARIABLE = "evConsumed";

    /**
     * Opens a block that runs only while the event is still unconsumed. notConsumedEnd supplies the
     * matching closing brace.
     */
    @Override
    public String notConsumedStart() {
        // The bool check comes first here, so a bool flag is compared with false even when the
        // standard library option is also on.
        if (CodegenConfig.getInstance().isReturnAndProcessEventTypeBool()) {
            return "if(" + CONSUMED_VARIABLE + "==false){";
        } else if (CodegenConfig.getInstance().isUseStdLibrary()) {
            return "if(" + CONSUMED_VARIABLE + "==" + "static_cast<" + CodegenConfig.getInstance().getReturnAndProcessEventType() + ">(0)){";
        } else {
            return "if(evConsumed==0){";
        }

    }

    @Override
    public String setConsumed(Transition2 label) {
        // Here the standard library check comes first. Integer flags get 16U for inner transitions
        // and 1U for the rest, cast to the configured type when the standard library is used.
        if (CodegenConfig.getInstance().isUseStdLibrary()) {
            if (CodegenConfig.getInstance().isReturnAndProcessEventTypeBool()) {
                return CONSUMED_VARIABLE + "=" + "static_cast<" + CodegenConfig.getInstance().getReturnAndProcessEventType() + ">(true);";
            } else {
                return (label.isInner()) ? CONSUMED_VARIABLE + " = " + "static_cast<" + CodegenConfig.getInstance().getReturnAndProcessEventType() + ">(16U);"
                        : CONSUMED_VARIABLE + " = " + "static_cast<" + CodegenConfig.getInstance().getReturnAndProcessEventType() + ">(1U);";
            }
        } else if (CodegenConfig.getInstance().isReturnAndProcessEventTypeBool()) {
            return CONSUMED_VARIABLE + " = " + "true;";
        } else {
            return (label.isInner()) ? CONSUMED_VARIABLE + " = " + "16U;" : CONSUMED_VARIABLE + " = " + "1U;";
        }
    }

    @Override
    public String notConsumedEnd() {

        return "}";
    }

    @Override
    public String initialValue() {
        // This is the "not consumed" initial value that CppNaming.consumedFlagDecl writes into the
        // flag declaration.
        if (CodegenConfig.getInstance().isReturnAndProcessEventTypeBool()) {
            return "false";
        } else {
            return "0U";
        }
    }

}
