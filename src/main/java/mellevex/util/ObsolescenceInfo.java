package mellevex.util;

import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomParser;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Obsolescence information for a study, read from the study's nuke file in TMP
 * and from the record file .info/obsinfo.rec in the study's data location.
 * Either the whole study is obsolete, or a set of DICOM objects is listed as obsolete,
 * and/or objects acquired up to an invalidation date/time are invalidated.
 */
public class ObsolescenceInfo {

    /**
     * Iterates in insertion order, so eviction below drops the earliest-inserted study first.
     * Lookups do not move an entry to the back.
     */
    private static Map<String, ObsolescenceInfo> CACHE = new LinkedHashMap<String, ObsolescenceInfo>();
    private static final int CACHE_SIZE = 150;

    String m_study;

    boolean m_hasObsInfo;
    boolean m_isWhole;
    HashSet<String> m_obsoleteObjects;
    String m_invalidationDate;
    String m_invalidationTime;

    long m_nukeFileDT;
    long m_obsInfoDT;

    /**
     * Get the ObsolescenceInfo object for a study.  The object will be cached in a queue and
     * reloaded when the underlying files change.
     *
     * Note: This will cause the study ID to be resolved using RepositoryHandler.
     */
    public static ObsolescenceInfo getObsInfoForStudy(String study)
    {
        // The map is guarded by its own lock. The reload check runs after the lock is released, so
        // slow file access for one study does not block lookups for others.
        ObsolescenceInfo rv = null;
        synchronized (CACHE) {
            rv = CACHE.get(study);
            if (rv == null) {
                rv = new ObsolescenceInfo(study);
                CACHE.put(study, rv);
                // chop the oldest object from the cache
                Iterator i = CACHE.keySet().iterator();
                while (CACHE.size() > CACHE_SIZE && i.hasNext()) {
                    i.next();
                    i.remove();
                }
            }
        }
        rv.checkAndLoad();
        return rv;
    }

    public static boolean isStudyObsolete(String study)
    {
        return getObsInfoForStudy(study).isWholeStudyObsolete();
    }

    public static boolean isDicomFileObsolete(String study, DicomFile object)
    {
        // 1] file has been nuked
        // 2] the acquisition date/time is earlier than the date/time of invalidation

        // check to see if the file has been nuked
        ObsolescenceInfo obsInfo = getObsInfoForStudy(study);
        // Checks run from cheapest to dearest: no info, whole study, listed names, then
        // acquisition date/time.
        if (!obsInfo.hasObsoleteInfo()) {
            return false;
        }

        if (obsInfo.isWholeStudyObsolete()) {
            return true;
        }

        // check the file name basename
        if (obsInfo.isObjectObsolete(object)) {
            return true;
        }

        // check to see if the acquisition date/time is earlier than the invalidation date/time
        return obsInfo.getInvalidateInfo(object).isInvalidated();
    }

    public static boolean isDicomFileObsolete(String study, String objectBaseName, String acquisitionDate, String acquisitionTime)
    {
        // 1] file has been nuked
        // 2] the acquisition date/time is earlier than the date/time of invalidation

        // check to see if the file has been nuked
        ObsolescenceInfo obsInfo = getObsInfoForStudy(study);
        if (!obsInfo.hasObsoleteInfo()) {
            return false;
        }

        if (obsInfo.isWholeStudyObsolete()) {
            return true;
        }

        // check the file name basename
        if (obsInfo.isObjectObsolete(objectBaseName)) {
            return true;
        }

        // check to see if the acquisition date/time is earlier than the invalidation date/time
        return obsInfo.getInvalidateInfo(acquisitionDate, acquisitionTime).isInvalidated();
    }

    public static boolean isDicomFileObsolete(String study, String filePath) throws IOException, InterruptedException
    {
        // 1] file has been nuked
        // 2] the acquisition date/time is earlier than the date/time of invalidation

        // check to see if the file has been nuked
        ObsolescenceInfo obsInfo = getObsInfoForStudy(study);
        if (!obsInfo.hasObsoleteInfo()) {
            return false;
        }

        if (obsInfo.isWholeStudyObsolete()) {
            return true;
        }

        // check the file name basename
        if (obsInfo.isObjectObsolete(new File(filePath).getName())) {
            return true;
        }

        DicomParser dp = new DicomParser(filePath);
        if (!dp.parse()) {
            throw new IOException("The DICOM file " + filePath + " could not be parsed");
        }

        return obsInfo.getInvalidateInfo(DicomFile.createDicomFile(dp)).isInvalidated();
    }

    public static boolean isObjectAquiredBefore(DicomFile dicomFile, String invalidateDate, String invalidateTime)
    {
        return isAcquiredBefore(dicomFile.getValueForDbName("PBACQDATE"), 
                                dicomFile.getValueForDbName("PBACQTIME"), invalidateDate, invalidateTime);
    }
    
