/*
 * Serves data requests either locally from the database or by relaying them over HTTP to another
 * device, and wraps HTTP fetches for other code. executeSelect and the routing executeUpdate read
 * self.rec, or ask DotcomConfig.selfParent(), to decide whether to run SQL here through
 * executeQuery/executeUpdate or to send strQueryAnswer to the parent through proxyQueryURL. Both
 * paths use one shape: rows as Properties, or in text mode one line per row of
 * "&NAME=encodedvalue" on session.out, which is exactly the format proxyQueryURL parses back into
 * Properties. Other methods look up hosts in the table named by the TARGETTBL setting, choose the
 * owner or save device of a study or order from StoreState attributes and DotcomConfig, and fetch
 * pages through IMRemoteHttpCommand into strings, files or servlet responses.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.IMProxy;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.MultipartRequest;
import mellevex.util.StoreState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.net.HttpURLConnection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

/**
 * gets various HTTP-replies
 *
 */

public class Dotcom
{
    /**
     * forwards a request to a parameterized URL and either passes result to response
     * (if <code>passThrough==true</code>) or guarantees the result is within the
     * returned String
     * @param session Session object for request
     * @param settingsUrl URL to get settings from
     * @param addr appendix to address
     * @param passThrough if the http result should be sent via session to client
     * @param copyRequestParameters if the parameter list of the source request should be appended to the new request
     * @return result as a String (is null if HTTP response code indicates an error)
     */
    public static String proxyURL(IMSession session, String settingsUrl, String addr, boolean passThrough, boolean copyRequestParameters)
    {
        // Stays null in pass-through mode and when the body is empty; if an exception occurs
        // partway through reading, the text gathered so far is still returned.
        String result=null;
        
        if (copyRequestParameters)
        {
            // Collects "&name=value" for every non-null value of every request parameter; only
            // values are URL-encoded, so a parameter a with values 1 and 2 adds "&a=1&a=2".
            String parmString="";
            
            for (Enumeration<String> parms=session.request.getParameterNames(); parms.hasMoreElements(); )
            {            
                String pName=parms.nextElement();
                String[] values=session.request.getParameterValues(pName);
                
                for (int vn=0; vn<values.length; vn++)
                {
                    if (values[vn]!=null)
                        parmString+="&"+pName+"="+Helper.URLEncode(values[vn]);
                }
            }
            
            if (!parmString.equals(""))
            {
                // The leading '&' is kept when addr already has a query string and swapped for '?'
                // otherwise: "/q" becomes "/q?a=1", while "/q?x=0" becomes "/q?x=0&a=1".
                if (addr.indexOf("?")!=-1)
                    addr=addr+parmString;
                else
                    addr=addr+"?"+parmString.substring(1);
            }
        }
                
        try
        {
            // settingsUrl only supplies scheme, host and port; addr becomes the path and query of
            // the new URL.
            HttpSettings settings=new HttpSettings(settingsUrl);
        
            HttpURLConnection conn=(HttpURLConnection)IMProxy.openConnection(IMProxy.createURL(settings.getScheme(),settings.getHost(),settings.getPort(),addr),null,null);

            
            // The status is copied before headers and body, since a servlet response cannot change
            // its status once the body is committed.
            if (passThrough)
                session.response.setStatus(conn.getResponseCode());
        
            String fld=null;
        
            // Header field 0 is the status line, which has no key.
            for (int fldNum=1; (null!=(fld=conn.getHeaderFieldKey(fldNum))); fldNum++)
            {
                if (passThrough)
                    session.response.setHeader(fld,conn.getHeaderField(fldNum));
            }
        
            // HttpURLConnection throws here for error status codes, which lands in the catch and
            // leaves result null, as the javadoc's null-on-error promise needs.
            InputStream istream=conn.getInputStream();
            // No charset is given, so the platform default decodes the body.
            InputStreamReader reader=new InputStreamReader(istream);
        
            char[] buffer=new char[1024];
            int read=0;  
        
            // The text is read in chunks of up to 1024 characters, so no character is split
            // between two chunks. In pass-through mode the text goes only to the client and result
            // stays null.
            while (((read=reader.read(buffer))>0))
            {
                String str=new String(buffer,0,read);
                                
                if (passThrough)
                {
                    session.out.print(str);
                }
                else
                {
                    if (null==result)
                        result=str;
                    else
                        result+=str;
                }
            }
                    
            // Closing and disconnecting happen only when the whole body was read without an
            // exception.
            istream.close();
            conn.disconnect();
        }
        catch (Throwable e)
        {
        }
        
        return result;
    }
    
