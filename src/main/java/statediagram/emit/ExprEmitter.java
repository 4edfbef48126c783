/*
 * Declares how each target language formats flags, operands, bit slices and values as expression
 * text.
 */
package statediagram.emit;

public interface ExprEmitter {

	String formatFlag(String flag, boolean bit, String type);

	String formatOperand(String flag);

	String formatSlice(String flag, int start, int len, boolean bit, boolean bit2);

	String formatValue(String flag);
}
