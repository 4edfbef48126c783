package codegen;

/**
 * Error raised while reading, checking or generating a state machine. The error code tells the
 * caller what went wrong; 0 means no error, so a message alone carries code 1.
 */
public class CodeGenException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * 1 is the default, so an exception built with only a message never reports 0.
	 */
	private int errorCode = 1;

	public CodeGenException(String message) {
		super(message);
	}

	public CodeGenException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
