package oracle.opatchauto.core.patchanalyzer;

/**
 * Exception class for the package validations.
 *        
 */
public class PatchPackageException extends Exception {
	/**
	 * Fixed so serialized instances stay compatible while the class shape is unchanged.
	 */
	static final long serialVersionUID = -3387516993124229948L;

	/**
	 * @param message
	 */
	public PatchPackageException(String message) {
		super(message);
	}
	

	/**
	 * @param message
	 * @param throwable
	 */
	public PatchPackageException(String message, Throwable throwable) {
		super(message, throwable);
	}
	

	/**
	 * @param throwable
	 */
	public PatchPackageException(Throwable throwable) {
		super(throwable);
	}
}
