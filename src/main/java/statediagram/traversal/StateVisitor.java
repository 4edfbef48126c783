/*
 * A callback that receives one state at a time and may throw CodeGenException.
 */
package statediagram.traversal;

import codegen.CodeGenException;
import statediagram.model.State;

public interface StateVisitor {
	
	boolean visit(State arg) throws CodeGenException;

}
