/* Stand-in for the single-patch engine's registry of supported features. The two-phase apply is
 * supported unless the system property engine.cas is set to false. */
package oracle.opatch.ops;

public enum OPS {
    INSTANCE;

    public OPS getSupportServices() {
        return this;
    }

    public boolean isSupport(Feature feature) {
        return feature == Feature.CAS && !"false".equalsIgnoreCase(System.getProperty("engine.cas"));
    }
}
