/* Stand-in for the patch metadata library's patch: its ID and the inventories of the patches it
 * holds. */
package oracle.glcm.opatch.common.api;

import java.util.List;

public class Patch {
    private final String patchId;
    private final List<PatchInventory> inventories;

    Patch(String patchId, List<PatchInventory> inventories) {
        this.patchId = patchId;
        this.inventories = inventories;
    }

    public String getPatchId() {
        return patchId;
    }

    public List<PatchInventory> getPatchInventories() {
        return inventories;
    }
}