    /**
     * Fetches addr from the host named by strSettingsUrl and always copies its status and headers
     * to the client; with passThrough the body is streamed to session.out and null is returned,
     * otherwise each body line of "&NAME=VALUE" pairs becomes one Properties. Any exception
     * returns res as it stands: null before parsing began, or the rows completed so far.
     */
    public static Vector<Properties> proxyQueryURL(IMSession session, String strSettingsUrl, String addr, boolean passThrough)
    {
        Vector<Properties> res=null;

        try
        {
            String pName=null;
            String pValue=null;
            Properties row=null;
            
            HttpSettings settings=new HttpSettings(strSettingsUrl);
            HttpURLConnection conn=(HttpURLConnection)IMProxy.openConnection(IMProxy.createURL(settings.getScheme(),settings.getHost(),settings.getPort(),addr),null,null);

            // Unlike proxyURL, status and headers are copied even when the result is kept rather
            // than passed through.
            session.response.setStatus(conn.getResponseCode());
        
            String fld=null;
        
            for (int fldNum=1; (null!=(fld=conn.getHeaderFieldKey(fldNum))); fldNum++)
            {
                session.response.setHeader(fld,conn.getHeaderField(fldNum));
            }
        
            InputStream istream=conn.getInputStream();
            
            if (passThrough)
            {
                // just pass results via session
                InputStreamReader reader=new InputStreamReader(istream);
                char[] buffer=new char[1024];
                int read=0;  
        
                while (((read=reader.read(buffer))>0))
                {
                    session.out.print(new String(buffer,0,read));
                }
            }
            else
            {
                // keep results for return
                res=new Vector<Properties>();
            
                // parse answer
                
                BufferedReader br=new BufferedReader(new InputStreamReader(istream));
                
                // After resetSyntax every character is a word character except the three
                // delimiters made ordinary below, so each run between '=', '&' and newline arrives
                // as one word token in st.sval.
                StreamTokenizer st=new StreamTokenizer(br);
                st.resetSyntax();
                st.wordChars(0,255);
                st.ordinaryChar('=');
                st.ordinaryChar('&');
                // A '\r' before the newline is still a word character and therefore ends up in the
                // last value of the line.
                st.ordinaryChar('\n');
                        
                // collected param-name
                pName="";
                
                // collected param-value
                pValue="";
                
                // 0: start new line
                // 1: start new property
                // 2: assign property value
                int pars=0;
                
                // new Properties object (stored to Vector after line was parsed)
                row=new Properties();
                
                // Tracing "&A=1&B=x\n": '&' sets pars 1, "A" becomes pName, '=' sets pars 2, "1"
                // becomes pValue, the next '&' stores A=1, and the newline stores B=x and adds the
                // row. A word seen while pars is 0 is dropped, a name without '=' is stored with
                // an empty value, and a repeated name keeps its last value.
                while (st.nextToken()!=StreamTokenizer.TT_EOF)
                {
                    if (st.ttype=='\n')
                    {
                        // pars>0 means a pair was started on this line; an empty line still adds
                        // an empty Properties.
                        if (pars>0)
                        {
                            row.setProperty(pName,pValue);
                            pName="";
                            pValue="";
                        }
                        // Rows are added only on a newline, so text after the final '\n' never
                        // reaches res.
                        res.addElement(row);
                        row=new Properties();
                        pars=0;
                    }
                    else if (st.ttype=='&')
                    {
                        if (pars>0)
                        {
                            row.setProperty(pName,pValue);
                            pName="";
                            pValue="";
                        }
                        pars=1;
                    }
                    else if (st.ttype=='=')
                    {
                        pars=2;
                    }
                    else
                    {
                        if (pars==1)
                        {
                            pName=st.sval;
                        }
                        else if (pars==2)
                        {
                            // decode parameter from http request
                            pValue=Helper.URLDecode(st.sval);
                        }
                    }
                }
            }
                                        
            istream.close();
            conn.disconnect();
        }
        catch (Throwable e)
        {
        }
        
        return res;
    }

