/*
 * Builds a portable execution-agent ZIP archive from an installed home directory. The caller
 * passes command-line arguments to createAgentZip, which validates them and creates a unique
 * temporary staging directory. It copies the bundled JRE, schagent.jar and the jssu binary into
 * that directory, then writes the launcher, configuration, readme and empty data files from the
 * string constants. Next it prunes the files listed in REMOVE_FILES, zips the staging tree under a
 * top-level "execution_agent" folder, and removes the staging directory. Bad arguments only print
 * a message and return, while every failure after staging begins deletes the staging tree and
 * throws an Error.
 */
package oracle.scheduler.agent;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Holds only static members, so it is used through createAgentZip and never instantiated for
 * state.
 */
final class ZipCreator
{
  /**
   * Written verbatim as schagent.conf at the staging root, so placeholders such as %s_port% and
   * %s_hostName% stay in the file exactly as they appear here. It is protected rather than
   * private, so other classes in this package can read the same default text.
   */
  protected static final String CONF_TEXT =
  "# This is the configuration file for the Oracle Scheduler Agent.\n" +
  "#\n" +
  "# The agent will look first for schagent.conf in {EXECUTION_AGENT_DATA} and then\n" +
  "# in {EXECUTION_AGENT_HOME}. It will only use whichever is found first and\n" +
  "# throw an error if none is found.\n" +
  "#\n" +
  "# You can change these values to suit your environment.\n" +
  "\n" +
  "# network port to listen on for requests (between 0 and 65536)\n" +
  "PORT=%s_port%\n" +
  "\n" +
  "# host name of the host the agent is running on. If this is not specified,\n" +
  "# the resolved name of the local address will be used\n" +
  "# HOST_NAME =%s_hostName%\n" +
  "\n" +
  "# if this is set, then databases will use this as the name of the agent\n" +
  "# destination object for this agent. This must be a valid database object name.\n" +
  "# If this is not set then databases will use the first part of the hostname\n" +
  "# (before the first period) or an automatically generated name.\n" +
  "# AGENT_NAME=\n" +
  "\n" +
  "# maximum number of jobs to run simultaneously (between 1 and 1000)\n" +
  "MAX_RUNNING_JOBS=5\n" +
  "\n" +
  "# if this is set to TRUE, the agent will reject put_file requests\n" +
  "DISABLE_PUT_FILE=FALSE\n" +
  "\n" +
  "# if this is set to TRUE, the agent will reject del_file requests\n" +
  "DISABLE_DEL_FILE=FALSE\n" +
  "\n" +
  "# if this is set to TRUE, the agent will reject get_file requests\n" +
  "DISABLE_GET_FILE=FALSE\n" +
  "\n" +
  "# if this is set to TRUE, the agent will reject job execution requests\n" +
  "DISABLE_JOB_EXECUTION=FALSE\n" +
  "\n" +
  "# the agent will reject any attempt to use any user on this list.\n" +
  "# This list should be comma-separated and is case-insensitive.\n" +
  "DENY_USERS=root,administrator,guest\n" +
  "\n" +
  "# if this list is not empty, the agent will only allow use of a user on this\n" +
  "# list. This list should be comma-separated and is case-insensitive.\n" +
  "# ALLOW_USERS=\n" +
  "\n" +
  "# if this is set to TRUE, only registered databases will be allowed to submit\n" +
  "# jobs and the agent will only be able to register with database versions 11.2\n" +
  "# or higher. This enforces a higher level of security including encryption of\n" +
  "# job results.\n" +
  "SECURE_DATABASES_ONLY=FALSE\n" +
  "\n" +
  "# types of logging to do. Zero or more of the following options:\n" +
  "# OVERVIEW, WARNINGS, ALL, ERROR_STACKS, MILLISECONDS\n" +
  "LOGGING_LEVEL=OVERVIEW,WARNINGS\n" +
  "\n" +
  "# There is no need to set these three parameters if you are only using this\n" +
  "# agent to run jobs of type EXECUTABLE.\n" +
  "# However, if this agent is used to run remote database jobs (PL/SQL block or \n" +
  "# stored procedures ) then you can set the following parameters to\n" +
  "# point to a default database. If a database job is received with no connect\n" +
  "# info, the database specified in these parameters will be used to run the job.\n" +
  "# If the agent is used to run SQL script or backup script jobs, then\n" +
  "# ORACLE_HOME must be set to an existing Oracle home.\n" +
  "# Any parameter from the following list which is left unset will be assigned \n" +
  "# the values from the agent's matching environment variables.\n" +
  "# ORACLE_SID=\n" +
  "# ORACLE_HOME=\n" +
  "# ORACLE_BASE=\n";

