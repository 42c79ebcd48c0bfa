/* Stand-in for the single-patch engine SDK's target, the engine acting on one home. The engine is
 * a host program and is not rebuilt: this stand-in checks patches against the home's record kept
 * by OPatchContext (already applied, not installed, conflicts with applied patches over the files
 * named in actions.xml) and applies or rolls back by changing that record; it copies no binaries.
 * The two-phase path keeps the prepared patches in <home>/.patch_storage/prepared until the
 * commit. Each operation writes a session log in the context's scratch directory. */
package oracle.opatch.opatchsdk;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each analysis runs one check per patch: installed or not for a rollback, otherwise already
 * applied or conflicting. It files the patch as passed (0), failed (1) or skipped (2) and writes
 * the session log before it may throw FailedPrereqException. An apply, whether direct or committed
 * after prepare, first removes from the record every applied patch that conflicts with each patch,
 * then records the patches. The instance-up, no-relink and no-patchgen options only appear in the
 * log's title line here and change nothing else. lastSessionLogFile names the latest log this
 * target wrote successfully.
 */
public class OPatchTarget {
    private static int sessions = 0;
    private final OPatchContext context;
    private String lastSessionLogFile = "";

    public OPatchTarget(OPatchContext context) {
        this.context = context;
    }

    /** Outcome of one check: 0 passed, 1 failed, 2 nothing to do. */
    public static class StatusCheck {
        private final int statusCode;
        private final String detail;

        StatusCheck(int statusCode, String detail) {
            this.statusCode = statusCode;
            this.detail = detail;
        }

        public int getStatusCode() {
            return statusCode;
        }

        @Override
        public String toString() {
            return detail;
        }
    }

    private static class Report implements IAnalysisReport {
        final Map<OPatchPatchPrereq, StatusCheck> prereqResults = new LinkedHashMap<OPatchPatchPrereq, StatusCheck>();
        final Map<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>> failedPatches = new LinkedHashMap<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>>();
        final Map<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>> skipPatches = new LinkedHashMap<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>>();
        final List<OPatchPatch> patches = new ArrayList<OPatchPatch>();
        boolean rollback;

        public Map<OPatchPatchPrereq, StatusCheck> getPrereqResults() {
            return prereqResults;
        }

        public Map<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>> getFailedPatches() {
            return failedPatches;
        }

        public Map<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>> getSkipPatches() {
            return skipPatches;
        }

        public List<OPatchPatch> getNApplyPatches() {
            return rollback ? new ArrayList<OPatchPatch>() : patches;
        }

        public List<OPatchPatch> getNRollbackPatches() {
            return rollback ? patches : new ArrayList<OPatchPatch>();
        }
    }

    public OPatchContext getContext() {
        return context;
    }

    public String getOracleHome() {
        return context.getOracleHome();
    }

    public String getLastSessionLogFile() {
        return lastSessionLogFile;
    }

    public IAnalysisReport NApplyReportForAllPrereqs(OPatchPatch[] patches, OPatchNApplyOptions options)
            throws OPatchException, FailedPrereqException {
        return analyze(patches, false, options.forceConflict, options.skipConflict, options.continueOnPrereqFailure,
                "apply analysis, instance up " + options.ohInstanceUp + ", no relink " + options.noRelink + ", no patchgen " + options.noPatchgen);
    }

    public IAnalysisReport NRollbackReportForAllPrereqs(OPatchPatch[] patches, OPatchNRollbackOptions options)
            throws OPatchException, FailedPrereqException {
        return analyze(patches, true, false, false, options.continueOnPrereqFailure,
                "rollback analysis, instance up " + options.ohInstanceUp + ", no relink " + options.noRelink + ", no patchgen " + options.noPatchgen);
    }

    /** Phase one of an apply: the analysis, then the patches to apply are kept as prepared. */
    public IAnalysisReport napplyPrepare(OPatchPatch[] patches, OPatchNApplyOptions options) throws OPatchException, FailedPrereqException {
        IAnalysisReport report = NApplyReportForAllPrereqs(patches, options);
        prepare("apply", report.getNApplyPatches());
        return report;
    }

    /** Phase one of a rollback: the analysis, then the patches to roll back are kept as prepared. */
    public IAnalysisReport nrollbackPrepare(OPatchPatch[] patches, OPatchNRollbackOptions options) throws OPatchException, FailedPrereqException {
        IAnalysisReport report = NRollbackReportForAllPrereqs(patches, options);
        prepare("rollback", report.getNRollbackPatches());
        return report;
    }

    /** True when phase one has prepared every one of the patches. */
    public boolean hasRunPhaseOne(OPatchPatch[] patches) {
        List<String> prepared = readPrepared();
        return patches.length > 0 && prepared.size() > 1 && prepared.subList(1, prepared.size()).containsAll(ids(Arrays.asList(patches)));
    }

    public void napplyCommit(OPatchPatch[] patches) throws OPatchException {
        commit("apply", Arrays.asList(patches));
    }

    public void nrollbackCommit(OPatchPatch[] patches) throws OPatchException {
        commit("rollback", Arrays.asList(patches));
    }

    public void NApply(IAnalysisReport report) throws OPatchException {
        change(report.getNApplyPatches(), false, new StringBuilder("apply\n"));
    }

    public void NRollback(IAnalysisReport report) throws OPatchException {
        change(report.getNRollbackPatches(), true, new StringBuilder("rollback\n"));
    }

