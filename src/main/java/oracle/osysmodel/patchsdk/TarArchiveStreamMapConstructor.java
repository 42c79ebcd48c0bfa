/*
 * Callback that parses a tar archive stream into the in-memory map that the factory's stream
 * variant validates.
 */
package oracle.osysmodel.patchsdk;

import java.util.HashMap;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public interface TarArchiveStreamMapConstructor
{
    HashMap<String, Object> ConstructMap(TarArchiveInputStream tarArchiveInputStream) throws PatchPackageException;
}
