/*
 * Inspects patch packages by handing the location to system patch generators kept in a key-ordered
 * map, trying the engineered-system generator before the bundle generator. It then turns the
 * resulting SystemPatchBundleXML model into a map from target type to subpatch ids, or into
 * SubPatchInfo lists. Stored system patches are found by looking for bundle.xml under the per-home
 * storage location given by SystemPatchStorageHelper. Separate checks load patch metadata to spot
 * jdk content, and compare java.home against a home's jdk directories. The generators are created
 * once in the constructor and shared by every call on the instance.
 */
package oracle.opatchauto.core.patchanalyzer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.InvalidPatchMetadataException;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.PatchMetadataLoadingException;
import oracle.glcm.opatch.common.api.PatchNotFoundException;
import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.binary.systempatch.SystemPatchStorageHelper;
import oracle.opatchauto.core.patchanalyzer.systempatch.ISystemPatchGenerator;
import oracle.opatchauto.core.patchanalyzer.systempatch.SubpatchModel;
import oracle.opatchauto.core.patchanalyzer.systempatch.SystemPatchBundleXML;
import oracle.opatchauto.core.patchanalyzer.systempatch.bundlepatch.BundlePatchGenerator;
import oracle.opatchauto.core.patchanalyzer.systempatch.engsystempatch.EngSystemPatchGenerator;

/**
 * Analyzes patch packages using the registered system patch generators
 * [engineered system patch / bundle patch].
 */

public class PatchAnalyzer {
	

	/**
	 * Keys of the generator map. Because the map is a TreeMap, key 1 is iterated before key 2, so
	 * the engineered-system generator is always tried before the bundle generator.
	 */
	private static final byte ENG_SYS_PATCH = 1;
	private static final byte BUNDLE_PATCH = 2;

	/**
	 * Used both as the content type value matched in isJDKPatch and as the jdk directory name in
	 * isJavaSessionStartedFromHome.
	 */
	public static final String CONTENT_TYPE_JDK = "jdk";
	public static final String JRE = "jre";

	/**
	 * Filled only in the constructor. The direct lookups by ENG_SYS_PATCH further down rely on
	 * that entry being present.
	 */
	private Map<Byte, ISystemPatchGenerator> systempatchGenerator = new TreeMap<Byte, ISystemPatchGenerator>();

	public PatchAnalyzer() {
		systempatchGenerator.put(ENG_SYS_PATCH, new EngSystemPatchGenerator());
		systempatchGenerator.put(BUNDLE_PATCH, new BundlePatchGenerator());	
	}
	
	/**
	 * Returns the model built by the first generator that accepts the patch, or null.
	 */
	public SystemPatchBundleXML analyzePatch(String patchLocation) {
        // Stays null when no generator accepts the patch, or when every accepting generator yields
        // null.
        SystemPatchBundleXML systemPatchBundle = null;
        Set<Byte> keySet = systempatchGenerator.keySet();
        for (Byte generatorKey : keySet) {
            try {
                ISystemPatchGenerator generator = systempatchGenerator.get(generatorKey);
                // A generator that rejects the location is skipped, and one that accepts it but
                // generates null also lets the next generator try.
                if (!generator.isPatchValid(patchLocation)) continue;
                systemPatchBundle = generator.generate(patchLocation, true);
                if (systemPatchBundle == null) continue;
                return systemPatchBundle;
            }
            catch (PatchPackageException e) {
                // A failure in one generator is logged and does not stop the others, so a patch
                // that the first generator cannot build can still be built by the second.
                OACLogger.severe(e.getLocalizedMessage());
                continue;
            }
        }
        return systemPatchBundle;
    }
	
	/**
	 * Returns true as soon as any generator accepts the location. Returns false when none does,
	 * including when every check throws and is logged.
	 */
	public boolean isPatchvalid(String patchLocation){
        boolean isPatchValid = false;
        Set<Byte> keySet = systempatchGenerator.keySet();
        for (Byte generatorKey : keySet) {
            try {
                ISystemPatchGenerator generator = systempatchGenerator.get(generatorKey);
                isPatchValid = generator.isPatchValid(patchLocation);
                if (!isPatchValid) continue;
                return isPatchValid;
            }catch (PatchPackageException e) {
                OACLogger.severe(e.getLocalizedMessage());
                continue;
            }
        }
        return isPatchValid;
        
	}
	
