/*
 * Answers questions about one device of the network from the properties its DotcomConfig read,
 * each setting keyed as id.ATTRIBUTE. A device keeps its config, so every lookup sees the same
 * reading of the record file.
 */
package mellevex.dotcom;

import java.util.Vector;

/**
 * A device of the network as DotcomConfig has it.
 */
public class DotcomDevice
{
    DotcomConfig m_config;
    String m_id;
    
    DotcomDevice(DotcomConfig config, String id)
    {
        m_config=config;
        m_id=id;
    }
    
    /**
     * Reads any device's setting, not only this one's: get("leaf","PARENT") returns the value of
     * leaf.PARENT.
     */
    String get(String id, String attribute)
    {
        return m_config.m_props.getProperty(id+"."+attribute);
    }
    
    public String getAddress()
    {
        return get(m_id,"ADDRESS");
    }
    
    public String getParent()
    {
        return get(m_id,"PARENT");
    }
    
    /**
     * @return the ids of the devices whose parent this device is
     */
    public String[] getChildren()
    {
        Vector<String> children=new Vector<String>();
        
        for (String key : m_config.m_props.stringPropertyNames())
        {
            // A key such as "leaf.PARENT" whose value is this id yields "leaf" once the suffix is
            // cut off.
            if (key.endsWith(".PARENT") && m_id.equals(m_config.m_props.getProperty(key)))
                children.addElement(key.substring(0,key.length()-".PARENT".length()));
        }
        
        return children.toArray(new String[0]);
    }
    
    public boolean isChild(String id)
    {
        return m_id.equals(get(id,"PARENT"));
    }
    
    public boolean isParent(String id)
    {
        return id.equals(getParent());
    }
    
    public boolean isDbOnly()
    {
        return "yes".equals(get(m_id,"DBONLY"));
    }
}
