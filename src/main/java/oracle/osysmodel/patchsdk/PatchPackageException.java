/*
 * Checked exception declared by the factory, validators and map constructors for failures in
 * reading, validating or generating patches.
 */
package oracle.osysmodel.patchsdk;

public class PatchPackageException extends Exception
{
    final static long serialVersionUID = -3387516993124229948L;
    public PatchPackageException(String message)
    {
        super(message);
    }

    public PatchPackageException(String message, Throwable throwable)
    {
        super(message, throwable);
    }

    public PatchPackageException(Throwable throwable)
    {
        super(throwable);
    }
}
