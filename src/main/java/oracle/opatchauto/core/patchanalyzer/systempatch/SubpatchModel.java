package oracle.opatchauto.core.patchanalyzer.systempatch;

import java.util.List;

/**
 * One sub-patch entry of a bundle.xml: its ID, its folder relative to the system patch, the tool
 * that applies it and the target types it is meant for.
 */
public class SubpatchModel {
	private final String patchID;
	private final String location;
	private final ISystemPatchGenerator.PatchingTool patchingTool;
	private final List<String> targetTypes;

	/**
	 * targetTypes is stored as given, not copied. Later changes to the caller's list show through
	 * getTargetTypes.
	 */
	public SubpatchModel(String patchID, String location, ISystemPatchGenerator.PatchingTool patchingTool, List<String> targetTypes) {
		this.patchID = patchID;
		// The location is relative to the system patch folder; BundlePatchGenerator resolves it
		// against patchLocation.
		this.location = location;
		this.patchingTool = patchingTool;
		this.targetTypes = targetTypes;
	}

	public String getPatchID() {
		return patchID;
	}

	public String getLocation() {
		return location;
	}

	public ISystemPatchGenerator.PatchingTool getPatchingTool() {
		return patchingTool;
	}

	public List<String> getTargetTypes() {
		return targetTypes;
	}
}
