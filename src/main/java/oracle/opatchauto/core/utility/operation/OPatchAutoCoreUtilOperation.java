/*
 * Common contract for utility operations: each takes the shared parameter holder and returns a
 * session result, or fails with OPatchAutoException.
 */
package oracle.opatchauto.core.utility.operation;

import oracle.opatchauto.core.binary.OPatchAutoException;
import oracle.opatchauto.core.binary.OPatchBinarySessionResult;
import oracle.opatchauto.core.utility.OPatchCoreUtilParam;

public interface OPatchAutoCoreUtilOperation {
	public OPatchBinarySessionResult execute(OPatchCoreUtilParam params)
			throws OPatchAutoException;
}
