package mellevex.dicom;

import com.pixelmed.dicom.AttributeList;

/**
 * Reads a DICOM file with the PixelMed toolkit.
 */
public class DicomParser {

    String m_fileName;
    AttributeList m_attributes;

    public DicomParser(String fileName)
    {
        m_fileName = fileName;
    }

    /**
     * False when the file can't be read as DICOM.
     */
    public boolean parse()
    {
        try {
            AttributeList attributes = new AttributeList();
            attributes.read(m_fileName);
            m_attributes = attributes;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getFileName()
    {
        return m_fileName;
    }
}
