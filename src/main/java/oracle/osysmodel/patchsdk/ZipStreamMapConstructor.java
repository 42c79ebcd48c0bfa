/*
 * Zip counterpart of the tar callback: parses a zip stream into the validators' map.
 */
package oracle.osysmodel.patchsdk;

import java.util.HashMap;
import java.util.zip.ZipInputStream;

public interface ZipStreamMapConstructor
{
    HashMap<String, Object> ConstructMap(ZipInputStream zipInputStream) throws PatchPackageException;
}
