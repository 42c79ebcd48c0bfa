package oracle.install.db.deinstall.api;

import java.util.List;
import java.util.Properties;

/**
 * The removal of a home, in the order CleanupWrapper runs it: initialize, validateInputs, then
 * prepare, cleanRemote and cleanLocal, then dispose; getCleanSummary tells what was done.
 */
public interface Cleanup
{
  /**
   * Called first; the later steps read their settings from these properties.
   */
  public void initialize(Properties props);

  public boolean validateInputs();

  public void prepare() throws Exception;

  public void cleanRemote() throws Exception;

  public void cleanLocal() throws Exception;

  public void dispose();

  /**
   * The lines the steps reported, in the order they ran.
   */
  public List<String> getCleanSummary();
}