	/**
	 * Maps each target type of the system patch to its subpatch ids.
	 * An empty or null filter list keeps all target types.
	 */
	public Map<String,List<String>> getPatchIDSFromBundleXML(String patchLocation, List<String> filters) throws PatchPackageException{

        Map<String,List<String>> resultMap = new HashMap<String, List<String>>();
        // Only the engineered-system generator is consulted, so a patch that only it rejects
        // yields an empty map. Exceptions from it propagate to the caller.
        ISystemPatchGenerator engSyspatchGenerator = systempatchGenerator.get(ENG_SYS_PATCH);
        if (engSyspatchGenerator.isPatchValid(patchLocation)){
            SystemPatchBundleXML esysBundle = engSyspatchGenerator.generate(patchLocation, false);
            if (esysBundle == null) return resultMap;

            List<SubpatchModel> subpatchList = esysBundle.getSubpatchList();        
            if (subpatchList != null){

                for (SubpatchModel subPatchXml : subpatchList) {

                    List<String> targetTypeList = subPatchXml.getTargetTypes();
                    if (targetTypeList != null){

                        for (String targetType  : targetTypeList) {
                            // Example: subpatch A with types [cluster, has] and subpatch B with
                            // [has], filtered by [has], gives {has=[A, B]}. A subpatch listed
                            // under several kept types is added once per type.
                            if (filters != null && !filters.isEmpty() && !filters.contains(targetType)){
                                continue;
                            }
                            if (!resultMap.containsKey(targetType)){
                                resultMap.put(targetType, new ArrayList<String>());
                            }
                            List<String> patchIds = resultMap.get(targetType);
                            patchIds.add(subPatchXml.getPatchID());                     

                        }
                    }
                }
            }

        }
        return resultMap;

    }
	
	/**
     * Gets the system patch model built from the system patch bundle xml.
     * @param patchLocation
     * @return the model, or null if the patch is not a system patch
     * @throws PatchPackageException
     */
    public SystemPatchBundleXML getSystemPatchModel(String patchLocation) throws PatchPackageException{
        SystemPatchBundleXML esysBundle = null;
        // Unlike analyzePatch, there is no fallback to the bundle generator here.
        ISystemPatchGenerator engSyspatchGenerator = systempatchGenerator
                .get(ENG_SYS_PATCH);
        if (engSyspatchGenerator.isPatchValid(patchLocation)) {
            esysBundle = engSyspatchGenerator.generate(patchLocation, false);
        }
        return esysBundle;
    }
    
    
    /**
     * 
     * @param systemPatchDetails
     * @param targetType target type to select, or null for all subpatches
     * @return
     */
    public List<SubPatchInfo> getSubPatchesInfoFromModel(SystemPatchBundleXML systemPatchDetails, String targetType){
        
        List<SubPatchInfo> patchDataList = new ArrayList<SubPatchInfo>();
        if(systemPatchDetails != null)
        {
            List<SubpatchModel> subPatchList = systemPatchDetails.getSubpatchList();        
            if (subPatchList != null && subPatchList.size() > 0){
                // The trailing separator is removed first so that joining does not double it. For
                // example, "/stage/p1/" and subpatch location "s1" give "/stage/p1/s1" on Unix.
                String bundlePatchLoc = OPatchAutoBinaryUtil.removeFileSeperatorAtEnd(systemPatchDetails.getPatchLocation());
                
                for (SubpatchModel subPatch : subPatchList) {
                    StringBuffer subPatchLocation = new StringBuffer(bundlePatchLoc);
                    subPatchLocation.append(File.separator);
                    subPatchLocation.append(subPatch.getLocation());
                    
                    if (targetType == null){    // get all types of subpatches
                        patchDataList.add(getSubPatchInfo(subPatch, subPatchLocation.toString()));
                    }else{
                        List<String> types = subPatch.getTargetTypes();
                        // Four requested types also accept an alias: cluster matches crs, has
                        // matches siha, oracle_database matches sidb, and rac_database matches
                        // rac. Any other value must match exactly. Only this direction is mapped,
                        // so asking for crs does not select a subpatch typed cluster.
                        if(targetType.equals("cluster")){
                            // crs target
                            if(types.contains("cluster")|| types.contains("crs")){
                                patchDataList.add(getSubPatchInfo(subPatch, subPatchLocation.toString()));
                            }
                        }else if(targetType.equals("has")){
                            // has target
                            if(types.contains("has")|| types.contains("siha")){
                                patchDataList.add(getSubPatchInfo(subPatch, subPatchLocation.toString()));
                            }
                        }else if(targetType.equals("oracle_database")){
                            // database target
                            if(types.contains("oracle_database")|| types.contains("sidb")){
                                patchDataList.add(getSubPatchInfo(subPatch, subPatchLocation.toString()));
                            }
                        }else if(targetType.equals("rac_database")){
                            // rac database target
                            if(types.contains("rac_database")|| types.contains("rac")){
                                patchDataList.add(getSubPatchInfo(subPatch, subPatchLocation.toString()));
                            }
                        }else{
                            if(types.contains(targetType)){
                                patchDataList.add(getSubPatchInfo(subPatch, subPatchLocation.toString()));
                            }
                            
                        }
                    }
                }
            }   
        }
        return patchDataList;
    }
    
    private SubPatchInfo getSubPatchInfo(SubpatchModel subPatch, String subPatchLocation){
        
        return new SubPatchInfo(subPatch.getPatchID(), subPatchLocation);
    }

