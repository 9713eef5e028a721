/*
 * Tests ReferenceCounter, which keeps a record per kind and id of named referrers, each with a
 * count, plus a comment. These records live in the refcount folder under UTILS_HOME. Records are
 * changed through instance methods or through static shortcuts that take kind and id, and the
 * reference modes decide when a missing or existing record may be used. noRecords clears old
 * records so each key starts unloaded, and loaded() reads a new instance to check what was saved.
 */
package mellevex.util;

import static org.junit.jupiter.api.Assertions.*;
import static mellevex.util.ReferenceCounter.*;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReferenceCounterTest {

    @BeforeAll
    static void noRecords()
    {
        File[] records = new File(IMEnvBase.getEnv("UTILS_HOME") + "/refcount").listFiles();
        for (File record : records == null ? new File[0] : records) {
            record.delete();
        }
    }

    static ReferenceCounter loaded(String id)
    {
        ReferenceCounter rc = new ReferenceCounter("study", id);
        assertTrue(rc.load(true));
        return rc;
    }

    @Test
    void referrersAreAddedCreatedAndRemoved()
    {
        ReferenceCounter rc = new ReferenceCounter("study", "1");
        // No record exists yet, so load fails; the adds that follow create it.
        assertFalse(rc.load());
        assertTrue(rc.addReferrer("a"));
        assertTrue(rc.addReferrer("a"));
        assertTrue(rc.createReferrer("a"));
        // Referrer names may contain spaces.
        assertTrue(rc.createReferrer("b c"));
        assertTrue(addReference("study", "1", "d"));
        assertTrue(createReference("study", "1", "e", REFERENCE_MODE_EXISTING_ONLY));
        assertTrue(rc.removeReferrer("d"));
        assertTrue(removeReference("study", "1", "e"));
        assertTrue(rc.batch(List.of("b c"), List.of("f"), List.of("a"), "kept for 1"));

        rc = loaded("1");
        assertEquals(Map.of("a", 1, "b c", 2, "f", 1), rc.copyReferrers());
        // referrers() gives each distinct name once, whatever its count: three here.
        assertEquals(3, Collections.list(rc.referrers()).size());
        assertEquals(2, rc.getMultiplicity("b c"));
        // A referrer that was added and then removed counts as 0, not as missing.
        assertEquals(0, rc.getMultiplicity("d"));
        assertTrue(rc.containsReferrer("f"));
        assertFalse(rc.containsReferrer("e"));
        assertEquals("kept for 1", rc.getComment());

        assertTrue(rc.removeAllReferrers());
        assertTrue(loaded("1").copyReferrers().isEmpty());
        // Removing every referrer still keeps the comment stored.
        assertEquals("kept for 1", loaded("1").getComment());
    }

    @Test
    void recordIsReleasedOnceNoReferrerIsLeft()
    {
        assertTrue(addReference("series", "2", "a"));
        ReferenceCounter rc = new ReferenceCounter("series", "2");
        // A record is released only when no referrer is left; after release, load finds nothing.
        assertFalse(rc.checkAndRelease());
        assertTrue(rc.removeReferrer("a"));
        assertTrue(rc.checkAndRelease());
        assertFalse(rc.load());
    }

    @Test
    void failedChecksChangeNothing()
    {
        assertFalse(addReference("study", "3", "a", REFERENCE_MODE_EXISTING_ONLY));
        // The failed EXISTING_ONLY add created no record.
        assertFalse(new ReferenceCounter("study", "3").load());
        assertTrue(addReference("study", "3", "a", REFERENCE_MODE_CREATE_ONLY));
        assertFalse(addReference("study", "3", "b", REFERENCE_MODE_CREATE_ONLY));
        // The removal list names x, which is not a referrer; the assertions below show the failed
        // batch saved neither b nor the comment "lost".
        assertFalse(ReferenceCounter.batch("study", "3", List.of("b"), null, List.of("x"), "lost", REFERENCE_MODE_DEFAULT));
        assertTrue(ReferenceCounter.batch("study", "3", List.of("b"), null, List.of("x"), null, REFERENCE_MODE_DONT_CHECK));
        assertEquals(Map.of("a", 1, "b", 1), loaded("3").copyReferrers());
        // With the only saved batch given a null comment, the stored comment reads back as the
        // empty string.
        assertEquals("", loaded("3").getComment());
    }
}