    /**
     * queries to the local database system
     * queries can be asked in two forms: 
     *  plain text, line per db-record, params starting
     *  with '&' and new line by '\n', e.g.:
     *  &PARNAME=parvalue&P2=pv2
     *  &PAR1=val1
     *  &PAR2=val2
     *  &PAR9=val9
     *  
     *  or in form of a property list
     *
     * @param session Session object for request
     * @param strSqlQuery SQL-string
     * @param strSqlCount SQL-string for overall-query(number of results?)
     * @param txtResponse true -> draw answer out (plain text), otherwise as property
     * @return Vector of Properties
     */
    public static Vector<Properties> executeQuery(IMSession session, String strSqlQuery, String strSqlCount, boolean txtResponse)
    {
        // A statement that fails to prepare is logged and left null; the overload below then fails
        // on the null ps, prints that exception to session.out and returns null, while a null
        // psCount just means no count is reported.
        PreparedStatement stmt=null,psCount=null;
        if (strSqlQuery!=null)
        {
            try
            {
                stmt=IMEnv.getDB().prepareStatement(strSqlQuery);
            }
            catch (Throwable e2)
            {
                Helper.ERRORLOG("The query \""+strSqlQuery+"\" caused:");
                Helper.defaultCatch(e2);
            }
        }
        
        if (strSqlCount!=null)
        {
            try
            {
                psCount=IMEnv.getDB().prepareStatement(strSqlCount);
            }
            catch (Throwable e2)
            {
                Helper.ERRORLOG("The query \""+strSqlCount+"\" caused:");
                Helper.defaultCatch(e2);
            }
        }
                    
        Vector<Properties> res=executeQuery(session,stmt,psCount,txtResponse);
        
        // The statements made here are closed here, and their results with them.
        try
        {
            // Closing a statement also closes any ResultSet it produced, so the overload's results
            // are released here.
            if (stmt!=null)
                stmt.close();
            if (psCount!=null)
                psCount.close();
        }
        catch (SQLException e) {}
        
        return res;
    }
    
    /**
     * queries to the local database system
     * queries can be asked in two forms: 
     *  plain text, line per db-record, params starting
     *  with '&' and new line by '\n', e.g.:
     *  &PARNAME=parvalue&P2=pv2
     *  &PAR1=val1
     *  &PAR2=val2
     *  &PAR9=val9
     *  
     *  or in form of a property list
     *
     * @param session Session object for request
     * @param ps Statement for query
     * @param psCount Statement for overall-query (number of results?)
     * @param txtResponse true -> draw answer out (plain text), otherwise as property
     * @return Vector of Properties
     */
    public static Vector<Properties> executeQuery(IMSession session, PreparedStatement ps, PreparedStatement psCount, boolean txtResponse)
    {
        Vector<Properties> res=null;
    
        // Stays "0" when the count query fails or returns no row; the count query must name its
        // result column NUMOFREC for the value to be read.
        String count="0";
        
        if (psCount!=null)
        {                  
            try
            {
                ResultSet r=psCount.executeQuery();
                
                if (r.next())
                    count=r.getString("NUMOFREC");
                
                r.close();
            }
            catch (Throwable e) {}
        }
        
        try
        {
            ResultSet r=ps.executeQuery();
            ResultSetMetaData rmd=r.getMetaData();
            int rmdCnt=rmd.getColumnCount();
            
            // When a count statement is given, the count comes first: as a Properties holding only
            // NUMOFREC at index 0 of the vector, or as the line "&NUMOFREC=n" in text mode, which
            // proxyQueryURL turns back into the same first row.
            if (!txtResponse)
            {
                res=new Vector<Properties>();    
                if (null!=psCount)
                {
                    Properties prop=new Properties();
                    prop.setProperty("NUMOFREC",count);
                    res.addElement(prop);
                }
            }
            else if (null!=psCount)
                session.out.println("&NUMOFREC="+count);
            
            while (r.next())
            {
                if (txtResponse)
                {
                    // JDBC columns are numbered from 1; null columns are left out, so a row ID=7,
                    // NAME=null prints "&ID=7", and an all-null row gives an empty line or an
                    // empty Properties.
                    for (int i=1; i<=rmdCnt; i++)
                    {
                        String str=r.getString(i);
                        if (str!=null)
                        {
                            session.out.print("&");
                            session.out.print(rmd.getColumnName(i));
                            session.out.print("=");
                            session.out.print(Helper.URLEncode(str));
                        }
                    }
                    session.out.println();
                }
                else
                {
                    Properties prop=new Properties();
                    for (int i=1; i<=rmdCnt; i++)
                    {
                        String str=r.getString(i);
                        if (str!=null)
                            prop.setProperty(rmd.getColumnName(i),str);
                    }
                    
                    res.addElement(prop);
                }
            }
            
            r.close();
        }
        catch (Throwable e)
        {
            // The exception text is written into the client output; the returned vector is null if
            // the query itself failed, or holds the rows built before the failure.
            try
            {
                session.out.println(e.toString());
            }
            catch (Throwable e2) {}
        }
        
        return res;
    }
    
