/* Stand-in for the single-patch engine SDK's patch. It reads a patch folder's metadata:
 * etc/config/inventory.xml (patch_id, unique_patch_id, sql_patch, startup_mode, rolling, online,
 * instance_shutdown, min_opatch_version and platform elements) and etc/config/actions.xml (the
 * file attributes of its elements name the home's files that the patch changes). A folder that
 * also has etc/config/composite.xml is a composite patch whose members are its subfolders that
 * hold an inventory.xml. Two patches are equal when their IDs and unique IDs are. */
package oracle.opatch.opatchsdk;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OPatchPatch {
    private final String location;
    private final Element inventory;
    private final boolean composite;
    private final List<OPatchPatch> members = new ArrayList<OPatchPatch>();

    public OPatchPatch(String location) throws OPatchException {
        this.location = location;
        File config = new File(location, "etc" + File.separator + "config");
        inventory = read(new File(config, "inventory.xml"));
        if (text("patch_id").isEmpty()) {
            throw new OPatchException("The inventory of the patch at " + location + " has no patch_id");
        }
        composite = new File(config, "composite.xml").isFile();
        if (composite) {
            File[] dirs = new File(location).listFiles();
            Arrays.sort(dirs);
            for (File dir : dirs) {
                if (new File(dir, "etc" + File.separator + "config" + File.separator + "inventory.xml").isFile()) {
                    members.add(new OPatchPatch(dir.getPath()));
                }
            }
        }
    }

    /** The patch at the location itself, a composite kept whole. */
    public static OPatchPatch[] getPatchesNoSymbolResolve(String location) throws OPatchException {
        return new OPatchPatch[] { new OPatchPatch(location) };
    }

    /** The patches to act on: the members of a composite, or the patch itself. */
    public static OPatchPatch[] getPatches(String location) throws OPatchException {
        OPatchPatch patch = new OPatchPatch(location);
        return patch.composite ? patch.members.toArray(new OPatchPatch[0]) : new OPatchPatch[] { patch };
    }

    static Element read(File xml) throws OPatchException {
        if (!xml.isFile()) {
            throw new OPatchException("No patch metadata at " + xml.getPath());
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
        } catch (Exception e) {
            throw new OPatchException("Cannot read " + xml.getPath() + ": " + e.getMessage(), e);
        }
    }

    private String text(String tag) {
        NodeList nodes = inventory.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    /** The home's files that the patch changes, as named in its actions.xml. */
    Set<String> getFiles() throws OPatchException {
        Set<String> files = new TreeSet<String>();
        File actions = new File(location, "etc" + File.separator + "config" + File.separator + "actions.xml");
        if (actions.isFile()) {
            NodeList nodes = read(actions).getElementsByTagName("*");
            for (int i = 0; i < nodes.getLength(); i++) {
                String file = ((Element) nodes.item(i)).getAttribute("file");
                if (!file.isEmpty()) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    public String getPatchLocation() {
        return location;
    }

    public String getPatchId() {
        return text("patch_id");
    }

    public String getUniquePatchIdentifier() {
        return text("unique_patch_id");
    }

    public boolean isComposite() {
        return composite;
    }

    public List<String> getSubPatchIds() {
        List<String> ids = new ArrayList<String>();
        for (OPatchPatch member : members) {
            ids.add(member.getPatchId());
        }
        return ids;
    }

    public OPatchPatchType getPatchType() {
        return composite ? OPatchPatchType.COMPOSITE : OPatchPatchType.SINGLETON;
    }

    public boolean isSqlPatch() {
        return Boolean.parseBoolean(text("sql_patch"));
    }

    public SQLPatchStartupMode getSqlPatchDatabaseStartupMode() throws OPatchException {
        String mode = text("startup_mode");
        try {
            return mode.isEmpty() ? SQLPatchStartupMode.NORMAL : SQLPatchStartupMode.valueOf(mode.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new OPatchException("Unknown startup mode \"" + mode + "\" in patch " + getPatchId());
        }
    }

    public boolean isRollingPatch() {
        return Boolean.parseBoolean(text("rolling"));
    }

    public boolean isOnlinePatch() {
        return Boolean.parseBoolean(text("online"));
    }

    public boolean isInstanceShutdownPatch() {
        return Boolean.parseBoolean(text("instance_shutdown"));
    }

    /** The lowest engine version the patch needs, or null when it names none. */
    public Version getMinimumOPatchVersion() {
        String version = text("min_opatch_version");
        return version.isEmpty() ? null : new Version(version);
    }

    public OPatchPlatform[] getPlatforms() {
        NodeList nodes = inventory.getElementsByTagName("platform");
        OPatchPlatform[] platforms = new OPatchPlatform[nodes.getLength()];
        for (int i = 0; i < platforms.length; i++) {
            platforms[i] = new OPatchPlatform(nodes.item(i).getTextContent().trim());
        }
        return platforms;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OPatchPatch && getPatchId().equals(((OPatchPatch) obj).getPatchId())
                && getUniquePatchIdentifier().equals(((OPatchPatch) obj).getUniquePatchIdentifier());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPatchId(), getUniquePatchIdentifier());
    }

    @Override
    public String toString() {
        return getPatchId();
    }

    public static class Version {
        private final String version;

        Version(String version) {
            this.version = version;
        }

        public String getVerString() {
            return version;
        }
    }
}
