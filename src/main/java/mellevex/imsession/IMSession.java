package mellevex.imsession;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request being answered by a server page, with its response and the response's writer.
 */
public class IMSession
{
    public HttpServletRequest request;
    public HttpServletResponse response;
    public PrintWriter out;
    public boolean bSecure;
    
    public IMSession(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        this.request=request;
        this.response=response;
        out=response.getWriter();
        bSecure=request.isSecure();
    }
}
