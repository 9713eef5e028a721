package mellevex.imsession;

/**
 * The settings of this device, given as environment variables.
 */
public class IMEnvBase
{
    public static String getEnv(String name)
    {
        return System.getenv(name);
    }
}
