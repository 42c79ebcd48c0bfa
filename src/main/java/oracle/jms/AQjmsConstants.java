package oracle.jms;

/**
 * Constants of the provider.
 */
class AQjmsConstants
{
    /** The largest size of a connection pool when none is set: the pool's own limit stays. */
    static final String DEFAULT_UCPMAXSIZE = String.valueOf(Integer.MAX_VALUE);

    /**
     * The dispatch scheduler that message listeners use when none is given: 1, the default, for
     * AQjmsSimpleScheduler, 2 for AQjmsStatScheduler; set by the system property
     * oracle.jms.scheduler.
     */
    static int getDefaultScheduler()
    {
        try
        {
            return Integer.parseInt(AQjmsUtil.getSystemProperty("oracle.jms.scheduler"));
        }
        catch (NumberFormatException e)
        {
            return 1;
        }
    }
}
