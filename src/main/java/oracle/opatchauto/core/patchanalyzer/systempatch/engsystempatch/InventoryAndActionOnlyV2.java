/*
 * Collects the actions and inventory XML paths of each OPATCH sub-patch as the file list to hash,
 * using "sha1". Only fileList and getHashFunction are overridden, so hashing follows
 * HashComputeFunction's computeHash rather than the line-filtering version in
 * InventoryAndActionOnly.
 */
package oracle.opatchauto.core.patchanalyzer.systempatch.engsystempatch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.patchanalyzer.PatchingConstants;
import oracle.opatchauto.core.patchanalyzer.systempatch.ISystemPatchGenerator;
import oracle.opatchauto.core.patchanalyzer.systempatch.SubpatchModel;
import oracle.opatchauto.core.patchanalyzer.systempatch.SystemPatchBundleXML;

public  class InventoryAndActionOnlyV2 extends HashComputeFunction{

    /**
     * Non-OPATCH sub-patches contribute nothing, so a bundle without any OPATCH sub-patch yields
     * an empty list.
     */
    @Override
    protected List<String> fileList(String patchLocation, SystemPatchBundleXML bundleXml) {
        //get the file list for compute hash
        List<String> metaList = new ArrayList<String>();
        for (SubpatchModel subPatch : bundleXml.getSubpatchList()) {

            // Ignore if the subPatch is not a opatch
            if (subPatch.getPatchingTool() != ISystemPatchGenerator.PatchingTool.OPATCH)
                continue;

            String subPatchLoc = subPatch.getLocation();
            String subPatchAbsLoc = patchLocation + File.separator + subPatchLoc;

            // Check if the subPatch is CompositePatch or not.
            if (OPatchAutoBinaryUtil.IsSubPatchCompositePatch(subPatchAbsLoc)) {

                File compositePatchDir = new File(subPatchAbsLoc);
                if (compositePatchDir.exists())
                {
                    // Only directories directly under the composite sub-patch are used, and
                    // entries come in the order listFiles returns.
                    for(File sp: compositePatchDir.listFiles())
                    {
                        if(sp.isDirectory())
                        {
                            metaList.add(new File(sp.getAbsolutePath()
                                    + File.separator + PatchingConstants.ACTIONS_XML)
                                    .getAbsolutePath());

                            metaList.add(new File(sp.getAbsolutePath()
                                    + File.separator + PatchingConstants.INVENTORY_XML)
                                    .getAbsolutePath());
                        }
                    }                 
                }
            }
            else{
                // Plain sub-patches give exactly two paths, resolved against patchLocation and not
                // checked for existence.
                metaList.add(new File(patchLocation, subPatchLoc
                        + File.separator
                        + PatchingConstants.ACTIONS_XML).getAbsolutePath());
                metaList.add(new File(patchLocation, subPatchLoc
                        + File.separator
                        + PatchingConstants.INVENTORY_XML).getAbsolutePath());
            }

        }   

        // Unlike IncludeAutomationXml, no automation XML paths are appended.
        return metaList;
    }

    /**
     * The hash name is what HashComputeFunction's inherited hashing receives as the digest
     * algorithm.
     */
    @Override
    protected String getHashFunction() {
        return "sha1";
    }    

}
