/*
 * Builds the list of files whose contents are hashed for a system patch: each OPATCH sub-patch
 * contributes its actions and inventory XML paths, and the patch's two automation XML files are
 * appended last. The list and the algorithm name "sha1" are supplied by overriding the
 * HashComputeFunction hooks fileList and getHashFunction; the hashing itself is inherited.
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

public  class IncludeAutomationXml extends HashComputeFunction {

    @Override
    protected List<String> fileList(String patchLocation, SystemPatchBundleXML bundleXml) {
        //get the file list for compute hash
        List<String> metaList = new ArrayList<String>();
        // Sub-patches are visited in the bundle's order, so entries for earlier sub-patches come
        // first in the returned list.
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
                    // Each immediate subdirectory of a composite sub-patch contributes its own
                    // pair of XML paths; plain files at that level are skipped, and the order
                    // follows whatever listFiles returns.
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
                // Paths are only built here, not checked for existence, so a missing XML file
                // surfaces later when it is read.
                metaList.add(new File(patchLocation, subPatchLoc
                        + File.separator
                        + PatchingConstants.ACTIONS_XML).getAbsolutePath());
                metaList.add(new File(patchLocation, subPatchLoc
                        + File.separator
                        + PatchingConstants.INVENTORY_XML).getAbsolutePath());
            }

        }   

        // include the automation xml files of the patch
        metaList.add(new File(patchLocation, "automation"
                + File.separator
                + "apply_automation.xml").getAbsolutePath());
        metaList.add(new File(patchLocation, "automation"
                + File.separator
                + "rollback_automation.xml").getAbsolutePath());
        // The two automation XML paths are added unconditionally, even when no sub-patch uses
        // OPATCH, so the list is never empty.
        return metaList;
    }

    @Override
    protected String getHashFunction() {
        // This name is what the inherited hashing receives as the digest algorithm.
        return "sha1";
    }    

}
