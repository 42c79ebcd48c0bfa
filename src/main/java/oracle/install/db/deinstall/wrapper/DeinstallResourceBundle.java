package oracle.install.db.deinstall.wrapper;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The tool's messages, from DeinstallMessages.properties beside this class.
 */
public class DeinstallResourceBundle
{
  /**
   * Loaded once, for the default locale; a missing bundle fails the class's initialization.
   */
  private static final ResourceBundle s_bundle = ResourceBundle.getBundle("oracle.install.db.deinstall.wrapper.DeinstallMessages");

  public static String getString(String key)
  {
    // A missing key throws MissingResourceException.
    return s_bundle.getString(key);
  }

  /**
   * Fills the message's {0}, {1}, ... with args.
   */
  public static String getString(String key, Object[] args)
  {
    // In the message text, a single quote must be doubled to show.
    return MessageFormat.format(s_bundle.getString(key), args);
  }
}
