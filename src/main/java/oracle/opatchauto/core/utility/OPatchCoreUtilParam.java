/*
 * Carries the inputs of a utility operation: a list of patch locations and one Oracle home path.
 */
package oracle.opatchauto.core.utility;

import java.util.ArrayList;
import java.util.List;

public class OPatchCoreUtilParam {

    private List<String> patchLocation = new ArrayList<>();

    private String oracleHome;
    
	public String getOracleHome() {
		return oracleHome;
	}

	public void setOracleHome(String oracleHome) {
		this.oracleHome = oracleHome;
	}

	public List<String> getPatchLocation() {
		return patchLocation;
	}

	/**
	 * Appends rather than replaces, so two calls with [a] and [b] leave [a, b].
	 */
	public void setPatchLocation(List<String> patchLocation) {
		this.patchLocation.addAll(patchLocation);
	}
    
}
