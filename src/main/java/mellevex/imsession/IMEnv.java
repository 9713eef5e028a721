package mellevex.imsession;

import mellevex.util.IMProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The settings of this device, its database and its config files.
 */
public class IMEnv extends IMEnvBase
{
    private static Connection m_db=null;

    /**
     * The one connection to the database that DBURL names, opened on first use and kept.
     */
    public static synchronized Connection getDB() throws SQLException
    {
        if (m_db==null || m_db.isClosed())
            m_db=DriverManager.getConnection(getEnv("DBURL"));
        
        return m_db;
    }
    
    public static String getConfigProperty(String file, String key, String def)
    {
        IMProperties props=new IMProperties();
        props.recRead(file);
        return props.getProperty(key,def);
    }
}
