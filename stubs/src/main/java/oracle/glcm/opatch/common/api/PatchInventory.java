/* Stand-in for the patch metadata library's inventory of one patch, of which the patching core
 * reads the content type (the content_type element of inventory.xml, "jdk" for a JDK patch). */
package oracle.glcm.opatch.common.api;

public class PatchInventory {
    private final String patchId;
    private final Characteristics characteristics;

    PatchInventory(String patchId, String contentType) {
        this.patchId = patchId;
        this.characteristics = new Characteristics(new ContentType(contentType));
    }

    String getPatchId() {
        return patchId;
    }

    public Characteristics getPatchChara() {
        return characteristics;
    }

    public static class Characteristics {
        private final ContentType contentType;

        Characteristics(ContentType contentType) {
            this.contentType = contentType;
        }

        public ContentType getContentType() {
            return contentType;
        }
    }

    public static class ContentType {
        private final String value;

        ContentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
