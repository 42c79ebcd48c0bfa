package oracle.install.db.deinstall.wrapper;

import java.util.Properties;

import oracle.ops.util.FatalException;

public class SetProperties
{
  /**
   * Makes each property a system property too, then stores them in the response file: in
   * USER_PROP_FILE_LOC when -o named one, else in the default location (BOOTSTRAP_DIR/response).
   */
  public SetProperties(Properties props)
  {
    // Set as system properties before storing, so later reads through System.getProperty, e.g. of
    // CLEANUP_ORACLE_BASE, see them.
    for (String key : props.stringPropertyNames()) {
      System.setProperty(key, props.getProperty(key));
    }
    String propLoc = System.getProperty("USER_PROP_FILE_LOC");
    // An empty -o value counts as none and takes the default location.
    if (propLoc != null && propLoc.length() > 0) {
      new StoreToolProperties(propLoc, props);
    }
    else {
      new StoreToolProperties(props);
    }
  }

  /**
   * Stores the properties in the response file dir/fileName.
   */
  public SetProperties(Properties props, String dir, String fileName) throws FatalException
  {
    new StoreToolProperties(dir, fileName, props);
  }
}
