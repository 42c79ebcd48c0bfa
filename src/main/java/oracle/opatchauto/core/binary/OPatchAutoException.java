/*
 * Checked exception built from a message, a cause or both; errorMsg copies the message when one is
 * given.
 */
package oracle.opatchauto.core.binary;

public class OPatchAutoException extends Exception {

	/**
	 * Stays empty when only a cause is passed.
	 */
	String errorMsg = "";

	public OPatchAutoException(String message) {
		super(message);
		errorMsg = message;
	}

	public OPatchAutoException(Throwable t) {
		super(t);
	}

	public OPatchAutoException(String message, Throwable t) {
		super(message, t);
		errorMsg = message;
	}

}
