/*
 * Records the outcome of one patch attempt: the patch is named by its location, its ID or both,
 * its status is one of three constant strings set by the setResultAs methods, and a reason and log
 * path go with it. toString puts the status before the lines from toStringShort. Equality and
 * hashing use only location and ID, so two results for the same patch with different outcomes
 * compare equal.
 */
package oracle.opatchauto.core.binary;

import java.io.Serializable;

/**
 * <p/>
 * Patching Result for a single patching attempt (could be one-off or
 * composite).
 * Can represent a patch which failed, succeeded or was skipped.
 */

public class PatchResult implements Serializable {
    public static final String SUCCESSFUL = "SUCCESSFUL";
    public static final String SKIPPED = "SKIPPED";
    public static final String FAILED = "FAILED";

    private static final long serialVersionUID = 1;

    private String patchLocation = "";
    private String patchID = "";
    private String logFileLocn = "";
    /**
     * Empty until a setResultAs method runs, so a fresh result matches none of the three
     * constants.
     */
    private String result = "";
    private String reason = "";

    public PatchResult(String patchLocation) {
        this.patchLocation = patchLocation;
    }

    /**
     * Use when the ID is known up front; the one-argument constructor leaves the ID empty until
     * setPatchID.
     */
    public PatchResult(String patchLocation, String patchID) {
        this.patchID = patchID;
        this.patchLocation = patchLocation;
    }

    public String getPatchLocn() {
        return this.patchLocation;
    }

    public void setPatchID(String patchID) {
        this.patchID = patchID;
    }

    public String getPatchID() {
        return this.patchID;
    }

    /**
     * True only when no location but an ID was given: ("", "123") gives true, while ("/stage/123",
     * "123") gives false.
     */
    public boolean isPatchIDbased() {
        return (patchLocation.length() < 1) && (patchID.length() > 0);
    }

    public String getResult() {
        return result;
    }

    public void setResultAsSuc() {
        result = SUCCESSFUL;
    }

    public void setResultAsFail() {
        result = FAILED;
    }

    public void setResultAsSkip() {
        result = SKIPPED;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getLogLocn() {
        return logFileLocn;
    }

    /**
     * Protected, so the log path can be set only from this package or a subclass.
     */
    protected void setLogLocn(String log) {
        this.logFileLocn = log;
    }

    public String toStringShort() {
        StringBuffer result_info = new StringBuffer();

        // A non-empty location takes priority; the ID is shown only when the location is null or
        // empty.
        if ((patchLocation != null) && (patchLocation.length() > 0)) {
            result_info.append("Patch: ").append(patchLocation).append("\n");
        }
        else {
            result_info.append("Patch ID: ").append(patchID).append("\n");
        }

        // The log line appears for every result that is not skipped; a skipped result shows it
        // only when a log path has been set, so a SKIPPED result with an empty path prints no Log
        // line.
        if (!result.equals(SKIPPED) || ((null != logFileLocn) && !logFileLocn.equals(""))) {
            result_info.append("Log: ").append(getLogLocn()).append("\n");
        }

        // The reason is shown for failed and skipped results, and also while the status is still
        // empty.
        if (!result.equals(SUCCESSFUL)) {
            result_info.append("Reason: ").append(getReason()).append("\n");
        }

        return result_info.toString();
    }

    public String toString() {
        StringBuffer result_info = new StringBuffer();

        result_info.append("Result: ").append(result).append("\n");
        result_info.append(this.toStringShort());

        return result_info.toString();
    }

    @Override
    public int hashCode()
    {
        // Built from the same two fields that equals compares, so equal results always hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((patchID == null) ? 0 : patchID.hashCode());
        result = prime * result + ((patchLocation == null) ? 0 : patchLocation.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PatchResult other = (PatchResult) obj;
        if (patchID == null)
        {
            if (other.patchID != null)
                return false;
        } else if (!patchID.equals(other.patchID))
            return false;
        if (patchLocation == null)
        {
            if (other.patchLocation != null)
                return false;
        } else if (!patchLocation.equals(other.patchLocation))
            return false;
        return true;
    }
}
