/*
 * Shared string constants: file names, configuration paths under etc/config built with the
 * platform separator, and XML element or attribute names. As interface fields they are implicitly
 * public, static and final.
 */
package oracle.opatchauto.core.patchanalyzer;

import java.io.File;

/**
 * This interface maintains the list of constants
 * 
 *
 */
public interface PatchingConstants {
	
	String BUNDLE_XML="bundle.xml";
	String AUTOMATION_XML="automation";
	
	/**
	 * Same value as BUNDLE_XML.
	 */
	String BUNDLE_XML_NAME="bundle.xml";
	String RESOURCE_BUNDLE="messages.properties";
	
	//XML Locations
	String ETC_CONFIG="etc"+File.separator+"config";
	
	/**
	 * These are relative paths; on Unix this one resolves to etc/config/actions.xml.
	 */
	String ACTIONS_XML=ETC_CONFIG+File.separator+"actions.xml";
	String INVENTORY_XML=ETC_CONFIG+File.separator+"inventory.xml";
	String COMPOSITE_XML=ETC_CONFIG+File.separator+"composite.xml";
	
    //XML tags used
	String SYSTEM_PATCH_BUNDLE_XML = "system_patch_bundle_xml";
	String PATCH_ID = "patch_id";
	String UNIQUE_PATCH_ID = "unique_patch_id";
	String FVALUE = "fvalue";
	String VALUE = "value";
	String FUNCTION="function";
	String SUBPATCH = "subpatch";
	String LOCATION = "location";

	String PATCHING_TOOL = "patching_tool";
	String ENTITY = "entity";
	String BUNDLE = "bundle";
	String TYPE = "type";
	String TARGET_TYPE = "target_type";
	String TARGET="target";	
}
