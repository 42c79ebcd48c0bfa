// Stand-in for the installer's version number: dot-separated numeric components.
package oracle.install.commons.util;

public class Version
{
  private final int[] m_parts;

  private Version(int[] parts)
  {
    m_parts = parts;
  }

  /**
   * Throws IllegalArgumentException (a NumberFormatException) when a component is not a number.
   */
  public static Version parseVersion(String text)
  {
    String[] items = text.trim().split("\\.");
    int[] parts = new int[items.length];
    for (int i = 0; i < items.length; i++) {
      parts[i] = Integer.parseInt(items[i]);
    }
    return new Version(parts);
  }

  /**
   * Compares the first count components; a missing component counts as 0.
   */
  public int compareTo(Version other, int count)
  {
    for (int i = 0; i < count; i++) {
      int diff = Integer.compare(part(i), other.part(i));
      if (diff != 0) {
        return diff;
      }
    }
    return 0;
  }

  private int part(int i)
  {
    return i < m_parts.length ? m_parts[i] : 0;
  }

  public String toString()
  {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < m_parts.length; i++) {
      text.append(i == 0 ? "" : ".").append(m_parts[i]);
    }
    return text.toString();
  }
}
