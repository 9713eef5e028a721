package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * Locates the folders of studies and orders in the data repository.
 */
public class RepositoryHandler {

    public static final String DATA = "DATA";

    /**
     * The folder of id in the area whose root the setting of that name gives, or null when there is none.
     */
    public static String getLocation(String area, String id)
    {
        String location = IMEnvBase.getEnv(area) + "/" + id;
        return new File(location).isDirectory() ? location : null;
    }
}
