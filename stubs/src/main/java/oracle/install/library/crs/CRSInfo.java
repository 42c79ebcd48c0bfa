// Stand-in for the installer's clusterware queries; clusterware is not on this machine. Answers
// come from the homes' files: a home holds a cluster configuration when it has
// crs/install/crsconfig.properties. With CLUSTER_NODES (comma-separated) in that file the home is
// configured as a cluster, without it as a single-server restart stack; FLEX_CLUSTER=true and
// RIM_NODES describe a flex cluster. The clusterware home is the inventory's oracle.crs home.
package oracle.install.library.crs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.install.lcm.bean.Home;
import oracle.install.lcm.managers.InstallManager;

public class CRSInfo
{
  public static CRSInfo getInstance()
  {
    return new CRSInfo();
  }

  public boolean isCRSConfigured()
  {
    String crsHome = getCRSHome();
    return crsHome != null && isCRSConfiguredInHome(crsHome);
  }

  public String getCRSHome()
  {
    for (Home home : InstallManager.getInventory().getHomes()) {
      if ("oracle.crs".equals(InstallManager.getInventory().getProductName(home.getLocation()))) {
        return home.getLocation();
      }
    }
    return null;
  }

  public boolean isCRSConfiguredInHome(String home)
  {
    Properties config = readConfig(home);
    return config != null && config.getProperty("CLUSTER_NODES", "").trim().length() > 0;
  }

  public boolean isHAConfiguredInHome(String home)
  {
    Properties config = readConfig(home);
    return config != null && config.getProperty("CLUSTER_NODES", "").trim().length() == 0;
  }

  public boolean isFlexCluster()
  {
    Properties config = readConfig(getCRSHome());
    return config != null && Boolean.parseBoolean(config.getProperty("FLEX_CLUSTER"));
  }

  public List<String> getConfiguredRimNodes()
  {
    Properties config = readConfig(getCRSHome());
    List<String> nodes = new ArrayList<>();
    for (String node : (config == null ? "" : config.getProperty("RIM_NODES", "")).split(",")) {
      if (node.trim().length() > 0) {
        nodes.add(node.trim());
      }
    }
    return nodes;
  }

  public String getLocalNodeName()
  {
    try {
      return InetAddress.getLocalHost().getHostName().split("\\.")[0];
    }
    catch (IOException e) {
      return "localhost";
    }
  }

  private static Properties readConfig(String home)
  {
    File file = new File(home + File.separator + "crs" + File.separator + "install", "crsconfig.properties");
    Properties config = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      config.load(in);
      return config;
    }
    catch (IOException e) {
      return null;
    }
  }
}