    /**
     * Dates and times are compared as strings, so the order holds only for equal-width,
     * zero-padded values. For example, "093000" < "100000" holds, but "93000" vs "100000" orders
     * '9' after '1'. A null acquisition date or time counts as not acquired before. The
     * invalidation date and time must be non-null.
     */
    public static boolean isAcquiredBefore(String acqDate, String acqTime, String obsoleteDate, String obsoleteTime)
    {
        Helper.DEBUG("isInvalidated", "Invalidate Date/Time: " + obsoleteDate + " " + obsoleteTime + "; PB Acq Date/Time: " + acqDate + " " + acqTime);

        // if either is null, return false...
        if (acqDate == null || acqTime == null) {
            Helper.DEBUG("isInvalidated", "PB Acq Date/Time is NULL");
            return false;
        }

        int dcmp = acqDate.compareTo(obsoleteDate);
        Helper.DEBUG("isInvalidated", "DATE: " + acqDate + " < " + obsoleteDate + "  := " + (dcmp<0) + "   [" + dcmp + "]");            
        Helper.DEBUG("isInvalidated", "TIME: " + acqTime + " < " + obsoleteTime + "  := " + (acqTime.compareTo(obsoleteTime)<0) + "   [" + acqTime.compareTo(obsoleteTime) + "]");            
        // An acquisition at exactly the invalidation date and time counts as before it, because of
        // the <= on time.
        return dcmp < 0 || ((dcmp == 0) && (acqTime.compareTo(obsoleteTime) <= 0));
    }

    ObsolescenceInfo(String study)
    {
        m_study = study;
        m_hasObsInfo = false;
        m_isWhole = false;
        m_obsoleteObjects = null;
        m_invalidationDate = null;
        m_invalidationTime = null;
        m_nukeFileDT = 0;
        m_obsInfoDT = 0;
    }

    /**
     * Checks to see if the information needs to be reloaded and does so if necessary.
     */
    synchronized void checkAndLoad()
    {
        File nukeFile = new File(IMEnvBase.getEnv("TMP")+"/nuked."+m_study);
        long nukeFileDT = 0;
        if (nukeFile.exists()) {
            nukeFileDT = nukeFile.lastModified();
        } else {
            nukeFile = null;
        }

        String df = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
        File obsInfoFile = null;
        long obsInfoDT = 0;
        // Without a data location only the nuke file is consulted.
        if (df != null) {
            obsInfoFile = new File(df+"/.info/obsinfo.rec");
            if (obsInfoFile.exists()) {
                obsInfoDT = obsInfoFile.lastModified();
            } else {
                obsInfoFile = null;
            }
        }

        if (nukeFileDT != m_nukeFileDT || obsInfoDT != m_obsInfoDT) {
            load(nukeFile, obsInfoFile);
            m_nukeFileDT = nukeFileDT;
            m_obsInfoDT = obsInfoDT;
        }
    }

