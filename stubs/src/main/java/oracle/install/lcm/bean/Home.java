// Stand-in for the installer's home bean: one home of the central inventory (see Inventory).
package oracle.install.lcm.bean;

import java.util.List;

public class Home
{
  final String m_name;
  final String m_location;
  final String m_product;
  final String m_version;
  final List<String> m_nodes;

  Home(String name, String location, String product, String version, List<String> nodes)
  {
    m_name = name;
    m_location = location;
    m_product = product;
    m_version = version;
    m_nodes = nodes;
  }

  public String getName()
  {
    return m_name;
  }

  public String getLocation()
  {
    return m_location;
  }
}
