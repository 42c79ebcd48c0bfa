package oracle.opatchauto.core.patchanalyzer.systempatch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.opatchauto.core.patchanalyzer.PatchPackageException;
import oracle.opatchauto.core.patchanalyzer.PatchingConstants;

/**
 * Model of a system patch's bundle.xml: the system patch ID, the folder it was read from, its
 * sub-patches and the fvalue that guards the sub-patches' files.
 */
public class SystemPatchBundleXML {
	private final String patchID;
	private final String patchLocation;
	private final String fvalue;
	private final String function;
	private final List<SubpatchModel> subpatchList;

	public SystemPatchBundleXML(String patchID, String patchLocation, String fvalue, String function, List<SubpatchModel> subpatchList) {
		this.patchID = patchID;
		this.patchLocation = patchLocation;
		this.fvalue = fvalue;
		this.function = function;
		this.subpatchList = subpatchList;
	}

	/**
	 * Reads a bundle.xml whose root element is rootTag. Each subpatchTag element below the root is
	 * a sub-patch (location, patch_id and patching_tool attributes), each of its targetTag elements
	 * gives a target type in its type attribute. Returns null when the root is of another form.
	 */
	public static SystemPatchBundleXML read(File bundleXml, String patchLocation, String rootTag, String subpatchTag, String targetTag)
			throws PatchPackageException {
		Element root;
		try {
			// Any read or parse failure, including a missing file, becomes a PatchPackageException
			// naming the file's absolute path.
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(bundleXml).getDocumentElement();
		} catch (Exception e) {
			throw new PatchPackageException("Exception was thrown while reading " + bundleXml.getAbsolutePath(), e);
		}
		// A root of another name is not an error. Returning null lets each generator test whether
		// the file has its form.
		if (!root.getTagName().equals(rootTag)) {
			return null;
		}
		List<SubpatchModel> subpatches = new ArrayList<SubpatchModel>();
		// getElementsByTagName searches all descendants, not only direct children, so nested
		// elements of these names count too.
		NodeList subpatchNodes = root.getElementsByTagName(subpatchTag);
		for (int i = 0; i < subpatchNodes.getLength(); i++) {
			Element subpatch = (Element) subpatchNodes.item(i);
			List<String> targetTypes = new ArrayList<String>();
			NodeList targetNodes = subpatch.getElementsByTagName(targetTag);
			for (int j = 0; j < targetNodes.getLength(); j++) {
				// DOM gives "" for an absent attribute, so a target without a type still adds an
				// empty string.
				targetTypes.add(((Element) targetNodes.item(j)).getAttribute(PatchingConstants.TYPE));
			}
			String tool = subpatch.getAttribute(PatchingConstants.PATCHING_TOOL);
			// An absent or empty patching_tool, or "opatch" in any case, means OPATCH; any other
			// value means OTHER.
			subpatches.add(new SubpatchModel(subpatch.getAttribute(PatchingConstants.PATCH_ID), subpatch.getAttribute(PatchingConstants.LOCATION),
					tool.isEmpty() || tool.equalsIgnoreCase("opatch") ? ISystemPatchGenerator.PatchingTool.OPATCH : ISystemPatchGenerator.PatchingTool.OTHER,
					targetTypes));
		}
		// The ID is the trimmed text of the first element of this name anywhere in the document.
		// It is "" when there is none.
		NodeList ids = root.getElementsByTagName(PatchingConstants.PATCH_ID);
		NodeList fvalues = root.getElementsByTagName(PatchingConstants.FVALUE);
		// Only the first fvalue element counts. Without one, fvalue and function are both null;
		// with one, a missing attribute gives "".
		Element fvalue = fvalues.getLength() > 0 ? (Element) fvalues.item(0) : null;
		return new SystemPatchBundleXML(ids.getLength() > 0 ? ids.item(0).getTextContent().trim() : "", patchLocation,
				fvalue == null ? null : fvalue.getAttribute(PatchingConstants.VALUE),
				fvalue == null ? null : fvalue.getAttribute(PatchingConstants.FUNCTION), subpatches);
	}

	public String getPatchID() {
		return patchID;
	}

	public String getPatchLocation() {
		return patchLocation;
	}

	/**
	 * The hash value that the bundle records for its sub-patches' files, or null.
	 */
	public String getFvalue() {
		return fvalue;
	}

	/**
	 * The number of the hash function that computed the fvalue, or null.
	 */
	public String getFunction() {
		return function;
	}

	public List<SubpatchModel> getSubpatchList() {
		return subpatchList;
	}
}
