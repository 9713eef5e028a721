/*
 * Calls a page on another device and hands back its reply. The two call methods collect the reply
 * as text, and getToStream copies it to the caller's stream. All three go through send, which
 * posts a body when there is one, copies the reply headers into the caller's Properties and treats
 * any status outside 2xx as failure.
 */
package mellevex.http;

import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Properties;

/**
 * A call of a page on another device: a POST of a body, or a GET without one.
 */
public class IMRemoteHttpCommand
{
    String m_scheme;
    String m_host;
    int m_port;
    String m_page;
    
    public IMRemoteHttpCommand(String scheme, String host, int port, String page)
    {
        m_scheme=scheme;
        m_host=host;
        m_port=port;
        m_page=page;
    }
    
    /**
     * @return the reply as text, or null when the call fails or its status is not 2xx
     */
    public String call(byte[] body, Properties header, Properties response)
    {
        ByteArrayOutputStream reply=new ByteArrayOutputStream();
        // The no-argument toString of ByteArrayOutputStream decodes the reply with the platform's
        // default charset.
        return send(reply,body,null,header,response)?reply.toString():null;
    }
    
    public String call(MultipartRequest mreq, Properties header, Properties response)
    {
        ByteArrayOutputStream reply=new ByteArrayOutputStream();
        // The boundary inside the body must match the one in the Content-Type, so both are taken
        // from the same request object.
        return send(reply,mreq.getBytes(),mreq.getContentType(),header,response)?reply.toString():null;
    }
    
    /**
     * Copies the reply into os and closes it.
     */
    public boolean getToStream(OutputStream os, byte[] body, Properties header, Properties response)
    {
        return send(os,body,null,header,response);
    }
    
    boolean send(OutputStream os, byte[] body, String contentType, Properties header, Properties response)
    {
        // Try-with-resources closes the caller's stream on every path, whether the call succeeds,
        // gets a non-2xx status or throws.
        try (OutputStream out=os)
        {
            HttpURLConnection conn=(HttpURLConnection)IMProxy.openConnection(IMProxy.createURL(m_scheme,m_host,m_port,m_page),null,header);
            
            // Without a body no output is opened and the connection makes a GET. When doOutput is
            // set and a body is written, HttpURLConnection sends a POST.
            if (body!=null)
            {
                conn.setDoOutput(true);
                if (contentType!=null)
                    conn.setRequestProperty("Content-Type",contentType);
                
                try (OutputStream req=conn.getOutputStream())
                {
                    req.write(body);
                }
            }
            
            int status=conn.getResponseCode();
            
            // Header fields are copied before the status check, so the caller sees them even for
            // an error reply. The null key, which holds the status line, is skipped.
            if (response!=null)
            {
                for (String fld : conn.getHeaderFields().keySet())
                {
                    if (fld!=null)
                        response.setProperty(fld,conn.getHeaderField(fld));
                }
            }
            
            if (status/100!=2)
            {
                Helper.ERRORLOG("IMRemoteHttpCommand",m_page+" on "+m_host+":"+m_port+" answered "+status);
                return false;
            }
            
            try (InputStream in=conn.getInputStream())
            {
                in.transferTo(out);
            }
            
            return true;
        }
        catch (IOException e)
        {
            Helper.ERRORLOG("IMRemoteHttpCommand",m_page+" on "+m_host+":"+m_port+" failed: "+e);
            return false;
        }
    }
}