    /**
     * Runs one update and reports the affected row count as RESULT. In text mode a successful call
     * returns null after printing "&RESULT=n"; any failure returns a Properties holding ERROR (the
     * message, or "exception" when there is none) in both modes.
     */
    public static Properties executeUpdate(IMSession session, String strSqlQuery, boolean txtResponse)
    {
        Properties prop=null;
        
        // try-with-resources closes the statement on both success and failure.
        try (PreparedStatement ps=IMEnv.getDB().prepareStatement(strSqlQuery))
        {
            int i = ps.executeUpdate();
            
            if (!txtResponse)
            {
                prop=new Properties();
                prop.setProperty("RESULT", String.valueOf(i));
            }
            else
                session.out.println("&RESULT=" + i);
        }
        catch (Throwable e)
        {
            try
            {
                if (prop==null)
                    prop=new Properties();
                    
                prop.setProperty("ERROR", e.getMessage()==null ? "exception" : e.getMessage());
                
                if (txtResponse)
                    session.out.println("&ERROR=" + Helper.URLEncode(e.getMessage()));
            }
            catch (Throwable e2) {}
        }
        
        return prop;
    }
    
    /**
     * Routes a query: with strSettingsKey, self.rec decides whether it runs locally; without one,
     * a null parent address from DotcomConfig.selfParent() means it runs locally. Otherwise
     * strQueryAnswer is sent to the parent, and with no parent address the result is null.
     */
    public static Properties[] executeSelect(IMSession session, String strSqlQuery, String strSqlCount, String strQueryAnswer, String strSettingsKey, boolean txtResponse)
    {
        Vector<Properties> res=null;
        
        IMProperties env=null;
        boolean self=false;
        String addr=null;
        
        if (null!=strSettingsKey)
        {
            env=new IMProperties();
            // The default "no" is set before reading, so a key missing from self.rec counts as not
            // local; only the exact value "yes" selects local execution.
            env.setProperty(strSettingsKey,"no");
            env.recRead(IMEnvBase.getEnv("CONF")+"/self.rec");
            self="yes".equals(env.getProperty(strSettingsKey));
        }
        else
        {
            try
            {
                // An exception here leaves self false and addr null, so the lookup is tried once
                // more below.
                addr=DotcomConfig.selfParent();
                self=(null==addr);
            }
            catch (Throwable e)
            {
            }
        }
        
        if (self)
        {
            res=executeQuery(session, strSqlQuery, strSqlCount, txtResponse);
        }
        else
        {
            // Reached when self.rec said not local, or when the first lookup failed; the parent
            // address is looked up again.
            if (null==addr)
            {
                try
                {
                    addr=DotcomConfig.selfParent();
                    self=(null==addr);
                }
                catch (Throwable e)
                {
                }
            }
            
            // forward the query to the parent device
            if (null!=addr)
            {
                // addr is handed over as the settings URL for HttpSettings; since passThrough
                // equals txtResponse, in text mode the parent's answer streams straight to the
                // client and res stays null.
                res=proxyQueryURL(session,addr,strQueryAnswer,txtResponse);
            }
            else
            {
                if (txtResponse)
                    session.response.setStatus(601);
                    
                return null;
            }
        }
        
        Properties[] pArray=null;
        
        try
        {
            if (res==null)
                return pArray;
            
            // The vector is copied into an array; a null vector gives a null array.
            pArray=res.toArray(new Properties[0]);
        }
        catch (Throwable e) {}
        
        return pArray;
    
    }
    
