package oracle.install.db.deinstall.wrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

import oracle.ops.util.FatalException;

public class StoreToolProperties
{
  private static final String osName = System.getProperty("os.name");
  private static final String defaultDir = "response";
  private static final String defaultFileExt = ".rsp";
  /**
   * Built once at class load; if ORACLE_HOME_NAME is unset, string concatenation yields
   * deinstall_null.rsp.
   */
  private static final String defaultFileName = "deinstall_" + System.getProperty("ORACLE_HOME_NAME") + ".rsp";
  private static final String copyRightMsg = DeinstallResourceBundle.getString("S_COPYRIGHT_MSG", new Object[] { "2021" });

  private String absFileName = "";
  private String dirToStore = "";
  private String userHome = "";
  private String cmdStr = "";
  private Properties propInfo = new Properties();

  private String responseFileName = null;

  /**
   * Writes no properties: setDefault picks the path and its parent becomes the target directory.
   * createPropFile then rebuilds the same path from that directory and the default name.
   */
  StoreToolProperties() {
    try {
      setDefault();
      this.dirToStore = new File(this.absFileName).getParent();

      createPropFile();
    }
    catch (FatalException fe)
    {
    }
  }

  /**
   * Writes straight to the default path without createPropFile, so the directory checks are
   * skipped and FileWriter creates the file.
   */
  StoreToolProperties(Properties toolProp)
  {
    this.propInfo = toolProp;
    try
    {
      setDefault();

      storePropInfo();
    }
    catch (FatalException fe)
    {
    }
  }

  /**
   * Validates the given directory and writes the file there under the default name.
   */
  StoreToolProperties(String propLoc, Properties toolProp) {
    this.dirToStore = propLoc;
    this.propInfo = toolProp;
    try
    {
      createPropFile();
      storePropInfo();
    }
    catch (FatalException fe)
    {
    }
  }

  /**
   * Like the previous constructor but with a caller-chosen file name; an empty or null name falls
   * back to the default.
   */
  StoreToolProperties(String dir, String fileName, Properties toolProp) throws FatalException {
    this.dirToStore = dir;
    this.responseFileName = fileName;
    this.propInfo = toolProp;
    try
    {
      createPropFile();
      storePropInfo();
    }
    catch (FatalException fe)
    {
      throw fe;
    }
  }

  // Picks the response file location: bootstrap response dir, then user home, then temp dir.
  private void setDefault() throws FatalException {
    try {
      // An unset BOOTSTRAP_DIR concatenates as the text null, giving a relative null/response path
      // that is resolved against the working directory.
      String defaultPath = System.getProperty("BOOTSTRAP_DIR");
      File dirPath = new File(defaultPath + File.separator + "response").getCanonicalFile();

      String userHome = System.getProperty("user.home");
      String tmpDir = System.getProperty("java.io.tmpdir");

      // An existing but read-only response directory leaves absFileName empty, so the user home is
      // tried next.
      if (dirPath.exists()) {
        if (dirPath.canWrite()) {
          this.absFileName = (dirPath + File.separator + defaultFileName);
        }
      }
      else if ((dirPath.getParentFile() != null) && (dirPath.getParentFile().canWrite())) {
        boolean isDirCreated = dirPath.mkdirs();

        if (isDirCreated) {
          this.absFileName = (dirPath + File.separator + defaultFileName);
        }

      }

      if (((userHome != null) || (userHome != "")) && (this.absFileName == ""))
      {
        dirPath = new File(userHome);
        if (dirPath.canWrite()) {
          this.absFileName = (dirPath + File.separator + defaultFileName);
        }
      }

      // The temp directory is used without a writability check.
      if (this.absFileName == "")
      {
        this.absFileName = (tmpDir + File.separator + defaultFileName);
      }
    }
    catch (Throwable t) {
      String[] errMsgArgs = new String[1];
      errMsgArgs[0] = defaultDir;
      String message = DeinstallResourceBundle.getString("S_GET_CANONICAL_PATH_ERR", errMsgArgs);

      throw new FatalException(message);
    }
  }

