package oracle.opatchauto.core.utility.operation;

import oracle.opatchauto.core.binary.OPatchBinarySessionResult;
import oracle.opatchauto.core.utility.OPatchCoreUtilParam;

public class HomePatchLevelQueryOperation implements OPatchAutoCoreUtilOperation {

	/**
	 * Always returns null, so callers get no session result from this operation.
	 */
	@Override
	public OPatchBinarySessionResult execute(OPatchCoreUtilParam params) {
		// Placeholder: no patch level query is performed yet
		return null;
	}

}
