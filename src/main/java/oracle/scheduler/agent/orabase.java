package oracle.scheduler.agent;

/**
 * The native orabase library, which tells the base home and base config
 * folders of a home. Where the library is not installed, each call throws
 * UnsatisfiedLinkError.
 */
final class orabase {

  static {
    try {
      // loadLibrary maps the name for the platform, to liborabase.so or orabase.dll, and searches
      // java.library.path.
      System.loadLibrary("orabase");
    } catch (UnsatisfiedLinkError e) {
      // reported by each call
    }
  }

  static native String getOraBaseHome(String oracleHome);

  static native String getOraBaseConfig(String oracleHome);
}
