package mellevex.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties read from and written to record files: NAME=value lines.
 */
public class IMProperties extends Properties {

    /**
     * Adds the record file's entries to those already set. A missing file adds nothing.
     */
    public void recRead(String file)
    {
        try (InputStream in = new FileInputStream(file)) {
            load(in);
        } catch (IOException e) {
            // no record: the entries stay as they are
        }
    }

    public void recWrite(String file)
    {
        try (OutputStream out = new FileOutputStream(file)) {
            store(out, null);
        } catch (IOException e) {
            Helper.ERRORLOG("IMProperties.recWrite", "cannot write " + file + ": " + e);
        }
    }
}
