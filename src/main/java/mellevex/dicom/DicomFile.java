package mellevex.dicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.TagFromName;

/**
 * A parsed DICOM object, its values named as the database columns that store them.
 */
public class DicomFile {

    DicomParser m_parser;

    DicomFile(DicomParser parser)
    {
        m_parser = parser;
    }

    public static DicomFile createDicomFile(DicomParser parser)
    {
        return new DicomFile(parser);
    }

    public DicomParser getDicomParser()
    {
        return m_parser;
    }

    /**
     * The value stored under the database column name, or null.
     */
    public String getValueForDbName(String name)
    {
        AttributeTag tag = "PBACQDATE".equals(name) ? TagFromName.AcquisitionDate
                         : "PBACQTIME".equals(name) ? TagFromName.AcquisitionTime : null;
        if (tag == null || m_parser.m_attributes == null) {
            return null;
        }
        return Attribute.getSingleStringValueOrNull(m_parser.m_attributes, tag);
    }
}
