/*
 * Holds shared public string constants that label kinds of patch content, from the bundle XML to
 * automation, action and inventory XMLs and message properties.
 */
package oracle.osysmodel.patchsdk;

public class ZipStringResource
{
    public static String BUNDLE = "BUNDLE_XML";
    public static String APPLYAUTO = "APPLY_AUTOMATION_XMLS";
    public static String ROLLBACKAUTO = "ROLLBACK_AUTOMATION_XMLS";
    public static String AUTOS = "AUTOMATION_XMLS";
    public static String ACTION = "ACTION_XMLS";
    public static String INVENTORY = "INVENTORY_XMLS";
    public static String MESSAGE_PROPERTIES = "MESSAGE_PROPERTIES";
}
