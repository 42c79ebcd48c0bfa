/*
 * Collects the outcome of a JDK patching check: the invalid patches, an error message per patch
 * id, and an overall result string.
 */
package oracle.opatchauto.core.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.opatch.opatchsdk.OPatchPatch;

public class JdkValidatorResult {
	
	/**
	 * Null until addInvalidPatches first runs, which the validator reads as no failures;
	 * setInvalidPatches can replace or reset it.
	 */
	private List<OPatchPatch> invalidPatches = null;
	/**
	 * Stays empty until the validator sets FAILED or SUCCESSFUL.
	 */
	private String result = "";
	private Map<String, String> patchErrorMessage = new HashMap<String, String>();
	
	public List<OPatchPatch> getInvalidPatches() {
		return invalidPatches;
	}
	public void setInvalidPatches(List<OPatchPatch> invalidPatches) {
		this.invalidPatches = invalidPatches;
	}
	public void addInvalidPatches(OPatchPatch invalidPatch) {
		if(null == invalidPatches) {
			invalidPatches = new ArrayList<OPatchPatch>();
		}
		invalidPatches.add(invalidPatch);
	} 
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public Map<String, String> getPatchErrorMessage() {
		return patchErrorMessage;
	}
	public void setPatchErrorMessage(String patchId, String errorMessage) {
		this.patchErrorMessage.put(patchId, errorMessage);
	}
	/**
	 * Returns null for a patch id with no recorded message.
	 */
	public String getPatchErrorMessage(String patchId) {
		return patchErrorMessage.get(patchId);
	}
	
}
