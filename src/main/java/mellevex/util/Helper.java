package mellevex.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Helper {

    private static final Logger LOG = Logger.getLogger("mellevex");
    private static final AtomicLong COUNTER = new AtomicLong();

    public static String URLEncode(String s)
    {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public static String URLDecode(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    public static void ERRORLOG(String msg)
    {
        LOG.severe(msg);
    }

    public static void ERRORLOG(String where, String msg)
    {
        LOG.severe(where + ": " + msg);
    }

    public static void defaultCatch(Throwable e)
    {
        LOG.log(Level.SEVERE, e.toString(), e);
    }

    /**
     * Debug output, shown only when the "mellevex" logger is set to FINE.
     */
    public static void DEBUG(String where, String msg)
    {
        LOG.fine(where + ": " + msg);
    }

    /**
     * A number, unique in this process, that grows by one per call.
     */
    public static long getCounter()
    {
        return COUNTER.incrementAndGet();
    }
}