    void load(File nukeFile, File obsInfoFile)
    {
        // Every reload starts from the empty state, so values from an earlier load never leak into
        // this one.
        m_hasObsInfo = false;
        m_isWhole = false;
        m_obsoleteObjects = null;
        m_invalidationDate = null;
        m_invalidationTime = null;

        if (nukeFile != null) {
            // A zero-length nuke file means the whole study is obsolete, and the record file is
            // then not read at all.
            if (nukeFile.length() == 0) {
                // this is whole obsolete
                m_hasObsInfo = true;
                m_isWhole = true;
                return;
            }

            IMProperties recProps = new IMProperties();
            recProps.recRead(nukeFile.getAbsolutePath());
            m_invalidationDate = recProps.getProperty("INVALIDATE_DATE", "");
            m_invalidationTime = recProps.getProperty("INVALIDATE_TIME", "");
            // Date and time are kept only as a pair. If either is blank, both are dropped.
            if ("".equals(m_invalidationDate) || "".equals(m_invalidationTime)) {
                m_invalidationDate = null;
                m_invalidationTime = null;
            }

            String delFiles = recProps.getProperty("FILES");
            if (delFiles != null) {
                m_obsoleteObjects = new HashSet<String>();
                StringTokenizer st = new StringTokenizer(delFiles);
                while (st.hasMoreTokens()) {
                    m_obsoleteObjects.add(st.nextToken());
                }
                // An empty name list is stored as null, so the null check in isObjectObsolete
                // covers "nothing listed".
                if (m_obsoleteObjects.isEmpty()) {
                    m_obsoleteObjects = null;
                }
            }
        }

        if (obsInfoFile != null) {
            IMProperties recProps = new IMProperties();
            recProps.recRead(obsInfoFile.getAbsolutePath());

            if ("true".equals(recProps.getProperty("WHOLE"))) {
                m_hasObsInfo = true;
                m_isWhole = true;
                // set the file flag since it makes isDicomFileObsolete() faster..
                try {
                    // Creates an empty nuke file if none exists, so later loads stop at the
                    // zero-length check above.
                    new File(IMEnvBase.getEnv("TMP")+"/nuked."+m_study).createNewFile();
                } catch (IOException e) {
                    // non-fatal
                }
                return;
            }

            String date = recProps.getProperty("INVALIDATE_DATE", "");
            String time = recProps.getProperty("INVALIDATE_TIME", "");
            if ("".equals(date) || "".equals(time)) {
                // nothing to do here
                
            } else if (m_invalidationDate == null) {
                m_invalidationDate = date;
                m_invalidationTime = time;
            } else {
                // Of the two invalidation points, the later one wins.
                int dateCmp = m_invalidationDate.compareTo(date);
                if (dateCmp < 0 || (dateCmp == 0 && m_invalidationTime.compareTo(time) < 0)) {
                    m_invalidationDate = date;
                    m_invalidationTime = time;
                }
            }

            String objects = recProps.getProperty("FILES");
            if (objects != null) {
                // Names from both files are merged as a union. Tokens are whitespace-separated, so
                // a name cannot contain a space.
                if (m_obsoleteObjects == null) {
                    m_obsoleteObjects = new HashSet<String>();
                }
                StringTokenizer st = new StringTokenizer(objects);
                while (st.hasMoreTokens()) {
                    m_obsoleteObjects.add(st.nextToken());
                }
                if (m_obsoleteObjects.isEmpty()) {
                    m_obsoleteObjects = null;
                }
            }
        }

        // The merged result is written back as the nuke file. It goes to a uniquely named
        // temporary file first and is then renamed onto the target, so the target never holds a
        // half-written record.
        if (m_invalidationDate != null || m_obsoleteObjects != null) {
            m_hasObsInfo = true;

            // set the file and properties
            IMProperties recProps = new IMProperties();
            if (m_invalidationDate != null) {
                recProps.setProperty("INVALIDATE_DATE", m_invalidationDate);
                recProps.setProperty("INVALIDATE_TIME", m_invalidationTime);
            }
            if (m_obsoleteObjects != null) {
                StringBuilder sb = new StringBuilder(1024);
                for (String object : m_obsoleteObjects) {
                    // The trailing space is harmless, because the tokenizer skips it when the file
                    // is read back.
                    sb.append(object).append(" ");
                }
                recProps.setProperty("FILES", sb.toString());
            }
            String fileName = IMEnvBase.getEnv("TMP")+"/nuked."+m_study;
            File target = new File(fileName);
            File tmp = new File(fileName + "_tmp." + System.currentTimeMillis() + "." + Helper.getCounter());
            recProps.recWrite(tmp.getAbsolutePath());
            tmp.renameTo(target);
        }
    }

    public synchronized boolean isWholeStudyObsolete()
    {
        return m_isWhole;
    }
    
    public synchronized boolean hasObsoleteInfo()
    {
        return m_hasObsInfo;
    }
    
    /**
     * Returns null when nothing is listed. The set returned is the one held here, so changes to it
     * affect isObjectObsolete until the next reload.
     */
    public synchronized Collection<String> getObsoleteObjects()
    {
        return m_obsoleteObjects;
    }
    
    public synchronized String getInvalidationDate()
    {
        return m_invalidationDate;
    }
    
    public synchronized String getInvalidationTime()
    {
        return m_invalidationTime;
    }
    
    synchronized boolean isObjectObsolete(String objectNameBasename)
    {
        return m_obsoleteObjects != null && m_obsoleteObjects.contains(objectNameBasename);
    }

    synchronized boolean isObjectObsolete(DicomFile dicomFile)
    {
        if (m_obsoleteObjects == null) {
            return false;
        }
        File dicomObject = new File(dicomFile.getDicomParser().getFileName());
        return m_obsoleteObjects.contains(dicomObject.getName());
    }

    public synchronized InvalidateInfo getInvalidateInfo(DicomFile dicomFile)
    {
        // Without both invalidation fields, no acquisition comparison is made.
        if (m_invalidationDate == null || m_invalidationTime == null) {
            return new InvalidateInfo(false, false);
        }

        InvalidateInfo invInfo = new InvalidateInfo(true, false);
        invInfo.setInvalidated(isObjectAquiredBefore(dicomFile, m_invalidationDate, m_invalidationTime));
        return invInfo;
    }

    public synchronized InvalidateInfo getInvalidateInfo(String acquisitionDate, String acquisitionTime)
    {
        if (m_invalidationDate == null || m_invalidationTime == null) {
            return new InvalidateInfo(false, false);
        }

        InvalidateInfo invInfo = new InvalidateInfo(true, false);
        invInfo.setInvalidated(isAcquiredBefore(acquisitionDate, acquisitionTime, m_invalidationDate, m_invalidationTime));
        return invInfo;
    }
}
