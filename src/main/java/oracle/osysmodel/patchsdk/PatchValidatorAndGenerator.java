package oracle.osysmodel.patchsdk;

import java.util.Map;

import model.patchmodel.PatchPackage;

/**
 * Recognises one patch layout, either from a filesystem location or from an in-memory archive map,
 * and builds the matching PatchPackage.
 */
public interface PatchValidatorAndGenerator
{
    /**
     * Validate the patch at location patchValidationLocation
     */
    public boolean isPatchValid(String patchValidationLocation) throws PatchPackageException;

    /**
     * Validate the patch at map map
     */
    public boolean isPatchValid(Map map) throws PatchPackageException;

    /**
     * Generates a PatchPackage for the patch residing at the patchLocation
     */
    public PatchPackage generate(String patchLocation) throws PatchPackageException;

    /**
     * Generates a PatchPackage for the patch held in the map
     */
    public PatchPackage generate(Map map) throws PatchPackageException;

    /**
     * This string represents the strings of the String type in PatchTool.
     */
    public String getPatchTool();

}