    public static Properties[] executeSelect(IMSession session, String strSqlQuery, String strQueryAnswer, String strSettingsKey, boolean txtResponse)
    {
        return executeSelect(session, strSqlQuery, null, strQueryAnswer, strSettingsKey, txtResponse);
    }

    /**
     * Applies the same local-or-parent routing as executeSelect to an update, returning the local
     * RESULT/ERROR Properties or the first row of the parent's parsed answer. In text mode the
     * parent's reply streams to the client and null is returned.
     */
    public static Properties executeUpdate(IMSession session, String strSqlQuery, String strQueryAnswer, String strSettingsKey, boolean txtResponse)
    {
        Properties prop=null;
        
        IMProperties env=null;
        boolean self=false;
        String addr=null;
        
        if (null!=strSettingsKey)
        {
            env=new IMProperties();
            env.setProperty(strSettingsKey,"no");
            env.recRead(IMEnvBase.getEnv("CONF")+"/self.rec");
            self="yes".equals(env.getProperty(strSettingsKey));
        }
        else
        {
            try
            {
                addr=DotcomConfig.selfParent();
                self=(null==addr);
            }
            catch (Throwable e)
            {
            }
        }
        
        if (self)
        {
            prop = executeUpdate(session, strSqlQuery, txtResponse);
        }
        else
        {
            if (null==addr)
            {
                try
                {
                    addr=DotcomConfig.selfParent();
                    self=(null==addr);
                }
                catch (Throwable e)
                {
                }
            }
            
            // forward the update to the parent device
            if (null!=addr)
            {
                try
                {
                    Vector<Properties> vect =proxyQueryURL(session,addr,strQueryAnswer,txtResponse);
                    // Only the first parsed row is kept, matching the single RESULT or ERROR line
                    // a local executeUpdate writes.
                    if (vect!=null && !vect.isEmpty())
                        prop = vect.firstElement();                    
                }
                catch (Throwable e2) {}
            }
            else
            {
                if (txtResponse)
                    session.response.setStatus(601);
                    
                return null;
            }
        }
        
        return prop;
    }

    public static String getIPForDevice(String strDeviceID, String type) throws SQLException
    {
        // The table name comes from the TARGETTBL setting and is joined into the SQL; the device
        // ID and type are bound as parameters.
        PreparedStatement stmt=IMEnv.getDB().prepareStatement("select HOST from "+IMEnvBase.getEnv("TARGETTBL")+" where ID=? and TYPE=?");
        stmt.setString(1,strDeviceID);
        stmt.setString(2,type);
        
        ResultSet result=stmt.executeQuery();
        String host=null;
        
        // Only the first matching row counts; no match returns null.
        if (result.next())
            host=result.getString("HOST");
            
        stmt.close();
    
        return host;
    }
    
    /**
     * True when any row has this host and type; false when none matches or when any error occurs.
     */
    public static boolean checkAddr(String strAddr, String type)
    {
        try (PreparedStatement stmt=IMEnv.getDB().prepareStatement("select HOST from "+IMEnvBase.getEnv("TARGETTBL")+" where HOST=? and TYPE=?"))
        {
            stmt.setString(1,strAddr);
            stmt.setString(2,type);
            
            ResultSet result=stmt.executeQuery();
            
            if (result.next())
                return true;
        }
        catch (Throwable e) {}
    
        return false;
    }
    
    public static String getSaveDeviceForOrder(String strOrderID) throws IMException
    {
        // The result of load() is not checked, so the lookups below run on whatever attributes the
        // state holds.
        StoreState stst=new StoreState(strOrderID);
        stst.load();
        
        // A device that is not database-only returns null before any other check.
        if (!DotcomConfig.selfDevice().isDbOnly())
            return null;
        
        String ownerDevice=stst.getAttribute("OwnerDevice",null);
        
        // The recorded owner wins only when the configuration knows it and it is a child of this
        // device.
        if (ownerDevice!=null && DotcomConfig.getConfig().getDevice(ownerDevice)!=null && DotcomConfig.selfDevice().isChild(ownerDevice))
            return ownerDevice;
        
        Set<String> staged=stst.getStagedDevices();
        
        // Next comes the SaveOn entry of reportsaving.cfg, again only if it names a child; after
        // that, the first staged device in the set's iteration order.
        String defaultSaveTo=IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF")+"/"+"reportsaving.cfg","SaveOn",null);
        
        if (defaultSaveTo!=null && DotcomConfig.selfDevice().isChild(defaultSaveTo))
            return defaultSaveTo;
        
        if (staged.isEmpty())
        {
            Helper.ERRORLOG("Dotcom.getSaveDeviceForOrder","There is no report saving device for the order \""+strOrderID+"\".");
            throw new IMException("There is no report saving device for the order \""+strOrderID+"\"");
        }
        
        return staged.iterator().next();
    }
    
