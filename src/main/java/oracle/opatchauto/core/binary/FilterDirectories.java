/*
 * A FileFilter that accepts directories only; its constructor is protected.
 */
package oracle.opatchauto.core.binary;

import java.io.File;
import java.io.FileFilter;

public class FilterDirectories implements FileFilter {
    protected FilterDirectories() {
    }

    public boolean accept(File pathname) {
        return pathname.isDirectory();
    }
}
