/*
 * Finds and parses the bundle.xml of an engineered-system patch directory. When asked, it also
 * checks the bundle's recorded fvalue against a hash recomputed over the sub-patches' files.
 * validateAndGenerateSystemBundleXml does the location checks and the parsing, and both
 * isPatchValid and generate go through it. generate then picks a HashComputeFunction from the
 * static hashFunctions table using the bundle's numeric function value.
 */
package oracle.opatchauto.core.patchanalyzer.systempatch.engsystempatch;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatchauto.core.patchanalyzer.PatchPackageException;
import oracle.opatchauto.core.patchanalyzer.PatchingConstants;
import oracle.opatchauto.core.patchanalyzer.systempatch.ISystemPatchGenerator;
import oracle.opatchauto.core.patchanalyzer.systempatch.SystemPatchBundleXML;

public class EngSystemPatchGenerator implements ISystemPatchGenerator
{
	static Logger logger = Logger.getLogger(EngSystemPatchGenerator.class.getName());
	/**
	 * Maps the function number read from bundle.xml to the strategy that lists and hashes files.
	 * The static block below fills ids 1 to 3 once, and every instance shares the table.
	 */
	public static HashMap<Integer, HashComputeFunction> hashFunctions = new HashMap<Integer, HashComputeFunction>();
    static
	{
		hashFunctions.put(1, new InventoryAndActionOnly());
		hashFunctions.put(2, new IncludeAutomationXml());
		hashFunctions.put(3, new InventoryAndActionOnlyV2());
	}

	/**
	 * Returns false when bundle.xml is absent or does not parse as a system patch bundle. A
	 * location that is missing or is not a directory throws instead, as does a bundle.xml that is
	 * not a file. The assert runs only with assertions enabled.
	 */
	public boolean isPatchValid(String patchLocation) throws PatchPackageException
	{
		assert (patchLocation != null);
		return validateAndGenerateSystemBundleXml(patchLocation) != null;
	}

	/**
	 * With verify set, the fvalue of the bundle must match the hash that its function computes
	 * over the sub-patches' files.
	 */
	public SystemPatchBundleXML generate(String patchLocation, boolean verify) throws PatchPackageException
	{
		SystemPatchBundleXML esysbundle = validateAndGenerateSystemBundleXml(patchLocation);
		// With no parsable bundle, or with verify off, the validation result is returned
		// unchecked.
		if(esysbundle == null || !verify) return esysbundle;
		
		String hv = esysbundle.getFvalue();
		// A missing fvalue is compared as an empty string, so it matches only when computeHash
		// also returns empty, which happens when fileList yields no files.
		if( hv == null ){
			hv = "";
		}
		
		String function = esysbundle.getFunction();
		// The function text is parsed as an integer key into hashFunctions; for example "2"
		// selects IncludeAutomationXml.
		HashComputeFunction trueFunc = hashFunctions.get(Integer.valueOf(function));
		
		if( trueFunc != null ){
			List<String> metaList = trueFunc.fileList(patchLocation, esysbundle);
	
			String valueComp = trueFunc.computeHash(metaList);
			// Any difference between the recomputed lowercase-hex digest and the stored fvalue
			// rejects the patch.
			if(!valueComp.equals(hv))
			{
				throw new PatchPackageException("Engineered System Patch may be modified. Please try the same patch from MOS");
			}
			
			return esysbundle;
		}
		
		// Reached only when the function id has no entry in hashFunctions; the bundle.xml path is
		// rebuilt just to name it in the message.
		StringBuffer bundleXMLLoc = new StringBuffer(patchLocation);
		bundleXMLLoc.append(File.separator);
		bundleXMLLoc.append(PatchingConstants.BUNDLE_XML);
		File bxml = new File(bundleXMLLoc.toString());
		
		throw new PatchPackageException("Hash function of fvalue in \""+ bxml.getAbsolutePath() +"\" is not supported in current version.");
	}
	
	public SystemPatchBundleXML validateAndGenerateSystemBundleXml(String patchLocation) throws PatchPackageException
	{
		File patchDir = new File(patchLocation);
		if (!patchDir.exists())
		{
			throw new PatchPackageException("The given patchLocation " + patchLocation + " does not exist");
		}
		if (!patchDir.isDirectory())
		{
			throw new PatchPackageException("The patch specified by the given location " + patchLocation + " is not a directory");
		}

		StringBuffer bundleXMLLoc = new StringBuffer(patchLocation);
		bundleXMLLoc.append(File.separator);
		bundleXMLLoc.append(PatchingConstants.BUNDLE_XML);
		File bxml = new File(bundleXMLLoc.toString());
		// A missing bundle.xml means the patch is not of this kind, so it yields null rather than
		// an exception.
		if(!bxml.exists())
		{
			logger.log(Level.SEVERE, "Bundle.xml was not found at the given patch location " + bundleXMLLoc.toString());
			return null;
		}
		if(!bxml.isFile())
		{
			logger.log(Level.SEVERE, "Bundle.xml was found but it is not a file.");
			throw new PatchPackageException("Bundle.xml was found at location " + bxml.getAbsolutePath() +" but it is not a file");
		}

		// Parsing is left to SystemPatchBundleXML.read with the system-patch root, sub-patch and
		// target-type tag names. A null result means the file did not validate as such a bundle
		// and is returned as is.
		SystemPatchBundleXML esysbundle = SystemPatchBundleXML.read(bxml, patchLocation, PatchingConstants.SYSTEM_PATCH_BUNDLE_XML,
				PatchingConstants.SUBPATCH, PatchingConstants.TARGET_TYPE);
		if (esysbundle == null)
		{
			logger.log(Level.FINE, "The given patch has bundle.xml but it could not be" 
              + "validated to be a Engineered System Patch bundleXml. ");
		}
		
		return esysbundle;
	}

}
