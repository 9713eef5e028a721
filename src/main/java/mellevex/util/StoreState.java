package mellevex.util;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The store state of a study or order: its record file .info/storestate.rec in its data location.
 */
public class StoreState {

    String m_id;
    IMProperties m_attributes = new IMProperties();

    public StoreState(String id)
    {
        m_id = id;
    }

    /**
     * Reads the record. False when the study or order has none.
     */
    public boolean load()
    {
        String location = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_id);
        if (location == null) {
            return false;
        }
        File rec = new File(location + "/.info/storestate.rec");
        if (!rec.isFile()) {
            return false;
        }
        m_attributes.recRead(rec.getPath());
        return true;
    }

    public String getAttribute(String name)
    {
        return m_attributes.getProperty(name);
    }

    public String getAttribute(String name, String def)
    {
        return m_attributes.getProperty(name, def);
    }

    /**
     * The devices of the StagedDevices attribute, in their order there.
     */
    public Set<String> getStagedDevices()
    {
        Set<String> devices = new LinkedHashSet<String>();
        StringTokenizer st = new StringTokenizer(getAttribute("StagedDevices", ""));
        while (st.hasMoreTokens()) {
            devices.add(st.nextToken());
        }
        return devices;
    }
}
