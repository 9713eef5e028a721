/*
 * Splits a device address into scheme, host and port, then builds URLs of pages on that host
 * through IMProxy.
 */
package mellevex.dotcom;

import mellevex.http.IMProxy;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Scheme, host and port of a device's address, such as "http://host:port".
 */
public class HttpSettings
{
    String m_scheme;
    String m_host;
    int m_port;
    
    public HttpSettings(String address) throws MalformedURLException
    {
        URL url=new URL(address);
        m_scheme=url.getProtocol();
        m_host=url.getHost();
        m_port=(url.getPort()==-1)?url.getDefaultPort():url.getPort();
    }
    
    public String getScheme()
    {
        return m_scheme;
    }
    
    public String getHost()
    {
        return m_host;
    }
    
    public int getPort()
    {
        return m_port;
    }
    
    public URL createURL(String page) throws MalformedURLException
    {
        return IMProxy.createURL(m_scheme,m_host,m_port,page);
    }
}
