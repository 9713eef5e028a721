package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

/**
 * The network of devices, read from the record file CONF/dotcom.rec on every call:
 * SELF=id of this device, and for each device id.ADDRESS, id.PARENT and id.DBONLY=yes.
 */
public class DotcomConfig
{
    IMProperties m_props=new IMProperties();
    
    public static DotcomConfig getConfig()
    {
        DotcomConfig config=new DotcomConfig();
        config.m_props.recRead(IMEnvBase.getEnv("CONF")+"/dotcom.rec");
        return config;
    }
    
    /**
     * @return the device, or null when it has no address configured
     */
    public DotcomDevice getDevice(String id)
    {
        if (id==null || m_props.getProperty(id+".ADDRESS")==null)
            return null;
        
        return new DotcomDevice(this,id);
    }
    
    public static DotcomDevice selfDevice()
    {
        DotcomConfig config=getConfig();
        return config.getDevice(config.m_props.getProperty("SELF"));
    }
    
    static DotcomDevice parentDevice()
    {
        DotcomDevice self=selfDevice();
        return (self==null)?null:self.m_config.getDevice(self.getParent());
    }
    
    /**
     * @return the address of this device's parent, or null when it has none
     */
    public static String selfParent()
    {
        DotcomDevice parent=parentDevice();
        return (parent==null)?null:parent.getAddress();
    }
    
    public static boolean isParentDbOnly()
    {
        return parentDevice().isDbOnly();
    }
}
