/*
 * Builds a multipart/form-data body. Each add appends one part to a buffer, and getBytes returns
 * those parts followed by the closing boundary line.
 */
package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A multipart/form-data body to post: fields and files.
 */
public class MultipartRequest {

    /**
     * The time alone could repeat within one millisecond; the process counter keeps boundaries
     * made in that millisecond distinct.
     */
    String m_boundary = "mellevex-" + System.currentTimeMillis() + "-" + Helper.getCounter();
    ByteArrayOutputStream m_parts = new ByteArrayOutputStream();

    public void addField(String name, String value)
    {
        addPart("form-data; name=\"" + name + "\"", value.getBytes(StandardCharsets.UTF_8));
    }

    public void addFile(String name, File file) throws IOException
    {
        addPart("form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream",
                Files.readAllBytes(file.toPath()));
    }

    void addPart(String disposition, byte[] content)
    {
        // Each part opens with "--", the boundary, its header lines and a blank line; the CRLF
        // written after the content ends it.
        m_parts.writeBytes(("--" + m_boundary + "\r\nContent-Disposition: " + disposition + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        m_parts.writeBytes(content);
        m_parts.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    public String getContentType()
    {
        return "multipart/form-data; boundary=" + m_boundary;
    }

    public byte[] getBytes()
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Copying leaves m_parts unchanged, so more parts can be added and getBytes called again
        // afterwards.
        body.writeBytes(m_parts.toByteArray());
        body.writeBytes(("--" + m_boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }
}
