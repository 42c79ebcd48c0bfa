/* Stand-in for the patch metadata library's factory, which reads a patch folder: the patch's own
 * etc/config/inventory.xml, and for a composite (etc/config/composite.xml present) the inventory
 * of each member subfolder. */
package oracle.glcm.opatch.common.api;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class BasePatchFactory {
    private static final BasePatchFactory INSTANCE = new BasePatchFactory();

    public static BasePatchFactory instance() {
        return INSTANCE;
    }

    public Patch createPatch(String location)
            throws PatchMetadataLoadingException, InvalidPatchMetadataException, PatchNotFoundException {
        File config = new File(location, "etc" + File.separator + "config");
        PatchInventory own = read(new File(config, "inventory.xml"));
        List<PatchInventory> inventories = new ArrayList<PatchInventory>();
        if (new File(config, "composite.xml").isFile()) {
            File[] dirs = new File(location).listFiles();
            Arrays.sort(dirs);
            for (File dir : dirs) {
                File inventory = new File(dir, "etc" + File.separator + "config" + File.separator + "inventory.xml");
                if (inventory.isFile()) {
                    inventories.add(read(inventory));
                }
            }
        } else {
            inventories.add(own);
        }
        return new Patch(own.getPatchId(), inventories);
    }

    private PatchInventory read(File inventory)
            throws PatchMetadataLoadingException, InvalidPatchMetadataException, PatchNotFoundException {
        if (!inventory.isFile()) {
            throw new PatchNotFoundException("No patch inventory at " + inventory.getPath());
        }
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inventory).getDocumentElement();
        } catch (IOException e) {
            throw new PatchMetadataLoadingException("Cannot read " + inventory.getPath() + ": " + e.getMessage());
        } catch (SAXException | ParserConfigurationException e) {
            throw new InvalidPatchMetadataException("Cannot parse " + inventory.getPath() + ": " + e.getMessage());
        }
        String id = text(root, "patch_id");
        if (id.isEmpty()) {
            throw new InvalidPatchMetadataException("No patch_id in " + inventory.getPath());
        }
        return new PatchInventory(id, text(root, "content_type"));
    }

    private static String text(Element root, String tag) {
        return root.getElementsByTagName(tag).getLength() == 0 ? "" : root.getElementsByTagName(tag).item(0).getTextContent().trim();
    }
}
