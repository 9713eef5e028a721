package mellevex.example;

import mellevex.dotcom.Dotcom;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example: a device page on embedded Jetty that answers the device's targets list, from its own
 * database when the device has no parent, else from its parent's same page.
 * Usage: TargetsPage port (settings: CONF, DBURL, TARGETTBL)
 */
public class TargetsPage extends HttpServlet
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        response.setContentType("text/plain");
        IMSession session=new IMSession(request,response);
        String table=IMEnvBase.getEnv("TARGETTBL");
        
        Dotcom.executeSelect(session,"select ID, TYPE, HOST, PROTOCOL from "+table+" order by ID",
                "select count(*) as NUMOFREC from "+table,"targets",null,true);
        session.out.flush();
    }
    
    public static void main(String[] args) throws Exception
    {
        Server server=new Server(Integer.parseInt(args[0]));
        ServletContextHandler context=new ServletContextHandler();
        context.addServlet(TargetsPage.class,"/targets");
        server.setHandler(context);
        server.start();
        server.join();
    }
}
