/* Stand-in for the single-patch engine's list of optional features; CAS is the two-phase
 * (prepare, then commit) apply and rollback. */
package oracle.opatch.ops;

public enum Feature {
    CAS
}
