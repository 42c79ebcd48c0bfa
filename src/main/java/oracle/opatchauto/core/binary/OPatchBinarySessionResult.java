/*
 * Marker for session results that write and read their own serialized form.
 */
package oracle.opatchauto.core.binary;

import java.io.Externalizable;

public interface OPatchBinarySessionResult extends Externalizable {
}