	/**
	 * Check if the Patch provided at the location is a JDK Patch
	 * @param opatchLocation
	 * @return
	 * @throws PatchMetadataLoadingException 
	 * @throws InvalidPatchMetadataException 
	 * @throws PatchNotFoundException 
	 */
	public boolean isJDKPatch(String opatchLocation) throws PatchMetadataLoadingException, InvalidPatchMetadataException, PatchNotFoundException{
		boolean isJDKPatch = false;
		
		// A null or empty location returns false without loading any metadata. Load errors from
		// the factory propagate to the caller.
		if(null != opatchLocation && !"".equals(opatchLocation)){
			Patch patch = BasePatchFactory.instance().createPatch(opatchLocation);
			// The result is true if any inventory of the patch has content type jdk.
			for(PatchInventory pi : patch.getPatchInventories()){
				if(pi.getPatchChara().getContentType().getValue().equals(CONTENT_TYPE_JDK)){
					isJDKPatch = true;
				}
			}
			if(isJDKPatch){
				OACLogger.info("Patch " + patch.getPatchId()+" is a jdk patch");
			}
		}
		
		return isJDKPatch;
	}

	/*
	 * This method gets list of subpatchId's for the input systempatchID
	 */
	public List<String> getSubPatchIDsForSystemPatchID(String id, String oracleHome){
		List<String> subPatchIds = new ArrayList<String>();
		if(null != id){
			// A stored system patch lives in a directory named by its id under the home's storage
			// location, with bundle.xml directly inside that directory.
			String bundle_locn = SystemPatchStorageHelper.getOPatchAutoStorageLocation(oracleHome) + 
					File.separator+id;
			File bundleXml = new File(bundle_locn, "bundle.xml");
			
			if(bundleXml.exists()){
				try {
					// An empty filter list keeps every target type. Ids are flattened across
					// types, so a subpatch listed under two types appears twice in the result.
					Map<String,List<String>> bundleEntries = getPatchIDSFromBundleXML(bundle_locn, new ArrayList<String>());
					if(null != bundleEntries && bundleEntries.size() > 0){
						for(List<String> subIds : bundleEntries.values()){
							subPatchIds.addAll(subIds);
						}
					}
				} catch (Exception e) {
					// Failures are logged rather than thrown. In that case the list comes back
					// empty, because ids are only added after the map has been built.
					OACLogger.severe("Retrieving patch ID from bundle xml failed due to " + e.getLocalizedMessage());
				}
			}
		}
		return subPatchIds;
	}
	
	/**
	 * Checks if a passed id is a system patch ID
	 * @param patchID
	 * @param oracleHome
	 * @return
	 */
	public boolean isSystemPatch(String patchID, String oracleHome){
		// Only the presence of bundle.xml is checked; its contents are not parsed.
		boolean isSystempatch=false;
		String bundle_locn = SystemPatchStorageHelper.getOPatchAutoStorageLocation(oracleHome) + 
				File.separator+patchID;
		File bundleXml = new File(bundle_locn, "bundle.xml");
		if(bundleXml.exists()){
			isSystempatch=true;
		}
		return isSystempatch;
	}
	
	/**
	 * Checks if the running Java session uses the jdk (or jdk/jre) of the given home
	 * @return
	 */
	public boolean isJavaSessionStartedFromHome(String home){
		// Example: home "/u01/db" matches a java.home of "/u01/db/jdk/jre" or "/u01/db/jdk" on
		// Unix. How the two paths are compared is left to comparePaths.
		if(	OPatchAutoBinaryUtil.comparePaths(System.getProperty("java.home"),
				home +File.separator+CONTENT_TYPE_JDK+File.separator+JRE) 
				|| OPatchAutoBinaryUtil.comparePaths(System.getProperty("java.home"), 
						home + File.separator +CONTENT_TYPE_JDK)){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * This is data class with patchID and patchLocation 
	 *         
	 */
	public class SubPatchInfo{
	    /**
	     * Holds a subpatch id together with the full on-disk location built in
	     * getSubPatchesInfoFromModel; both fields are set once in the constructor.
	     */
	    private final String patchID;
	    private final String patchLocation;
	    public SubPatchInfo(String patchID, String patchLocation) {
	        super();
	        this.patchID = patchID;
	        this.patchLocation = patchLocation;
	    }
	    
	    public String getPatchID() {
	        return patchID;
	    }
	    
	    public String getPatchLocation() {
	        return patchLocation;
	    }

	    /**
	     * Because this is a non-static inner class, each instance belongs to the PatchAnalyzer
	     * that created it, and equality takes that outer instance into account.
	     */
	    private PatchAnalyzer getOuterType() {
	        return PatchAnalyzer.this;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The outer instance, id and location are folded together with the factor 31. Null
            // fields contribute 0, which keeps hashCode consistent with equals.
            result = prime * result + getOuterType().hashCode();
            result = prime * result
                    + ((patchID == null) ? 0 : patchID.hashCode());
            result = prime * result
                    + ((patchLocation == null) ? 0 : patchLocation.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SubPatchInfo other = (SubPatchInfo) obj;
            // PatchAnalyzer does not override equals, so infos created by different analyzers are
            // unequal even when their id and location match.
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            // A null field is equal only to a null field.
            if (patchID == null) {
                if (other.patchID != null)
                    return false;
            } else if (!patchID.equals(other.patchID))
                return false;
            if (patchLocation == null) {
                if (other.patchLocation != null)
                    return false;
            } else if (!patchLocation.equals(other.patchLocation))
                return false;
            return true;
        }
    
	    
	    
	}
}
