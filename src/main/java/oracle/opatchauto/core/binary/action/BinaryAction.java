package oracle.opatchauto.core.binary.action;

/**
 * BinaryAction interface provides an interface to run one of the PatchingActions with an inner patchbag.
 * All the Patching actions For IPatcher  should be implements this interface.
 * The result of an action is packaged as a ActionResult instance.
 *
 */

public interface BinaryAction {
    /**
     * Implementations return an ActionResult holding per-patch results and any analysis report.
     */
    public ActionResult execute(PatchParamBag paramBag);
}