  private void createPropFile() throws FatalException {
    File file = null;
    File parentDir = null;
    boolean isDir = true;
    boolean succ = false;
    boolean exists = true;
    String[] errMsgArgs = new String[1];

    errMsgArgs[0] = this.dirToStore;
    file = new File(this.dirToStore);

    exists = file.exists();
    if (!exists) {
      String message = DeinstallResourceBundle.getString("S_PROP_PATH_DOES_NOT_EXIST_ERR", errMsgArgs);

      throw new FatalException(message);
    }

    isDir = file.isDirectory();
    if (!isDir) {
      String message = DeinstallResourceBundle.getString("S_PROP_LOC_NOT_DIR_ERR", errMsgArgs);

      throw new FatalException(message);
    }

    if ((this.responseFileName == null) || (this.responseFileName.length() == 0))
      this.absFileName = (this.dirToStore + File.separator + defaultFileName);
    else {
      this.absFileName = (this.dirToStore + File.separator + this.responseFileName);
    }

    errMsgArgs[0] = this.absFileName;
    file = new File(this.absFileName);
    parentDir = file.getParentFile();

    // A directory already sitting at the file path is rejected, since it could not be opened for
    // writing.
    isDir = file.isDirectory();
    if (isDir) {
      String message = DeinstallResourceBundle.getString("S_PROP_PATH_IS_DIR_ERR", errMsgArgs);

      throw new FatalException(message);
    }

    try
    {
      // Both results are ignored: mkdirs returns false when the parent already exists, and
      // createNewFile returns false for an existing file, which storePropInfo later truncates.
      succ = parentDir.mkdirs();

      succ = file.createNewFile();
    }
    catch (IOException ioe)
    {
      String message = DeinstallResourceBundle.getString("S_PROP_CREATE_ERR", errMsgArgs);

      throw new FatalException(message);
    }
  }

  private void storePropInfo() throws FatalException { String[] errMsgArgs = new String[1];
    errMsgArgs[0] = this.absFileName;

    PrintWriter outFile = null;
    try
    {
      // Append is false, so any earlier contents are replaced.
      outFile = new PrintWriter(new FileWriter(this.absFileName, false));

      outFile.printf(copyRightMsg + "\n");
      outFile.flush();

      // ORACLE_HOME is written first but stays in the properties, so the loop below writes it
      // again; a missing value prints as null.
      outFile.printf("%s=%s\n", "ORACLE_HOME", this.propInfo.getProperty("ORACLE_HOME"));
      outFile.flush();

      // propInfo is the caller's own Properties object, so this removal is visible to the caller
      // too.
      this.propInfo.remove("CLEANUP_ORACLE_BASE");

      Enumeration propKeys = this.propInfo.propertyNames();
      while (propKeys.hasMoreElements()) {
        String key = (String)propKeys.nextElement();
        outFile.printf("%s=%s\n", key, this.propInfo.getProperty(key));
        outFile.flush();
      }

      // Only a file under the default name is published, as the PARAM_FILE_NAME system property.
      if (((this.responseFileName == null) || (this.responseFileName.length() == 0)) && (this.absFileName != null) && (this.absFileName.length() > 0))
      {
        System.setProperty("PARAM_FILE_NAME", this.absFileName);
      }
    }
    catch (FileNotFoundException fnfe)
    {
      String message = DeinstallResourceBundle.getString("S_PROP_FIND_ERR", errMsgArgs);

      throw new FatalException(message);
    }
    catch (IOException ioe)
    {
      String message = DeinstallResourceBundle.getString("S_PROP_STORING_ERR", errMsgArgs);

      throw new FatalException(message);
    }
    finally
    {
      if (outFile != null)
        outFile.close();
    }
  }
}