    /**
     * A study whose StoreState loads uses the study's owner device; otherwise the order's save
     * device is used.
     */
    public static String getOrderReportProxyID(IMSession s, String strOrderID, String strStudyID) throws IMException, SQLException
    {
		// if a report exists for the requested study, return the proxy ID of the report file
		if (new StoreState(strStudyID).load())
			return getProxyID(s,strStudyID,false);
			
		// if an order (without a representing study) was referenced, give the save-target of the order
		return getSaveDeviceForOrder(strOrderID);
	}
	
	public static String getProxyID(IMSession s, String strStudyID, boolean dbOnly) throws IMException, SQLException
	{
		// Delegates with error logging switched on.
		return getProxyID(strStudyID,dbOnly,true);
	}
    
    /**
     * Null is returned when dbOnly is set and the process mode is not "Database", when this device
     * owns the study, or when this device is a final store place; a set OwnerDevice other than
     * "NULL" is returned only if it is a child or parent of this device. The errors for an
     * unrecognised owner and for missing data are logged whatever logErrors says; logErrors
     * affects only the error for a study that does not exist.
     */
    public static String getProxyID(String strStudyID, boolean dbOnly, boolean logErrors) throws IMException, SQLException
    {
        StoreState ss=new StoreState(strStudyID);
        ss.load();
        
        String proxy=ss.getAttribute("OwnerDevice");
        String pmode=ss.getAttribute("ProcessMode");
        
        if (dbOnly && !"Database".equals(pmode))
            return null;
        
        if ("yes".equals(ss.getAttribute("StudyOwner")))
            return null;
        
        String msg="Study owner device could not be detected";
        
        DotcomDevice self=DotcomConfig.selfDevice();
        
        if (proxy!=null && !"NULL".equals(proxy))
        {
            if (!self.isChild(proxy) && !(self.isParent(proxy)))
            {
                msg+=" (unrecognised value: "+proxy+")";
                msg+=" for "+strStudyID;
                Helper.ERRORLOG("Dotcom.getProxyID",msg);
                throw new IMException(msg);
            }
            
            return proxy;
        }
        
        boolean studyExists=StudyToolbox.studyExists(strStudyID);
        
        if (!studyExists)
        {
            msg="called for non-existing study \""+strStudyID+"\"";
            if (logErrors) Helper.ERRORLOG("Dotcom.getProxyID",msg);
            throw new IMException(msg);
        }
        
        boolean storeplaceTerminal=false;
        
        try
        {
            // A final store place has no children and either no parent or a database-only parent.
            storeplaceTerminal=((self.getParent()==null || DotcomConfig.isParentDbOnly())
                                    && self.getChildren().length==0);
        }
        catch (NullPointerException e2)
        {
            // A NullPointerException from this configuration check returns null instead of raising
            // an error.
            return null;
        }
        
        if (storeplaceTerminal)
            return null;
            
        msg+=" (missing data) for "+strStudyID;
        Helper.ERRORLOG("Dotcom.getProxyID",msg);
        throw new IMException(msg);
    }
    
    public static boolean useSecureProtocolDepr(IMSession session, String addr)
    {
        // session.bSecure survives only when the query fails; any successful query replaces it
        // with whether a row exists for this host with PROTOCOL 'S'.
        boolean result=session.bSecure;
        
        try (PreparedStatement ps=IMEnv.getDB().prepareStatement("select ID from "+IMEnvBase.getEnv("TARGETTBL")+" where HOST=? AND PROTOCOL='S'"))
        {
            ps.setString(1,addr);
            ResultSet r=ps.executeQuery();
            result=r.next();
        }
        catch(Throwable e) {}
        
        return result;
    }

