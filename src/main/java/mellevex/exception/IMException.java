package mellevex.exception;

/**
 * A failure of the library that its callers are meant to handle.
 */
public class IMException extends Exception
{
    public IMException(String msg)
    {
        super(msg);
    }
}
