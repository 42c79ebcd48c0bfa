// Stand-in for the installer's collection helpers.
package oracle.install.commons.util;

import java.util.Collection;

public class CollectionUtil
{
  public static boolean isEmpty(Collection<?> items)
  {
    return items == null || items.isEmpty();
  }
}
