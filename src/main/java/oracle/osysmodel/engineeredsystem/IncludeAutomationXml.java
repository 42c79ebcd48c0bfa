/*
 * Collects absolute paths of the metadata files that feed a bundle's hash, and names sha1 as the
 * digest algorithm. fileList walks the bundle's subpatches in declared order. Each OPatch subpatch
 * adds an actions path and an inventory path, or one pair per subdirectory when the subpatch is a
 * composite patch. Two fixed automation file paths under the bundle root are then appended. Apart
 * from the composite scan, paths are built from strings only, so a returned path may name a file
 * that does not exist.
 */
package oracle.osysmodel.engineeredsystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.bundle_xml.Subpatch;
import model.bundle_xml.SystemPatchBundleXML;
import model.patchmodel.PatchingTool;

/**
 * Class to compute the hash value for a system patch bundle. It includes the
 * following contents:
 * 1. Contents of inventory.xml and actions.xml of the OPatch subpatches
 * 2. apply_automation.xml and rollback_automation.xml in the bundle's automation directory.
 */
public class IncludeAutomationXml extends HashComputeFunction {

  /**
   * Returns the paths in the order they are generated; the actions path precedes the inventory
   * path for each location, and the two automation paths always come last.
   */
  @Override
  protected List<String> fileList(String patchLocation, SystemPatchBundleXML bundleXML) {

    List<String> metaList = new ArrayList<String>();

    List<Subpatch> subPatchList = bundleXML.getSubpatches();                                  //Get the list of all Subpatches for system bundle

    for (Subpatch subPatch : subPatchList) {
      // Subpatches handled by any tool other than OPatch contribute no paths at all.
      if (subPatch.getPatchingTool() != PatchingTool.OPATCH) {
        continue;
      }

      String subPatchLoc = subPatch.getLocation();
      String subPatchAbsLoc = patchLocation + File.separator + subPatchLoc;
      // The composite check receives the joined bundle-relative path. For a composite, each
      // immediate subdirectory is treated as a nested patch and plain files inside it are ignored.
      // If the directory is missing, the subpatch adds nothing.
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
        // A non-composite subpatch adds its pair directly; for location sp1 each result is
        // patchLocation/sp1 joined with the file-name constant, made absolute.
        metaList.add(new File(patchLocation, subPatchLoc + File.separator + EngineeredSystemPatchValidatorAndGenerator.ACTIONS_XML).getAbsolutePath());
        metaList.add(new File(patchLocation, subPatchLoc + File.separator + EngineeredSystemPatchValidatorAndGenerator.INVENTORY_XML).getAbsolutePath());
      }
    }

    // Both automation paths are added whether or not the bundle actually has an automation
    // directory.
    metaList.add(new File(patchLocation, "automation" + File.separator + "apply_automation.xml").getAbsolutePath());
    metaList.add(new File(patchLocation, "automation" + File.separator + "rollback_automation.xml").getAbsolutePath());

    return metaList;
  }

  @Override
  protected String getHashFunction() {
    return "sha1";
  }
}
