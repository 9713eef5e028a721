/*
 * Tests ObsolescenceInfo against two kinds of record: a "nuked.<study>" file under the TMP folder
 * and ".info/obsinfo.rec" under the study's folder in DATA, both named by environment settings.
 * emptyFolders runs once before the tests, so every study starts with neither record. The write
 * helper lays down record text, and dicomFile builds a small DICOM object with a chosen
 * acquisition date and time. The tests cover whole-study obsolescence, how the two records are
 * merged and written back, and per-object checks by listed file name or by acquisition time
 * against the invalidation date and time.
 */
package mellevex.util;

import static org.junit.jupiter.api.Assertions.*;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DateAttribute;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TimeAttribute;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomParser;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ObsolescenceInfoTest {

    static final String TMP = IMEnvBase.getEnv("TMP");
    static final String DATA = IMEnvBase.getEnv("DATA");

    @BeforeAll
    static void emptyFolders() throws Exception
    {
        for (String dir : new String[] { TMP, DATA }) {
            if (new File(dir).exists()) {
                try (Stream<Path> files = Files.walk(Path.of(dir))) {
                    // Files.walk lists a folder before its contents, so reverse order deletes
                    // files and subfolders before their parents; File.delete fails on a non-empty
                    // folder, and its result is ignored here.
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            // The walk includes the root itself, so the root is deleted too and must be recreated.
            Files.createDirectories(Path.of(dir));
        }
    }

    static void write(String file, String text) throws Exception
    {
        // Needed for paths such as DATA/st2/.info, whose folders do not exist after emptyFolders.
        Files.createDirectories(Path.of(file).getParent());
        Files.writeString(Path.of(file), text);
    }

    static String dicomFile(String date, String time) throws Exception
    {
        AttributeList list = new AttributeList();
        put(list, new UniqueIdentifierAttribute(TagFromName.SOPClassUID), "1.2.840.10008.5.1.4.1.1.7");
        put(list, new UniqueIdentifierAttribute(TagFromName.SOPInstanceUID), "1.2.3.4");
        put(list, new DateAttribute(TagFromName.AcquisitionDate), date);
        put(list, new TimeAttribute(TagFromName.AcquisitionTime), time);
        // Adds the meta header that a DICOM Part 10 file needs before it is written.
        FileMetaInformation.addFileMetaInformation(list, TransferSyntax.ExplicitVRLittleEndian, "TEST");
        // Each call makes a new temp file, so every object has its own file name; the last test
        // relies on that name.
        File file = File.createTempFile("object", ".dcm");
        list.write(file, TransferSyntax.ExplicitVRLittleEndian, true, true);
        return file.getPath();
    }

    static void put(AttributeList list, Attribute attribute, String value) throws Exception
    {
        attribute.addValue(value);
        list.put(attribute);
    }

    @Test
    void wholeStudyFromAnEmptyNukeFileOrTheObsInfoRecord() throws Exception
    {
        // An empty nuke file, with no properties at all, is enough to make the whole study
        // obsolete.
        write(TMP + "/nuked.st1", "");
        assertTrue(ObsolescenceInfo.isStudyObsolete("st1"));
        write(DATA + "/st2/.info/obsinfo.rec", "WHOLE=true\n");
        assertTrue(ObsolescenceInfo.isStudyObsolete("st2"));
        // File.length returns 0 for a missing file as well, so this passes whether nuked.st2 is
        // absent or empty.
        assertEquals(0, new File(TMP + "/nuked.st2").length());
        assertFalse(ObsolescenceInfo.isStudyObsolete("st3"));
        // A wholly obsolete study makes every object obsolete, even with no acquisition date or
        // time; st3 has no record, so even a very early acquisition is kept.
        assertTrue(ObsolescenceInfo.isDicomFileObsolete("st1", "any.dcm", null, null));
        assertFalse(ObsolescenceInfo.isDicomFileObsolete("st3", "any.dcm", "19000101", "000000"));

        // while one thread reloads the study, another never sees it half loaded
        ObsolescenceInfo info = ObsolescenceInfo.getObsInfoForStudy("st1");
        AtomicBoolean done = new AtomicBoolean(), seenNotWhole = new AtomicBoolean();
        // The reader spins on the instance loaded above and records any moment it reports the
        // study as not wholly obsolete.
        Thread reader = new Thread(() -> { while (!done.get()) if (!info.isWholeStudyObsolete()) seenNotWhole.set(true); });
        reader.start();
        for (long second = 1; second <= 20000; second++) {
            // Sets distinct modification times one second apart, so each of the 20000 loads sees a
            // changed nuke file.
            new File(TMP + "/nuked.st1").setLastModified(second * 1000);
            ObsolescenceInfo.getObsInfoForStudy("st1");
        }
        done.set(true);
        reader.join();
        assertFalse(seenNotWhole.get());
    }

    @Test
    void bothRecordsAreMergedAndWrittenBack() throws Exception
    {
        write(TMP + "/nuked.st4", "FILES=a.dcm\nINVALIDATE_DATE=20260102\nINVALIDATE_TIME=080000\n");
        ObsolescenceInfo info = ObsolescenceInfo.getObsInfoForStudy("st4");
        // Only the nuke record exists at this point, so the result is just its own list.
        assertEquals(Set.of("a.dcm"), info.getObsoleteObjects());

        // a change of the files is read on the next call; the later invalidation wins
        write(DATA + "/st4/.info/obsinfo.rec", "FILES=b.dcm c.dcm\nINVALIDATE_DATE=20260102\nINVALIDATE_TIME=090000\n");
        info = ObsolescenceInfo.getObsInfoForStudy("st4");
        assertFalse(info.isWholeStudyObsolete());
        // The FILES lists of the two records are joined into one set; the dates are equal, so
        // 090000 beats 080000.
        assertEquals(Set.of("a.dcm", "b.dcm", "c.dcm"), info.getObsoleteObjects());
        assertEquals("090000", info.getInvalidationTime());

        IMProperties nuke = new IMProperties();
        nuke.recRead(TMP + "/nuked.st4");
        assertEquals("20260102", nuke.getProperty("INVALIDATE_DATE"));
        assertEquals("090000", nuke.getProperty("INVALIDATE_TIME"));
        // The merged result is written back into the nuke file: three names and the later
        // invalidation.
        assertEquals(3, nuke.getProperty("FILES").trim().split(" ").length);
    }

    @Test
    void dicomObjectsListedOrAcquiredUpToTheInvalidation() throws Exception
    {
        write(DATA + "/st5/.info/obsinfo.rec", "FILES=gone.dcm\nINVALIDATE_DATE=20260102\nINVALIDATE_TIME=090000\n");
        assertTrue(ObsolescenceInfo.isDicomFileObsolete("st5", "gone.dcm", null, null));
        assertTrue(ObsolescenceInfo.isDicomFileObsolete("st5", "x.dcm", "20260101", "235959"));
        // The invalidation moment is inclusive: 090000 is obsolete, and one second later, 090001,
        // is not.
        assertTrue(ObsolescenceInfo.isDicomFileObsolete("st5", "x.dcm", "20260102", "090000"));
        assertFalse(ObsolescenceInfo.isDicomFileObsolete("st5", "x.dcm", "20260102", "090001"));
        // With no acquisition date, a time alone does not make an unlisted object obsolete.
        assertFalse(ObsolescenceInfo.isDicomFileObsolete("st5", "x.dcm", null, "000000"));

        // Reads the date and time from the file itself: 20260102 085959 is before the 090000
        // invalidation.
        assertTrue(ObsolescenceInfo.isDicomFileObsolete("st5", dicomFile("20260102", "085959")));
        assertFalse(ObsolescenceInfo.isDicomFileObsolete("st5", dicomFile("20260103", "085959")));
        File notDicom = File.createTempFile("gone", ".txt");
        // A file that is not DICOM gives false and raises no error.
        assertFalse(ObsolescenceInfo.isDicomFileObsolete("st5", notDicom.getPath()));

        DicomParser parser = new DicomParser(dicomFile("20260103", "000000"));
        assertTrue(parser.parse());
        assertFalse(ObsolescenceInfo.isDicomFileObsolete("st5", DicomFile.createDicomFile(parser)));
        // Lists this exact object by name, with no invalidation date, to show that the rewritten
        // record is read on the next check.
        write(DATA + "/st5/.info/obsinfo.rec", "FILES=" + new File(parser.getFileName()).getName() + "\n");
        assertTrue(ObsolescenceInfo.isDicomFileObsolete("st5", DicomFile.createDicomFile(parser)));
    }
}
