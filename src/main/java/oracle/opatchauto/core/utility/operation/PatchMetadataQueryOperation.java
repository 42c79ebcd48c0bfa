/*
 * Reads metadata for every patch location in the params and gathers it into one session result.
 * execute calls getPatchInfo once per location in list order, so the result list lines up index
 * for index with the input. The first location that fails to load ends the call with an exception,
 * and no partial result is returned.
 */
package oracle.opatchauto.core.utility.operation;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatchauto.core.binary.OPatchAutoException;
import oracle.opatchauto.core.binary.OPatchBinarySessionResult;
import oracle.opatchauto.core.binary.OPatchPatchInfo;
import oracle.opatchauto.core.binary.PatchMetadataSessionResult;
import oracle.opatchauto.core.utility.OPatchCoreUtilParam;

public class PatchMetadataQueryOperation implements OPatchAutoCoreUtilOperation {

	@Override
	public OPatchBinarySessionResult execute(OPatchCoreUtilParam params)
			throws OPatchAutoException {

		List<String> patchLocationList = params.getPatchLocation();

		// An empty list is rejected rather than yielding an empty result.
		if (patchLocationList.isEmpty()) {
			throw new OPatchAutoException("No patch location provided");
		}

		List<OPatchPatchInfo> patchMetaDataList = new ArrayList<OPatchPatchInfo>();

		OPatchPatchInfo patchInfo = null;

		for (String loc : patchLocationList) {

			patchInfo = this.getPatchInfo(loc);

			patchMetaDataList.add(patchInfo);
		}

		PatchMetadataSessionResult sessionResult = new PatchMetadataSessionResult();
		sessionResult.setPatchMetaDataList(patchMetaDataList);

		return sessionResult;

	}

	/**
	 * Loads the patches at the location without symbol resolution, keeps the first one and tags it
	 * with the location it came from.
	 */
	private OPatchPatchInfo getPatchInfo(String patchLocation)
			throws OPatchAutoException {
		OPatchPatchInfo patchInfo = null;
		try {
			OPatchPatch[] opatchPatches = OPatchPatch
					.getPatchesNoSymbolResolve(patchLocation);

			// patchlocation is path to patch dir
			OPatchPatch opatchPatch = opatchPatches[0];
			patchInfo = new OPatchPatchInfo(opatchPatch);
			patchInfo.setPatchLocation(patchLocation);
		} catch (OPatchException e) {
			throw new OPatchAutoException(
					"Failed to read patch information due to "
							+ e.getLocalizedMessage());
		}
		return patchInfo;
	}

}
