package mellevex.util;

/**
 * Whether an object is invalidated by an invalidation date/time, and whether there is one.
 */
public class InvalidateInfo {

    boolean m_hasInvalidation;
    boolean m_invalidated;

    public InvalidateInfo(boolean hasInvalidation, boolean invalidated)
    {
        m_hasInvalidation = hasInvalidation;
        m_invalidated = invalidated;
    }

    public void setInvalidated(boolean invalidated)
    {
        m_invalidated = invalidated;
    }

    public boolean isInvalidated()
    {
        return m_invalidated;
    }
}