  /**
   * Written as root.sh on non-Windows hosts only. It first changes to the script's own directory
   * so that the relative bin, jdk and data paths resolve against the unpacked agent layout. It
   * then makes bin and the JRE binaries executable, gives jssu root ownership with the set-id
   * bits, and restricts data/wallet to its owner.
   */
  private static final String ROOTSH_TEXT =
  "#!/bin/sh\n" +
  "cd `dirname $0`\n" +
  "chmod a+rx ./bin/*\n" +
  "chmod a+rx ./jdk/jre/bin/*\n" +
  "chown root ./bin/jssu\n" +
  "chmod a+s ./bin/jssu\n" +
  "chmod 0700 ./data/wallet\n";

  /**
   * Used as README.txt when the os.name property contains "windows", and chosen in place of
   * UNIXREADME_TEXT.
   */
  private static final String WINREADME_TEXT =
  "Oracle Scheduler Execution Agent Readme\n" +
  "\n" +
  "This is the Oracle Scheduler Execution Agent which can accept job requests\n" +
  "from any 11g or higher Oracle Database using dbms_scheduler. Before it can\n" +
  "accept any job requests, it must be registered with the requesting database\n" +
  "and then started.\n" +
  "\n" +
  "After generating the Execution Agent directory (in which this file resides)\n" +
  "follow the following instructions to setup and start the Execution Agent.\n" +
  "\n" +
  "* Review the values for configurable parameters in the schagent.conf file in\n" +
  "  this directory and make any changes needed.\n" +
  "\n" +
  "* Register the execution agent with the database (or multiple databases)\n" +
  "  that is (are) allowed to run jobs on this host. The schagent executable\n" +
  "  can be found in the bin subdirectory of this directory e.g.\n" +
  "\n" +
  "  schagent -registerdatabase db_host db_xmldb_http_port\n" +
  "\n" +
  "  You can determine the database XML DB HTTP port by issuing the following\n" +
  "  query on the database.\n" +
  "\n" +
  "  SQL> SELECT dbms_xdb.gethttpport() FROM DUAL;\n" +
  "\n" +
  "  If no agent registration password has been set on the database, one can\n" +
  "  be set with\n" +
  "\n" +
  "  SQL> exec dbms_scheduler.set_agent_registration_pass('PASSWORD')\n" +
  "\n" +
  "* Install the Execution Agent Windows service. This can be done with\n" +
  "\n" +
  "  schagent -installagentservice\n" +
  "\n" +
  "* The new service is called OracleSchedulerExecutionAgent. The user that\n" +
  "  the service runs as can be edited before starting the service using the\n" +
  "  Windows Services Management tool.\n" +
  "\n" +
  "* To stop the Execution Agent, stop the Windows service.\n" +
  "\n" +
  "* The Windows Service can be permanently removed with\n" +
  "\n" +
  "  schagent -removeagentservice\n";

  /**
   * Used as a README with no extension on every other platform, and it adds the root.sh step that
   * the Windows text lacks.
   */
  private static final String UNIXREADME_TEXT =
  "Oracle Scheduler Execution Agent Readme\n" +
  "\n" +
  "This is the Oracle Scheduler Execution Agent which can accept job requests\n" +
  "from any 11g or higher Oracle Database using dbms_scheduler. Before it can\n" +
  "accept any job requests, it must be registered with the requesting database\n" +
  "and then started.\n" +
  "\n" +
  "After generating the Execution Agent directory (in which this file resides)\n" +
  "follow the following instructions to setup and start the Execution Agent.\n" +
  "\n" +
  "* Review the values for configurable parameters in the schagent.conf file in\n" +
  "  this directory and make any changes needed.\n" +
  "\n" +
  "* Run the root.sh script as root. This can be done with\n" +
  "\n" +
  "  su -c \"sh root.sh\"\n" +
  "\n" +
  "  or\n" +
  "\n" +
  "  sudo sh root.sh\n" +
  "\n" +
  "* Register the execution agent with the database (or multiple databases)\n" +
  "  that is (are) allowed to run jobs on this host. The schagent executable\n" +
  "  can be found in the bin subdirectory of this directory e.g.\n" +
  "\n" +
  "  schagent -registerdatabase db_host db_xmldb_http_port\n" +
  "\n" +
  "  You can determine the database XML DB HTTP port by issuing the following\n" +
  "  query on the database.\n" +
  "\n" +
  "  SQL> SELECT dbms_xdb.gethttpport() FROM DUAL;\n" +
  "\n" +
  "  If no agent registration password has been set on the database, one can\n" +
  "  be set with\n" +
  "\n" +
  "  SQL> exec dbms_scheduler.set_agent_registration_pass('PASSWORD')\n" +
  "\n" +
  "* The Execution Agent can be started with\n" +
  "\n" +
  "  schagent -start\n" +
  "\n" +
  "* The Execution Agent can be stopped with\n" +
  "\n" +
  "  schagent -stop\n";

