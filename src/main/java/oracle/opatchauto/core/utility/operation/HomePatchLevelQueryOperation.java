/*
 * Answers a patch-level query for one Oracle home by wrapping that home in a binary session and
 * asking it for the home's patch levels.
 */
package oracle.opatchauto.core.utility.operation;

import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatchauto.core.binary.OPatchAutoBinary;
import oracle.opatchauto.core.binary.OPatchAutoException;
import oracle.opatchauto.core.binary.OPatchBinarySessionResult;
import oracle.opatchauto.core.binary.OracleTarget;
import oracle.opatchauto.core.binary.PatchingSessionOptions;
import oracle.opatchauto.core.utility.OPatchCoreUtilParam;

public class HomePatchLevelQueryOperation implements OPatchAutoCoreUtilOperation {

	/**
	 * Reports the patches applied to the home given in the params.
	 */
	@Override
	public OPatchBinarySessionResult execute(OPatchCoreUtilParam params) throws OPatchAutoException {
		try {
			return new OPatchAutoBinary(new PatchingSessionOptions(new OracleTarget(params.getOracleHome()))).getHomePatchLevels();
		} catch (OPatchException e) {
			// Turns the SDK exception into the interface's exception type, keeping only its
			// localized message and not the cause.
			throw new OPatchAutoException("Failed to read the patches of the home due to " + e.getLocalizedMessage());
		}
	}

}
