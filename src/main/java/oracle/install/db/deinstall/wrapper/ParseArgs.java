package oracle.install.db.deinstall.wrapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import oracle.ops.util.FatalException;

/**
 * Reads the options that take a value: -home (ORACLE_HOME), -logdir (LOGDIR), -paramfile (the
 * properties of a response file; a value given on the command line wins over the file's), -tmpdir
 * (java.io.tmpdir) and -o (USER_PROP_FILE_LOC, where the response file goes). Deinstall reads the
 * options without a value itself; any other argument is refused.
 */
public class ParseArgs
{
  private static final List<String> s_flags = Arrays.asList("-silent", "-giclean", "-checkonly", "-deconfig",
      "-cleanupobase", "-cleanuporaclebase", "-local", "-ignoreversioncheck", "-skiplocalhomedeletion",
      "-skipremotehomedeletion");
  private static final List<String> s_valueOptions = Arrays.asList("-home", "-logdir", "-paramfile", "-tmpdir", "-o");

  public ParseArgs(String className)
  {
  }

  public Hashtable<String, String> processArgs(String[] args) throws FatalException
  {
    Hashtable<String, String> values = new Hashtable<>();
    Properties fileValues = new Properties();
    for (int i = 0; i < args.length; i++) {
      // Options match in any case; the value keeps its own.
      String option = args[i].toLowerCase();
      if (s_flags.contains(option)) {
        continue;
      }
      if (!s_valueOptions.contains(option)) {
        System.out.println(DeinstallResourceBundle.getString("S_UNSUPPORTED_ARG", new String[] { args[i] }));
        // Exits the JVM at the first unknown argument.
        System.exit(InstallConstants.S_EXIT_UNSUPPORTED_ARG);
      }
      // A value option given last, with no value after it, is ignored.
      if (i + 1 == args.length) {
        break;
      }
      // The next argument is taken as the value even when it starts with "-".
      String value = args[++i];
      if (option.equals("-home")) {
        values.put("ORACLE_HOME", value);
      }
      else if (option.equals("-logdir")) {
        values.put("LOGDIR", value);
      }
      else if (option.equals("-tmpdir")) {
        // -tmpdir and -o become system properties at once and are not in the returned table.
        System.setProperty("java.io.tmpdir", value);
      }
      else if (option.equals("-o")) {
        System.setProperty("USER_PROP_FILE_LOC", value);
      }
      else {
        // With several -paramfile options, all files load into one set, and a key in a later file
        // replaces the earlier file's value.
        try (InputStream in = new FileInputStream(value)) {
          fileValues.load(in);
        }
        catch (IOException e) {
          throw new FatalException(DeinstallResourceBundle.getString("S_PROP_FIND_ERR", new String[] { value }));
        }
      }
    }
    for (String key : fileValues.stringPropertyNames()) {
      // putIfAbsent lets -home and -logdir win over the same keys in the files.
      values.putIfAbsent(key, fileValues.getProperty(key));
    }
    return values;
  }
}