  /* This method creates the ZIP file containing the execution agent */
  protected static final void createAgentZip(String[] args)
  {
    // Stays null until it is filled from args[2] or from the AgentProperty fallback, and the
    // method returns before any staging if neither gives a usable value.
    String ohome = null;

    // args[1] is the name of the ZIP file to create, args[2] an optional
    // ORACLE_HOME

    if ((args.length < 2) || (args[1] == null) || (args[1].trim().equals("")))
    {
      // Input problems are reported on standard output with a plain return, not an Error, because
      // nothing has been created on disk yet.
      System.out.println("No ZIP filename given");
      System.out.println();
      return;
    }

    // Only the exact suffixes ".zip" and ".ZIP" are accepted, so a mixed-case name such as
    // "agent.Zip" is rejected.
    if (!args[1].endsWith(".zip") && !args[1].endsWith(".ZIP"))
    {
      System.out.println("First argument must be a ZIP filename");
      System.out.println();
      return;
    }

    String zipFile = args[1];

    // now, find ORACLE_HOME

    if ((args.length >= 3) && (args[2] != null) &&
        !args[2].trim().equals(""))
    {
      // An explicit non-blank third argument always wins over the configured ORACLE_HOME property.
      // The value is used untrimmed, so surrounding spaces become part of every copied path.
      ohome = args[2];
    }
    else
    {
      // The property is read twice, once for the check and once for the assignment. If it is
      // blank, ohome stays null and the next test rejects it.
      if (AgentProperty.isANonNullOrEmptyString(AgentProperty.ORACLE_HOME.
                                                  get()))
        ohome = AgentProperty.ORACLE_HOME.get();

      if (!AgentProperty.isANonNullOrEmptyString(ohome))
      {
        System.out.println("No ORACLE_HOME found");
        System.out.println();
        return;
      }
    }

    // now start creating the execution agent

    File tempFile;

    try
    {
      // The temp file serves only to reserve a unique name, such as execution_agent12345, in the
      // system temp directory.
      tempFile = File.createTempFile("execution_agent", "");  
    }
    catch (Exception e)
    {
      System.out.println("Could not create temporary file. " + e.toString());
      System.out.println();
      return;
    }

    // The file is deleted so that the same unique path can be reused as the staging directory on
    // the next step.
    if (!tempFile.delete())
      throw new Error("Could not remove temporary file");

    if (!tempFile.mkdir())
      throw new Error("Could not create temporary staging directory");

    // Every later path and the ZIP entry-name offset are built from this exact string, so it must
    // not change after this point.
    String stagingDir = tempFile.toString();

    // The mkdir calls short-circuit at the first failure. The data directory must be created
    // before data/wallet and data/log, because mkdir does not create parents.
    if (!new File(stagingDir + File.separator + "lib").mkdir() ||
        !new File(stagingDir + File.separator + "bin").mkdir() ||
        !new File(stagingDir + File.separator + "jdk").mkdir() ||
        !new File(stagingDir + File.separator + "data").mkdir() ||
        !new File(stagingDir + File.separator + "data" + File.separator +
                  "wallet").mkdir() ||
        !new File(stagingDir + File.separator + "data" + File.separator +
                  "log").mkdir())
    {
      deleteDirectory(new File(stagingDir));
      throw new Error("Could not create subdirectories");
    }

    // populate jdk

    try
    {
      // Copies the whole jre tree recursively through copyFile. The staged jdk directory already
      // exists, so only jre itself is created here.
      copyFile(new File(ohome + File.separator + "jdk" + File.separator +
                        "jre"), new File(stagingDir + File.separator + "jdk" +
                                         File.separator + "jre"));
    }
    catch (Exception e)
    {
      deleteDirectory(new File(stagingDir));
      throw new Error("Could not copy " + ohome + File.separator + "jdk" +
                      File.separator + "jre", e);
    }

    // SCHAGENT.JAR

    try
    {
      // The jar goes into lib, which the non-Windows launcher script puts on the classpath as
      // $EXECUTION_AGENT_HOME/lib/schagent.jar.
      copyFile(new File(ohome + File.separator + "rdbms" +
                        File.separator + "jlib" + File.separator +
                        "schagent.jar"),
               new File(stagingDir + File.separator + "lib" + File.separator +
                        "schagent.jar"));
    }
    catch (Exception e)
    {
      deleteDirectory(new File(stagingDir));
      throw new Error("Can't copy schagent.jar", e);
    }
      
    // JSSU

    String jssuLocation = ohome + File.separator + "bin" + File.separator + "jssu";
    String stagedJssuLocation = stagingDir + File.separator + "bin" +
                                File.separator + "jssu";

    // Platform detection is a case-insensitive substring match on os.name. The same test is
    // repeated below for the launcher, root.sh and README choices, so all of them agree.
    if (System.getProperty("os.name").toLowerCase().contains("windows"))
    {
      jssuLocation = jssuLocation + ".exe";
      stagedJssuLocation = stagedJssuLocation + ".exe";
    }

    try
    {
      // Both catch blocks below lead to the same cleanup and the same message, and only the
      // exception type wrapped as the cause differs.
      copyFile(new File(jssuLocation),
               new File(stagedJssuLocation));
    }
    catch (FileNotFoundException fe)
    {
      deleteDirectory(new File(stagingDir));
      throw new Error("Can't copy jssu executable", fe);
    }
    catch (Exception e)
    {
      deleteDirectory(new File(stagingDir));
      throw new Error("Can't copy jssu executable", e);
    }

    // create agent shell script or executable
    // on Windows, just copy jssu to agent

    if (System.getProperty("os.name").toLowerCase().contains("windows"))
    {
      // On Windows the launcher is the jssu executable copied a second time under the name
      // schagent.exe.
      String schagentLocation = stagingDir + File.separator + "bin" +
                                File.separator + "schagent.exe";
      try
      {
        copyFile(new File(jssuLocation), new File(schagentLocation));
      }
      catch (Exception e)
      {
        deleteDirectory(new File(stagingDir));
        throw new Error("Can't copy schagent executable.", e);
      }
    }
    else
    {
      try
      {
        createFile(new File(stagingDir + File.separator + "bin" + 
                            File.separator + "schagent"), SCHAGENT_TEXT);
      }
      catch (Exception e)
      {
        deleteDirectory(new File(stagingDir));
        throw new Error("Could not create schagent script", e);
      }
    }

    // create default configuration file

    try
    {
      // createFile refuses to overwrite an existing file, so each staged file is written exactly
      // once into the freshly made directory.
      createFile(new File(stagingDir + File.separator + "schagent.conf"),
                 CONF_TEXT);
    }
    catch (Exception e)
    {
      deleteDirectory(new File(stagingDir));
      throw new Error("Could not create schagent.conf", e);
    }

    // create root.sh on UNIX systems

    if (!System.getProperty("os.name").toLowerCase().contains("windows"))
    {
      try
      {
        createFile(new File(stagingDir + File.separator + "root.sh"),
                   ROOTSH_TEXT);
      }
      catch (Exception e)
      {
        deleteDirectory(new File(stagingDir));
        throw new Error("Could not create root.sh", e);
      }
    }

    // create README

    try
    {
      if (System.getProperty("os.name").toLowerCase().contains("windows"))
        createFile(new File(stagingDir + File.separator + "README.txt"),
                   WINREADME_TEXT);
      else
        createFile(new File(stagingDir + File.separator + "README"),
                   UNIXREADME_TEXT);
    }
    catch (Exception e)
    {
      deleteDirectory(new File(stagingDir));
      throw new Error("Could not create README file", e);
    }

    // create the empty job_ids and wallet files

    try
    {
      // The empty job_ids and authdbs.dat files matter for the archive. Because addZipFiles adds
      // entries only for files, the data/log and data/wallet directories reach the ZIP only
      // through these two files.
      createFile(new File(stagingDir + File.separator + "data" +
                          File.separator + "log" + File.separator + "job_ids"),
                 "");
    }
    catch (Exception e)
    {
      deleteDirectory(new File(stagingDir));
      throw new Error("Could not create data/logs/job_ids file", e);
    }

    try
    {
      createFile(new File(stagingDir + File.separator + "data" +
                          File.separator + "wallet" + File.separator +
                          "authdbs.dat"),
                 "");
    }
    catch (Exception e)
    {
      deleteDirectory(new File(stagingDir));
      throw new Error("Could not create data/wallet/authdbs.dat file", e);
    }

    // remove any unnecessary Java files

    for (String thisFile : REMOVE_FILES)
    {
      // Entries in REMOVE_FILES use '/' and are converted to the platform separator. For example,
      // on Windows "jdk/jre/plugin" becomes stagingDir\jdk\jre\plugin.
      File removeFile = new File(stagingDir + File.separator +
                                 thisFile.replace('/', File.separatorChar));
      try
      {
        // deleteDirectory handles plain files as well as directories, and a path that does not
        // exist is silently skipped because listFiles returns null and delete returns false.
        deleteDirectory(removeFile);
      }
      catch (Exception e)
      {
        // failing to remove an optional file is not an error
      }
    }

    // zip up staging directory

    try
    {
      // try-with-resources closes the stream before cleanup runs, and that close writes the ZIP
      // central directory. The archive is only complete once this block exits normally.
      try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile)))
      {
        // Passing the staging path length lets addZipFiles strip the temporary prefix from each
        // entry name.
        addZipFiles(new File(stagingDir), zos, stagingDir.length());
      }
    }
    catch (Exception e)
    {
      // Removes a partially written archive so that a failed run leaves no ZIP behind.
      new File(zipFile).delete(); // just take out what we have
      deleteDirectory(new File(stagingDir));
      throw new Error("Could not create ZIP file", e);
    }

    // remove staging directory

    deleteDirectory(new File(stagingDir));
  }

  /**
   * Performs a depth-first delete that ignores individual failures. Children are removed first
   * because File.delete fails on a non-empty directory, and any remnant is left in place without
   * an error.
   */
  private static void deleteDirectory(File dir)
  {
    // listFiles returns null when dir is a plain file or missing, so the loop is skipped and only
    // dir.delete runs.
    File[] fileArray = dir.listFiles();

    if (fileArray != null)
    {
      for (int i=0; i < fileArray.length; i++)
      {
        if (fileArray[i].isDirectory())
          deleteDirectory(fileArray[i]);
        else
          fileArray[i].delete();
      }
    }

    dir.delete();
  }

  /**
   * Mirrors src onto dst recursively. Directories are recreated with mkdir, whose result is not
   * checked, and each regular file is streamed byte for byte in 32 KB chunks.
   */
  protected static void copyFile(File src, File dst) throws IOException 
  {
    if (src.isDirectory())
    {
      dst.mkdir();
      String[] dirList = src.list();
      for (String entry : dirList)
      {
        // Recursion keeps each child's relative name, so for example src/lib/rt.jar maps to
        // dst/lib/rt.jar.
        copyFile(new File(src, entry), new File(dst, entry));
      }
    }
    else
    {
      try (FileInputStream in = new FileInputStream(src);
           FileOutputStream out = new FileOutputStream(dst))
      {
        byte[] buf = new byte[32768];
        int bytesRead;

        // The loop stops once read returns -1 at end of file. With a non-empty buffer, read never
        // returns 0.
        while ((bytesRead = in.read(buf)) > 0) 
          out.write(buf, 0, bytesRead);
      }
    } 
  }

  /**
   * Creates newFile atomically and writes contents with FileWriter, which uses the platform
   * default charset. An IOException on an existing file keeps earlier staged output from being
   * silently overwritten.
   */
  protected static void createFile(File newFile, String contents)
    throws IOException
  {
    Writer output = null;

    if (!newFile.createNewFile())
      throw new IOException("File " + newFile + " already exists.");

    try
    {
      output = new BufferedWriter(new FileWriter(newFile));
      output.write(contents);
    }
    finally
    {
      // Closing the BufferedWriter flushes its buffer, and the finally block guarantees that close
      // even if write throws.
      if (output != null) output.close();
    }
  }
  
  /**
   * Walks the tree depth-first and writes one ZIP entry per regular file. Directories get no
   * entries of their own, so an empty directory does not appear in the archive.
   */
  private static void addZipFiles(File file, ZipOutputStream zos,
                                 int baseLen) 
    throws IOException, FileNotFoundException 
  {
    if (file.isDirectory())
    {
      for (String fileName : file.list())
        addZipFiles(new File(file, fileName), zos, baseLen);
    }
    else
    {
      byte[] buf = new byte[1024];
      String fileName = file.toString();

      // The entry name is "execution_agent" plus the path after the staging prefix. For example,
      // with stagingDir "/tmp/execution_agent123" (23 characters), the file
      // "/tmp/execution_agent123/bin/jssu" yields "execution_agent/bin/jssu".
      ZipEntry zipEntry = new ZipEntry("execution_agent" +
                            fileName.substring(baseLen, fileName.length()));
      try (BufferedInputStream inputStream =
             new BufferedInputStream(new FileInputStream(file)))
      {
        // putNextEntry runs only after the input file has opened successfully, so an unreadable
        // file never leaves an empty entry open.
        zos.putNextEntry(zipEntry);

        int len;

        while ((len = inputStream.read(buf)) >= 0)
          zos.write(buf, 0, len);
      }
      // closeEntry runs after the input stream is closed and finishes the entry before the next
      // sibling is added.
      zos.closeEntry();
    }
  }

  /**
   * Lists relative paths inside the copied JRE that are pruned after staging. Each path may be a
   * directory or a single file, and one that is absent on this platform is simply skipped.
   */
  private static final String[] REMOVE_FILES = {
    "jdk/jre/plugin",
    "jdk/jre/lib/fonts",
    "jdk/jre/lib/i386/motif21",
    "jdk/jre/lib/plugin.jar",
    "jdk/jre/lib/deploy.jar",
    "jdk/jre/lib/javaws.jar",
    "jdk/jre/lib/i386/libmlib_image.so",
    "jdk/jre/lib/i386/libfontmanager.so",
    "jdk/jre/lib/i386/libawt.so",
    "jdk/jre/lib/i386/libcmm.so",
    "jdk/jre/lib/i386/libjavaplugin_nscp_gcc29.so",
    "jdk/jre/lib/i386/libjavaplugin_nscp.so",
    "jdk/jre/lib/i386/libjsound.so"};

  /**
   * The shell launcher written to bin/schagent on non-Windows hosts. It derives the agent home
   * from $0 by stripping a trailing /bin, and it adds lib to the loader path, including SHLIB_PATH
   * on HP-UX and LIBPATH on AIX. It handles -stop itself by killing the PID found in agent.pid.
   * Any other arguments go to java with the ExecutionAgent class, using the bundled jdk/jre unless
   * EXECUTION_AGENT_JRE is set.
   */
  private static final String SCHAGENT_TEXT =
  "#!/bin/sh\n" +
  "\n" +
  "# set this if you move this shell script out of the agent home\n" +
  "EXECUTION_AGENT_HOME=\"\"\n" +
  "\n" +
  "# set this to use a different data directory for the Agent\n" +
  "EXECUTION_AGENT_DATA=\"\"\n" +
  "\n" +
  "# set this to use a different JVM for the Agent\n" +
  "# JVM version must be 1.5 or higher\n" +
  "EXECUTION_AGENT_JRE=\"\"\n" +
  "\n" +
  "# nothing below here is configurable\n" +
  "\n" +
  "# use full path to executable to figure out agent home\n" +
  "# this does not support a symlink to the actual location\n" +
  "if [ \"X$EXECUTION_AGENT_HOME\" = \"X\" ]\n" +
  "then\n" +
  "  case $0 in\n" +
  "    /*)         FULLPATH=$0 ;;\n" +
  "    schagent)   FULLPATH=`which $0` ;;\n" +
  "    ./*)        FULLPATH=\"`pwd``echo $0|sed -e 's%^.%%'`\" ;;\n" +
  "    *)          FULLPATH=\"`pwd`/$0\" ;;\n" +
  "  esac\n" +
  "\n" +
  "  EXECUTION_AGENT_HOME=`dirname $FULLPATH | sed -e 's%/bin$%%' | sed -e 's%//%/%'`\n" +
  "fi\n" +
  "\n" +
  "echo EXECUTION_AGENT_HOME is $EXECUTION_AGENT_HOME\n" +
  "\n" +
  "LD_LIBRARY_PATH=$EXECUTION_AGENT_HOME/lib:$LD_LIBRARY_PATH\n" +
  "export LD_LIBRARY_PATH\n" +
  "\n" +
  "# for 64-bit HP-UX and SunOS we need to set -d64\n" +
  "JAVA64FLAG=\"\"\n" +
  "PLATFORM=`uname`\n" +
  "case $PLATFORM in\n" +
  "HP-UX)\n" +
  "    SHLIB_PATH=$EXECUTION_AGENT_HOME/lib:$SHLIB_PATH\n" +
  "    export SHLIB_PATH\n" +
  "    if [ `/bin/file $EXECUTION_AGENT_HOME/lib/libclntsh.so.11.1 | /bin/awk '{print $2}'` = \"ELF-64\" ];\n" +
  "    then\n" +
  "        JAVA64FLAG=\"-d64\"\n" +
  "    fi\n" +
  "    ;;\n" +
  "SunOS)\n" +
  "     if [ `/bin/file $EXECUTION_AGENT_HOME/lib/libclntsh.so.11.1 | /bin/awk '{print substr($3,0,2)}'` != \"32\" ];\n" +
  "     then\n" +
  "        JAVA64FLAG=\"-d64\"\n" +
  "     fi\n" +
  "     ;;\n" +
  "AIX)\n" +
  "    LIBPATH=$EXECUTION_AGENT_HOME/lib:$LIBPATH\n" +
  "    export LIBPATH\n" +
  "    ;;\n" +
  "esac\n" +
  "\n" +
  "#setup the arguments for calling the ExecutionAgent class\n" +
  "\n" +
  "EA_ARGS=\"$JAVA64FLAG -DEXECUTION_AGENT_HOME=$EXECUTION_AGENT_HOME\"\n" +
  "\n" +
  "EA_ARGS=\"$EA_ARGS -cp $EXECUTION_AGENT_HOME/lib/schagent.jar\"\n" +
  "\n" +
  "if [ \"X$EXECUTION_AGENT_DATA\" != \"X\" ]\n" +
  "then\n" +
  "  EA_ARGS=\"$EA_ARGS -DEXECUTION_AGENT_DATA=$EXECUTION_AGENT_DATA\"\n" +
  "else\n" +
  "  EXECUTION_AGENT_DATA=\"$EXECUTION_AGENT_HOME/data\"\n" +
  "fi\n" +
  "\n" +
  "if [ \"X$EXECUTION_AGENT_JRE\" != \"X\" ]\n" +
  "then\n" +
  "  EA_ARGS=\"$EA_ARGS -DEXECUTION_AGENT_JRE=$EXECUTION_AGENT_JRE\"\n" +
  "else\n" +
  "  EXECUTION_AGENT_JRE=\"$EXECUTION_AGENT_HOME/jdk/jre\"\n" +
  "fi\n" +
  "\n" +
  "EA_ARGS=\"$EA_ARGS oracle.scheduler.agent.ExecutionAgent\"\n" +
  "EA_ARGS=\"$EA_ARGS $@\"\n" +
  "\n" +
  "# handle -stop by doing a kill\n" +
  "if [ \"X$1\" = \"X-stop\" ]\n" +
  "then\n" +
  "  if [ -f $EXECUTION_AGENT_DATA/agent.pid ]\n" +
  "  then\n" +
  "    PID=`cat $EXECUTION_AGENT_DATA/agent.pid`\n" +
  "\n" +
  "    if kill $PID\n" +
  "    then\n" +
  "      echo \"Agent stopped\"\n" +
  "    else\n" +
  "      echo \"Error stopping Agent, it might not be running\"\n" +
  "    fi\n" +
  "    rm -f $EXECUTION_AGENT_DATA/agent.pid\n" +
  "  else\n" +
  "    echo \"Agent is not running\"\n" +
  "  fi\n" +
  "  exit\n" +
  "fi\n" +
  "\n" +
  "# pass everything else through to Java\n" +
  "\"$EXECUTION_AGENT_JRE/bin/java\" $EA_ARGS\n";

}
