/*
 * Lists the actions and inventory file paths of a bundle's OPatch subpatches, and names sha1 as
 * the digest algorithm. fileList visits subpatches in declared order, skips subpatches that use
 * other tools, and scans the immediate subdirectories of a composite subpatch. No automation files
 * are added, and apart from the composite scan no path is checked for existence.
 */
package oracle.osysmodel.engineeredsystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.bundle_xml.Subpatch;
import model.bundle_xml.SystemPatchBundleXML;
import model.patchmodel.PatchingTool;

public class InventoryAndActionOnlyV2 extends HashComputeFunction {
  @Override
  protected List<String> fileList(String patchLocation, SystemPatchBundleXML bundleXML) {

    List<String> metaList = new ArrayList<String>();

    List<Subpatch> subPatchList = bundleXML.getSubpatches();                                  //Get the list of all Subpatches for system bundle

    for (Subpatch subPatch : subPatchList) {
      if (subPatch.getPatchingTool() != PatchingTool.OPATCH) {
        continue;
      }

      String subPatchLoc = subPatch.getLocation();
      String subPatchAbsLoc = patchLocation + File.separator + subPatchLoc;
      // If the composite directory is absent, the subpatch adds nothing; plain files directly
      // inside it are ignored.
      if (EngineeredSystemPatchValidatorAndGenerator.IsSubPatchCompositePatch(subPatchAbsLoc)) {
        File compositePatchDir = new File(subPatchAbsLoc);
        if (compositePatchDir.exists()) {
          for (File sp : compositePatchDir.listFiles()) {
            if (sp.isDirectory()) {
              metaList.add(new File(sp.getAbsolutePath()+ File.separator+ EngineeredSystemPatchValidatorAndGenerator.ACTIONS_XML).getAbsolutePath());
              metaList.add(new File(sp.getAbsolutePath()+ File.separator+ EngineeredSystemPatchValidatorAndGenerator.INVENTORY_XML).getAbsolutePath());
            }
          }
        }
      }
      else {
        // For a non-composite subpatch the actions path always precedes the inventory path; both
        // are resolved against patchLocation and made absolute.
        metaList.add(new File(patchLocation, subPatchLoc + File.separator + EngineeredSystemPatchValidatorAndGenerator.ACTIONS_XML).getAbsolutePath());
        metaList.add(new File(patchLocation, subPatchLoc + File.separator + EngineeredSystemPatchValidatorAndGenerator.INVENTORY_XML).getAbsolutePath());
      }
    }
    return metaList;
  }

  @Override
  protected String getHashFunction() {
    return "sha1";
  }


}
