package oracle.jms;

/**
 * Constants of the provider.
 */
class AQjmsConstants
{
    /** The largest size of a connection pool when none is set: the pool's own limit stays. */
    static final String DEFAULT_UCPMAXSIZE = String.valueOf(Integer.MAX_VALUE);
}