    private Report analyze(OPatchPatch[] patches, boolean rollback, boolean forceConflict, boolean skipConflict,
            boolean continueOnPrereqFailure, String title) throws OPatchException, FailedPrereqException {
        Report report = new Report();
        report.rollback = rollback;
        StringBuilder log = new StringBuilder(title + "\n");
        List<String> applied = context.getAppliedIDs();
        for (OPatchPatch patch : patches) {
            String id = patch.getPatchId();
            OPatchPatchPrereq prereq;
            StatusCheck status;
            if (rollback) {
                prereq = new OPatchPatchPrereq("CheckPatchInstalled");
                status = applied.contains(id) ? new StatusCheck(0, "Patch " + id + " is installed")
                        : new StatusCheck(2, "Patch " + id + " is not installed");
            } else if (applied.contains(id)) {
                prereq = new OPatchPatchPrereq("CheckPatchNotApplied");
                status = new StatusCheck(2, "Patch " + id + " is already applied");
            } else {
                prereq = new OPatchPatchPrereq("CheckConflictAgainstOH");
                List<String> conflicts = ids(conflicting(patch));
                String detail = "Patch " + id + " conflicts with the applied patches " + conflicts;
                if (conflicts.isEmpty()) {
                    status = new StatusCheck(0, "Patch " + id + " has no conflict with the applied patches");
                } else if (forceConflict) {
                    status = new StatusCheck(0, detail + ", which will be rolled back");
                } else {
                    status = new StatusCheck(skipConflict ? 2 : 1, detail);
                }
            }
            log.append(id).append(": ").append(prereq).append(" ").append(status).append("\n");
            report.prereqResults.put(prereq, status);
            if (status.getStatusCode() == 1) {
                report.failedPatches.put(patch, Collections.singletonMap(prereq, status));
            } else if (status.getStatusCode() == 2) {
                report.skipPatches.put(patch, Collections.singletonMap(prereq, status));
            } else {
                report.patches.add(patch);
            }
        }
        writeLog(log);
        if (!continueOnPrereqFailure && !report.failedPatches.isEmpty()) {
            throw new FailedPrereqException("Prerequisite checks failed for patches " + ids(report.failedPatches.keySet())
                    + ", see " + lastSessionLogFile);
        }
        return report;
    }

    /** Applied patches, other than the patch itself, that change one of its files. */
    private List<OPatchPatch> conflicting(OPatchPatch patch) throws OPatchException {
        List<OPatchPatch> conflicts = new ArrayList<OPatchPatch>();
        Set<String> files = patch.getFiles();
        for (OPatchPatch applied : context.getInstalledActivePatches()) {
            Set<String> shared = new HashSet<String>(applied.getFiles());
            shared.retainAll(files);
            if (!applied.getPatchId().equals(patch.getPatchId()) && !shared.isEmpty()) {
                conflicts.add(applied);
            }
        }
        return conflicts;
    }

    private File preparedFile() {
        return new File(getOracleHome(), ".patch_storage" + File.separator + "prepared");
    }

    /** The mode of phase one, then the prepared patch IDs; empty when nothing is prepared. */
    private List<String> readPrepared() {
        try {
            return preparedFile().isFile() ? Files.readAllLines(preparedFile().toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
        } catch (IOException e) {
            return new ArrayList<String>();
        }
    }

    private void prepare(String mode, List<OPatchPatch> patches) throws OPatchException {
        List<String> lines = new ArrayList<String>();
        lines.add(mode);
        lines.addAll(ids(patches));
        try {
            preparedFile().getParentFile().mkdirs();
            Files.write(preparedFile().toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new OPatchException("Cannot prepare the home " + getOracleHome(), e);
        }
        writeLog(new StringBuilder("prepared the home to " + mode + " " + ids(patches) + "\n"));
    }

    private void commit(String mode, List<OPatchPatch> patches) throws OPatchException {
        List<String> prepared = readPrepared();
        if (prepared.isEmpty() || !prepared.get(0).equals(mode) || !prepared.containsAll(ids(patches))) {
            throw new OPatchException("Phase one has not prepared the home to " + mode + " " + ids(patches));
        }
        change(patches, mode.equals("rollback"), new StringBuilder("commit of " + mode + "\n"));
        preparedFile().delete();
    }

    private void change(List<OPatchPatch> patches, boolean rollback, StringBuilder log) throws OPatchException {
        if (!rollback) {
            for (OPatchPatch patch : patches) {
                List<OPatchPatch> conflicts = conflicting(patch);
                context.record(conflicts, true);
                log.append(conflicts.isEmpty() ? "" : "rolled back the conflicting patches " + ids(conflicts) + "\n");
            }
        }
        context.record(patches, rollback);
        log.append(rollback ? "rolled back " : "applied ").append(ids(patches)).append("\n");
        writeLog(log);
    }

    private static List<String> ids(Iterable<OPatchPatch> patches) {
        List<String> ids = new ArrayList<String>();
        for (OPatchPatch patch : patches) {
            ids.add(patch.getPatchId());
        }
        return ids;
    }

    private void writeLog(StringBuilder log) throws OPatchException {
        File file = new File(context.getScratchDirectory(), "opatch_" + System.currentTimeMillis() + "_" + (++sessions) + ".log");
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), log.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new OPatchException("Cannot write the session log " + file, e);
        }
        lastSessionLogFile = file.getPath();
    }
}
