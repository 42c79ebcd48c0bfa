package oracle.opatchauto.core.patchanalyzer.systempatch;

import oracle.opatchauto.core.patchanalyzer.PatchPackageException;

/**
 * One form of system patch: tells whether a patch location holds a bundle.xml of this form and
 * builds its model.
 */
public interface ISystemPatchGenerator {

	/**
	 * The tool that applies a sub-patch; only OPATCH sub-patches go to the single-patch engine.
	 */
	public enum PatchingTool { OPATCH, OTHER }

	/**
	 * True when the location holds a bundle.xml of this form.
	 */
	public boolean isPatchValid(String patchLocation) throws PatchPackageException;

	/**
	 * Builds the model from the bundle.xml at the location. With verify set, the bundle is also
	 * checked against the patch files beside it.
	 */
	public SystemPatchBundleXML generate(String patchLocation, boolean verify) throws PatchPackageException;
}
