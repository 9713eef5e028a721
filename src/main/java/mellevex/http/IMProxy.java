package mellevex.http;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * Connections to pages of other devices.
 */
public class IMProxy
{
    /**
     * @param addr page on that host, relative, e.g. "page?a=1"
     */
    public static URL createURL(String scheme, String host, int port, String addr) throws MalformedURLException
    {
        return new URL(scheme,host,port,addr.startsWith("/")?addr:"/"+addr);
    }
    
    /**
     * Opens a connection with the header's entries as request properties, and idcode, when not
     * null, as the request header IDCODE.
     */
    public static URLConnection openConnection(URL url, String idcode, Properties header) throws IOException
    {
        URLConnection conn=url.openConnection();
        
        if (header!=null)
        {
            for (String name : header.stringPropertyNames())
                conn.setRequestProperty(name,header.getProperty(name));
        }
        
        if (idcode!=null)
            conn.setRequestProperty("IDCODE",idcode);
        
        return conn;
    }
}