    public static String getHttpPage(String destDesc, String page, String addRec, Properties header, Properties response) throws IOException, SQLException, IMException
    {
        HttpSettings settings=new HttpSettings(destDesc);
        String res=getURL(settings,page,addRec,header,response);
        
        // getURL's null result is turned into an IMException.
        if (res==null)
            throw new IMException("HTTP page "+page+" could not be get from "+destDesc);
            
        return res;
    }
    
    public static void getHttpPage(File dest, String destDesc, String page, String addRec, Properties header, Properties response) throws IOException, SQLException, IMException
    {
        HttpSettings settings=new HttpSettings(destDesc);
        if (!getURLToStream(new FileOutputStream(dest),settings,page,addRec,header,response))
        {
            // On failure a partly written destination file is deleted before the exception is
            // thrown.
            if (dest.exists())
                dest.delete();
            throw new IMException("HTTP page "+page+" could not be get from "+destDesc);
        }
    }

    public static String getMultipartHttpPage(String destDesc, String page, MultipartRequest mreq, Properties header, Properties response) throws IOException, SQLException, IMException
    {
        HttpSettings settings=new HttpSettings(destDesc);
        String res=getMultipartURL(settings,page,mreq,header,response);
        
        if (res==null)
            throw new IMException("HTTP page "+page+" could not be get from "+destDesc);
            
        return res;
    }

    
    public static String getURL(HttpSettings settings, String page, String addRec, Properties header, Properties response)
    {
        // A null addRec passes a null body; otherwise it is converted to bytes with the platform
        // default charset.
        return (new IMRemoteHttpCommand(settings.getScheme(),settings.getHost(),settings.getPort(),page)).call((null==addRec)?null:addRec.getBytes(),header,response);
    }
    
    public static String getURL(String scheme, String host, int port, String page, String addRec, Properties header, Properties response)
    {
        return (new IMRemoteHttpCommand(scheme,host,port,page)).call((null==addRec)?null:addRec.getBytes(),header,response);
    }
    
    public static boolean getURLToStream(OutputStream os, HttpSettings settings, String page, String addRec, Properties header, Properties response)
    {
        return (new IMRemoteHttpCommand(settings.getScheme(),settings.getHost(),settings.getPort(),page)).getToStream(os,(null==addRec)?null:addRec.getBytes(),header,response);
    }
    
    
    public static String getMultipartURL(String scheme, String host, int port, String page, byte[] addRec, Properties header, Properties response)
    {
        return (new IMRemoteHttpCommand(scheme,host,port,page)).call(addRec,header,response);
    }
    
    public static String getMultipartURL(HttpSettings settings, String page, MultipartRequest addRec, Properties header, Properties response)
    {
        // The MultipartRequest goes straight to IMRemoteHttpCommand's overload for it, without any
        // byte conversion here.
        return (new IMRemoteHttpCommand(settings.getScheme(),settings.getHost(),settings.getPort(),page)).call(addRec,header,response);
    }
    
    public static boolean getURLToStream(OutputStream os, String scheme, String host, int port, String page, byte[] addRec, Properties header, Properties response)
    {
        return (new IMRemoteHttpCommand(scheme,host,port,page)).getToStream(os,addRec,header,response);
    }
    
    public static void proxyResponseStream(String destDesc, String page, String idcode, HttpServletResponse hsresp, String[] importantHeaders) throws SQLException, IMException, IOException 
    {
        HttpSettings settings=new HttpSettings(destDesc);
        // idcode and an empty Properties are handed to IMProxy.openConnection along with the URL
        // that HttpSettings builds from page.
        HttpURLConnection conn=(HttpURLConnection)IMProxy.openConnection(settings.createURL(page),idcode,new Properties());
                    
        hsresp.setStatus(conn.getResponseCode());

        // Only the named headers are copied, and only those the upstream reply contains; every
        // other header is dropped.
        for (String headField : importantHeaders)
        {
            if (null != conn.getHeaderField(headField))
                hsresp.setHeader(headField, conn.getHeaderField(headField));
        }
                    
        InputStream istream=conn.getInputStream(); 
        OutputStream ostream=hsresp.getOutputStream();
            
        // The body is copied as raw bytes in chunks of up to 1 MiB, so no character decoding takes
        // place.
        byte[] buffer=new byte[1024*1024];
        int read=0;
            
        while ((read=istream.read(buffer))>0)
            ostream.write(buffer,0,read);
                    
        istream.close();
        conn.disconnect();
    }
    
}
