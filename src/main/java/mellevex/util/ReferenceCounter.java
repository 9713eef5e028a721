package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This is the Java interface to the native libRefCount.so library.
 */

public class ReferenceCounter {
    
    static {
        // Runs once, on class initialization. If the library cannot be loaded, an error is thrown
        // and the class is unusable.
        System.load(IMEnvBase.getEnv("UTILS_HOME") + "/lib/libRefCount.so");
    }

    /**
     * Add, create and remove referrers in a single call.  The referrer arrays may be null.
     *
     * Comment can be null.
     */
    public native static boolean batch(String objectType, String objectId, String addReferrers[], String createReferrers[],
        String removeReferrers[], String comment, int referenceMode);

    /**
     * Load the reference counts and comments.  forUpdate should be set
     * if you plan to change any part of the counts, comment, etc.
     */
    public native boolean load(boolean forUpdate);

    public native boolean checkAndRelease();

    String m_type;
    String m_id;
    Hashtable<String,Integer> m_referrers;
    String m_comment;

    public final static int REFERENCE_MODE_DEFAULT   = 0;
    public final static int REFERENCE_MODE_CREATE_ONLY   = 1;
    public final static int REFERENCE_MODE_EXISTING_ONLY = 2;
    public final static int REFERENCE_MODE_DONT_CHECK    = 3;

    public ReferenceCounter(String objectType, String objectId)
    {
        m_type = objectType;
        // Only the id is checked here, and a null id fails immediately. The type may be null.
        if (objectId == null) {
            throw new RuntimeException("ReferenceCounter called with null id.");
        }
        m_id = objectId;
        m_comment = null;
        // Starts empty, so the query methods below report no referrers and multiplicity 0 until
        // the table is filled.
        m_referrers = new Hashtable<String,Integer>();
    }

    /**
     * A convenience wrapper for load(false).
     */
    public boolean load()
    {
        return load(false);
    }

    /**
     * Return a copy of the database referrers.
     */
    public Hashtable<String, Integer> copyReferrers()
    {
        // This is a new table, so changes to it do not touch this object's referrers.
        return new Hashtable<String,Integer>(m_referrers);
    }
    
    /**
     * Return all referrers.
     */
    public Enumeration<String> referrers()
    {
        return m_referrers.keys();
    }

    /**
     * Return the multiplicity of the specified referrer.
     */
    public int getMultiplicity(String referrer)
    {
        Integer n = m_referrers.get(referrer);
        // An absent referrer has multiplicity 0.
        return n == null ? 0 : n.intValue();
    }

    /**
     * Return true if the database contains the specified referrer.
     */
    public boolean containsReferrer(String referrer)
    {
        return m_referrers.containsKey(referrer);
    }

    /**
     * Add referrer to the object.
     */
    public boolean addReferrer(String referrer)
    {
        return addReference(m_type, m_id, referrer, REFERENCE_MODE_DEFAULT);
    }
    
    /**
     * Create a reference from referrer to the object.
     */
    public boolean createReferrer(String referrer)
    {
        return createReference(m_type, m_id, referrer, REFERENCE_MODE_DEFAULT);
    }
    
    /**
     * Remove one instance of referrer to the object.
     */
    public boolean removeReferrer(String referrer)
    {
        return removeReference(m_type, m_id, referrer);
    }

    public boolean removeAllReferrers()
    {
        // Each referrer is listed once per unit of multiplicity. For example, {a=2, b=1} gives [a,
        // a, b], so every instance is removed. The list comes from the local table, which this
        // call does not update afterwards.
        ArrayList<String> l = new ArrayList<String>();
        for (String r : m_referrers.keySet()) {
            int im = m_referrers.get(r).intValue();
            for (int i = 0; i < im; i++) {
                l.add(r);
            }
        }
        // With nothing to remove, the native call is skipped and the result is true.
        if (l.isEmpty()) {
            return true;
        }
        return batch(null, null, l, null);
    }

    /**
     * Add, create and remove referrers of this object in a single call.
     */
    public boolean batch(Collection<String> addRefColl, Collection<String> createRefColl, Collection<String> removeRefColl, String comment)
    {
        return batch(m_type, m_id, addRefColl, createRefColl, removeRefColl, comment, REFERENCE_MODE_DEFAULT);
    }

    /**
     * Return the comment.
     */
    public String getComment()
    {
        // Callers never receive null from this method.
        if (m_comment == null) {
            return "";
        }
        return m_comment;
    }

    public static boolean addReference(String objectType, String objectId, String addReferrer, int referenceMode)
    {
        return batch(objectType, objectId, new String[] { addReferrer }, null, null, null, referenceMode);
    }

    public static boolean addReference(String objectType, String objectId, String addReferrer)
    {
        return addReference(objectType, objectId, addReferrer, REFERENCE_MODE_DEFAULT);
    }

    public static boolean createReference(String objectType, String objectId, String createReferrer, int referenceMode)
    {
        return batch(objectType, objectId, null, new String[] { createReferrer }, null, null, referenceMode);
    }

    public static boolean createReference(String objectType, String objectId, String createReferrer)
    {
        return createReference(objectType, objectId, createReferrer, REFERENCE_MODE_DEFAULT);
    }

    public static boolean removeReference(String objectType, String objectId, String removeReferrer)
    {
        return batch(objectType, objectId, null, null, new String[] { removeReferrer }, null, REFERENCE_MODE_DEFAULT);
    }

    public static boolean batch(String objectType, String objectId, Collection<String> addRefColl, Collection<String> createRefColl, Collection<String> removeRefColl,
        String comment, int mode)
    {
        // A null collection becomes a null array, which the native batch accepts.
        String addRef[] = addRefColl == null ? null : addRefColl.toArray(new String[0]);
        String createRef[] = createRefColl == null ? null : createRefColl.toArray(new String[0]);
        String removeRef[] = removeRefColl == null ? null : removeRefColl.toArray(new String[0]);
        return batch(objectType, objectId, addRef, createRef, removeRef, comment, mode);
    }
}
