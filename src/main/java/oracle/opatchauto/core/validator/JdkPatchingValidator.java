/*
 * Checks a list of patches for JDK patches that would replace the JDK running the current session.
 * Each patch is tested with isJDKPatch; if that holds and isJavaSessionStartedFromHome holds for
 * the given home, the patch is recorded as invalid with a message. A metadata loading failure also
 * marks that patch invalid instead of ending the loop, so every patch gets checked.
 */
package oracle.opatchauto.core.validator;

import java.util.List;

import oracle.glcm.opatch.common.api.InvalidPatchMetadataException;
import oracle.glcm.opatch.common.api.PatchMetadataLoadingException;
import oracle.glcm.opatch.common.api.PatchNotFoundException;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.patchanalyzer.PatchAnalyzer;

public class JdkPatchingValidator {
	
	public static JdkValidatorResult validate(List<OPatchPatch> patches, String oracleHome)
	{
		PatchAnalyzer analyzer = new PatchAnalyzer();
		JdkValidatorResult result = new JdkValidatorResult();
		for(OPatchPatch patch : patches)
		{
			try {
				if(analyzer.isJDKPatch(patch.getPatchLocation()))
				{
					OACLogger.info("Patch " + patch.getPatchLocation() + " is a jdk patch");
					if(analyzer.isJavaSessionStartedFromHome(oracleHome))
					{
						updateResult(result, patch, "This Patch is a jdk patch and cannot be applied on "+ oracleHome+" when jdk from same path is used for patching.");
					}
				}
			} 
			catch (PatchMetadataLoadingException e) 
			{
				updateResult(result, patch, "Exception while loading the patch meta data for validating jdk patching: " + e.getMessage());
			}
			catch (InvalidPatchMetadataException e) 
			{
				updateResult(result, patch, "Exception while loading the patch for validating jdk patching as the patch meta data is invalid : " + e.getMessage());
			} 
			catch (PatchNotFoundException e) 
			{
				updateResult(result, patch, "Exception while loading the patch for validating jdk patching as the patch type is invalid: " + e.getMessage());
			}
		}
		
		// invalidPatches stays null until updateResult first runs, so null here means no patch
		// failed; this path never produces an empty list.
		if(null != result.getInvalidPatches()) 
		{
			result.setResult("FAILED");
		} 
		else 
		{
			result.setResult("SUCCESSFUL");
		}
		
		return result;
	}
	
	/**
	 * Messages are keyed by patch id, so two patches sharing an id keep only the later message.
	 */
	private static void updateResult(JdkValidatorResult result, OPatchPatch patch, String errorMessage)
	{
		result.addInvalidPatches(patch);
		result.setPatchErrorMessage(patch.getPatchId(), errorMessage);
	}
}
