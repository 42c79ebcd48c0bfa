package oracle.opatchauto.core.patchanalyzer.systempatch.bundlepatch;

import java.io.File;

import oracle.opatchauto.core.patchanalyzer.PatchPackageException;
import oracle.opatchauto.core.patchanalyzer.PatchingConstants;
import oracle.opatchauto.core.patchanalyzer.systempatch.ISystemPatchGenerator;
import oracle.opatchauto.core.patchanalyzer.systempatch.SubpatchModel;
import oracle.opatchauto.core.patchanalyzer.systempatch.SystemPatchBundleXML;

/**
 * The bundle form of bundle.xml: a bundle root whose entity elements are the sub-patches, each
 * with target elements. It carries no fvalue.
 */
public class BundlePatchGenerator implements ISystemPatchGenerator {

	public boolean isPatchValid(String patchLocation) throws PatchPackageException {
		// Without a bundle.xml file this returns false without parsing. A bundle.xml that fails to
		// parse throws instead of returning false.
		return new File(patchLocation, PatchingConstants.BUNDLE_XML).isFile() && generate(patchLocation, false) != null;
	}

	/**
	 * With verify set, every sub-patch folder must be present in the patch.
	 */
	public SystemPatchBundleXML generate(String patchLocation, boolean verify) throws PatchPackageException {
		SystemPatchBundleXML bundle = SystemPatchBundleXML.read(new File(patchLocation, PatchingConstants.BUNDLE_XML), patchLocation,
				PatchingConstants.BUNDLE, PatchingConstants.ENTITY, PatchingConstants.TARGET);
		if (bundle != null && verify) {
			for (SubpatchModel subpatch : bundle.getSubpatchList()) {
				// Each sub-patch folder is resolved against the patch location. The first missing
				// one ends the check with an exception.
				if (!new File(patchLocation, subpatch.getLocation()).isDirectory()) {
					throw new PatchPackageException("The sub-patch " + subpatch.getLocation() + " of bundle " + bundle.getPatchID() + " is missing in " + patchLocation);
				}
			}
		}
		return bundle;
	}
}
