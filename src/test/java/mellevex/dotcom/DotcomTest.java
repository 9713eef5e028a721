/*
 * Runs Dotcom against an H2 database seeded with two targets and a loopback HTTP server that
 * stands in for another device. Each test writes the record files it needs under CONF, dotcom.rec
 * through network. Output meant for the browser is read back from the StringWriter behind the
 * mocked response. The database, the server and the files are shared by every test in the class,
 * so rows and records one test leaves behind are there for the next.
 */
package mellevex.dotcom;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.sun.net.httpserver.HttpServer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/** Dotcom against an H2 database and another device served on loopback. */
class DotcomTest
{
    /**
     * The server and its base URL are set once in setUp; network writes address as the root
     * device's ADDRESS.
     */
    static HttpServer device;
    static String address;
    static final String CONF = IMEnvBase.getEnv("CONF");

    /**
     * JUnit creates a new instance for each test method by default, so these mocks are fresh and
     * every verify count covers one test only.
     */
    HttpServletRequest request = mock(HttpServletRequest.class);
    HttpServletResponse response = mock(HttpServletResponse.class);
    /**
     * Receives everything written through IMSession.out, which tests compare with
     * client.toString().
     */
    StringWriter client = new StringWriter();

    @BeforeAll
    static void setUp() throws Exception
    {
        // The directories the settings name must exist before the records and the repository
        // folders are written into them.
        for (String dir : new String[] { "CONF", "DATA", "TMP" })
            Files.createDirectories(Path.of(IMEnvBase.getEnv(dir)));
        // RUNSCRIPT loads the schema from targets.sql on the classpath. ct1 gets PROTOCOL 'S' and
        // ws2 gets NULL, which the secure-protocol and missing-column assertions rely on.
        IMEnv.getDB().createStatement().execute("RUNSCRIPT FROM 'classpath:targets.sql';"
            + "INSERT INTO TARGETS VALUES ('ct1','DICOM','ct1.local','S'), ('ws2','DICOM','ws2.local',NULL)");

        // the other device: /echo answers with what it got, /rows with two rows, all else is 404
        device = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        device.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // The echo line reads, for example, "POST a=1 k1
            // application/x-www-form-urlencoded\nbody" for a post to echo?a=1 with IDCODE k1. An
            // absent query or header shows as null.
            byte[] body = ("/echo".equals(path)
                ? x.getRequestMethod() + " " + x.getRequestURI().getQuery() + " " + x.getRequestHeaders().getFirst("IDCODE")
                  + " " + x.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : "&ID=ct1&HOST=a%20b\n&RESULT=1\n").getBytes(StandardCharsets.UTF_8);
            // The JDK server normalizes header names to an initial capital with the rest lower
            // case, so clients receive this header as X-device.
            x.getResponseHeaders().add("X-Device", "parent");
            // Only /echo and /rows answer 200; a page such as /missing gets 404, with the rows
            // text as its body.
            x.sendResponseHeaders(path.startsWith("/echo") || path.startsWith("/rows") ? 200 : 404, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        device.start();
        // The server was created on port 0, so the system chose a free port, which is read back
        // here.
        address = "http://127.0.0.1:" + device.getAddress().getPort();
    }

    @AfterAll
    static void tearDown()
    {
        device.stop(0);
    }

    IMSession session() throws Exception
    {
        // The writer is stubbed before IMSession is built, because its constructor fetches it
        // once.
        when(response.getWriter()).thenReturn(new PrintWriter(client, true));
        return new IMSession(request, response);
    }

    static void write(String file, String text) throws Exception
    {
        // Creates missing parent folders, such as DATA/s1/.info for a store state.
        Files.createDirectories(Path.of(file).getParent());
        Files.writeString(Path.of(file), text);
    }

    static void network(String self, String midParent) throws Exception
    {
        // Defines four devices. root is this server and database-only, mid has an optional parent,
        // leaf sits under mid, and lone has no parent; mid, leaf and lone point at loopback ports
        // 1, 2 and 3.
        write(CONF + "/dotcom.rec", "SELF=" + self + "\nroot.ADDRESS=" + address + "\nroot.DBONLY=yes\n"
            + "mid.ADDRESS=http://127.0.0.1:1\n" + (midParent == null ? "" : "mid.PARENT=" + midParent + "\n")
            + "leaf.ADDRESS=http://127.0.0.1:2\nleaf.PARENT=mid\nlone.ADDRESS=http://127.0.0.1:3\n");
    }

    @Test
    void proxyURLFetchesThePageWithTheRequestsParameters() throws Exception
    {
        // An Enumeration is used up once read, so the parameter names are stubbed again before
        // each call that reads them.
        when(request.getParameterNames()).thenReturn(Collections.enumeration(java.util.List.of("a")));
        when(request.getParameterValues("a")).thenReturn(new String[] { "x y", null });
        // The null value of "a" is expected to be dropped. Only a=x+y reaches the page, after the
        // page's own x=2.
        assertEquals("GET x=2&a=x+y null null\n", Dotcom.proxyURL(session(), address, "echo?x=2", false, true));

        when(request.getParameterNames()).thenReturn(Collections.enumeration(java.util.List.of("a")));
        // With true as the fourth argument, the reply is expected to go to the servlet response
        // with its status and its X-device header, and the call returns null.
        assertNull(Dotcom.proxyURL(session(), address, "echo", true, true));
        verify(response).setStatus(200);
        verify(response).setHeader("X-device", "parent");
        assertEquals("GET a=x+y null null\n", client.toString());

        // A 404 from the device is expected to give null.
        assertNull(Dotcom.proxyURL(session(), address, "missing", false, false));

        // a character whose bytes straddle two reads of the reply stays whole
        String wide = "a".repeat(1019) + "\u00e9";
        // "GET " takes 4 bytes, so the 1019 a's end at byte 1022 and the two UTF-8 bytes of é fall
        // at 1023 and 1024, across a 1024-byte boundary.
        assertEquals("GET " + wide + " null null\n", Dotcom.proxyURL(session(), address, "echo?" + Helper.URLEncode(wide), false, false));
    }

    @Test
    void proxyQueryURLParsesTheLinesOrPassesThemThrough() throws Exception
    {
        // Each reply line becomes one Properties built from its &NAME=value pairs, decoded, so
        // a%20b becomes "a b".
        Vector<Properties> rows = Dotcom.proxyQueryURL(session(), address, "rows", false);
        assertEquals(2, rows.size());
        assertEquals("ct1", rows.get(0).getProperty("ID"));
        assertEquals("a b", rows.get(0).getProperty("HOST"));
        assertEquals("1", rows.get(1).getProperty("RESULT"));

        // With true, the reply text is expected to reach the client unchanged.
        assertNull(Dotcom.proxyQueryURL(session(), address, "rows", true));
        assertEquals("&ID=ct1&HOST=a%20b\n&RESULT=1\n", client.toString());
        // Of the three calls, only the two that pass the reply through copy the header, hence
        // times(2).
        verify(response, times(2)).setHeader("X-device", "parent");

        String wide = "a".repeat(1019) + "\u00e9";
        // The rows text is already in client, so only the end is checked.
        assertNull(Dotcom.proxyQueryURL(session(), address, "echo?" + Helper.URLEncode(wide), true));
        assertTrue(client.toString().endsWith("GET " + wide + " null null\n"));
    }

    @Test
    void executeQueryAnswersRowsAsPropertiesOrText() throws Exception
    {
        // The count query's row is expected first, followed by one Properties per row.
        Vector<Properties> rows = Dotcom.executeQuery(session(), "select ID, PROTOCOL from TARGETS order by ID",
            "select count(*) as NUMOFREC from TARGETS", false);
        assertEquals("2", rows.get(0).getProperty("NUMOFREC"));
        assertEquals("ct1", rows.get(1).getProperty("ID"));
        assertEquals("S", rows.get(1).getProperty("PROTOCOL"));
        // ws2's NULL PROTOCOL is expected to be left out of its row rather than stored.
        assertFalse(rows.get(2).containsKey("PROTOCOL"));

        assertNull(Dotcom.executeQuery(session(), "select HOST from TARGETS where ID='ct1'", null, true));
        // Carriage returns are stripped before comparing, so the check holds whether the line ends
        // in CRLF or LF.
        assertEquals("&HOST=ct1.local\n", client.toString().replace("\r", ""));

        // A bad column is expected to give null and to write the error text to the client.
        assertNull(Dotcom.executeQuery(session(), "select NOPE from TARGETS", null, false));
        assertFalse(client.toString().isEmpty());
    }

    @Test
    void executeUpdateReportsTheRowCountOrTheError() throws Exception
    {
        // The update runs before the insert, when NOTES has no rows, so it is expected to count 0.
        IMEnv.getDB().createStatement().execute("CREATE TABLE IF NOT EXISTS NOTES (N INT)");
        assertEquals("0", Dotcom.executeUpdate(session(), "update NOTES set N=1", false).getProperty("RESULT"));
        assertNull(Dotcom.executeUpdate(session(), "insert into NOTES values (1)", true));
        assertEquals("&RESULT=1\n", client.toString().replace("\r", ""));
        // A failing statement is expected to be reported under ERROR instead of RESULT.
        assertNotNull(Dotcom.executeUpdate(session(), "update NOPE set N=1", false).getProperty("ERROR"));
    }

    @Test
    void executeSelectAndUpdateAnswerLocallyOrAtTheParent() throws Exception
    {
        // self.rec lists the key "local", so calls with that key are expected to answer on this
        // device.
        write(CONF + "/self.rec", "local=yes\n");
        network("mid", "root");
        String count = "select count(*) as NUMOFREC from TARGETS";
        Properties[] local = Dotcom.executeSelect(session(), "select ID from TARGETS", count, "rows", "local", false);
        // 3 is the count row plus the two target rows.
        assertEquals(3, local.length);
        assertEquals("1", Dotcom.executeUpdate(session(), "update TARGETS set TYPE='DICOM' where ID='ct1'", "rows", "local", false).getProperty("RESULT"));

        // a key that self.rec lacks, or no key on a device with a parent: the parent answers
        Properties[] forwarded = Dotcom.executeSelect(session(), "select ID from TARGETS", "rows", "other", false);
        assertEquals("a b", forwarded[0].getProperty("HOST"));
        // The forwarded update is expected to return the first row of root's /rows reply, ID=ct1,
        // so the delete never runs locally.
        assertEquals("ct1", Dotcom.executeUpdate(session(), "delete from TARGETS", "rows", null, false).getProperty("ID"));
        assertNull(Dotcom.executeSelect(session(), "select ID from TARGETS", "rows", null, true));
        assertEquals("&ID=ct1&HOST=a%20b\n&RESULT=1\n", client.toString());

        // a device without a parent answers itself without a key, and can't forward with one
        network("mid", null);
        // Two rows remain, which shows the earlier delete was forwarded. Without a count query, no
        // count row is expected.
        assertEquals(2, Dotcom.executeSelect(session(), "select ID from TARGETS", "rows", null, false).length);
        assertNull(Dotcom.executeSelect(session(), "select ID from TARGETS", "rows", "other", true));
        assertNull(Dotcom.executeUpdate(session(), "delete from TARGETS", "rows", "other", true));
        // Both failed forwards, the select and the update, are expected to set status 601.
        verify(response, times(2)).setStatus(601);
    }

    @Test
    void targetLookups() throws Exception
    {
        // Expected to look up HOST by ID and TYPE; ct1 has no HL7 row, so the lookup gives null.
        assertEquals("ct1.local", Dotcom.getIPForDevice("ct1", "DICOM"));
        assertNull(Dotcom.getIPForDevice("ct1", "HL7"));
        assertTrue(Dotcom.checkAddr("ws2.local", "DICOM"));
        assertFalse(Dotcom.checkAddr("ws2.local", "HL7"));
        IMSession s = session();
        // Expected to follow PROTOCOL: 'S' for ct1 gives true, and NULL for ws2 gives false.
        assertTrue(Dotcom.useSecureProtocolDepr(s, "ct1.local"));
        assertFalse(Dotcom.useSecureProtocolDepr(s, "ws2.local"));
    }

    @Test
    void databaseJobsCloseTheirStatements() throws Exception
    {
        Connection db = spy(IMEnv.getDB());
        List<Statement> made = new ArrayList<>();
        // Each real statement is captured as it is prepared, so the test can check afterwards that
        // it was closed.
        doAnswer(i -> { Statement prepared = (Statement) i.callRealMethod(); made.add(prepared); return prepared; }).when(db).prepareStatement(anyString());
        // CALLS_REAL_METHODS swaps out only getDB. The static mock ends with the try block, and
        // IMEnv is real again after it.
        try (MockedStatic<IMEnv> env = mockStatic(IMEnv.class, CALLS_REAL_METHODS))
        {
            env.when(IMEnv::getDB).thenReturn(db);
            IMSession s = session();
            Dotcom.executeQuery(s, "select ID from TARGETS", "select count(*) as NUMOFREC from TARGETS", true);
            Dotcom.executeUpdate(s, "update TARGETS set TYPE=TYPE", true);
            Dotcom.getIPForDevice("ct1", "DICOM");
            Dotcom.checkAddr("ct1.local", "DICOM");
            Dotcom.useSecureProtocolDepr(s, "ct1.local");
        }
        // Six statements: two for the query with its count query, and one each for the other four
        // calls.
        assertEquals(6, made.size());
        for (Statement statement : made)
            assertTrue(statement.isClosed());

        // a caller's own statement stays open, but its result is closed
        PreparedStatement own = IMEnv.getDB().prepareStatement("select ID from TARGETS");
        // Expected to close the result set but leave open the statement the caller owns.
        Dotcom.executeQuery(session(), own, null, false);
        assertTrue(own.getResultSet().isClosed());
    }

    static void storeState(String id, String rec) throws Exception
    {
        // Writes the record where StoreState.load looks, DATA/id/.info/storestate.rec.
        write(IMEnvBase.getEnv("DATA") + "/" + id + "/.info/storestate.rec", rec);
    }

    @Test
    void proxyIDComesFromTheOwnerDevice() throws Exception
    {
        network("mid", "root");
        storeState("s1", "OwnerDevice=leaf\n");
        assertEquals("leaf", Dotcom.getProxyID(session(), "s1", false));
        assertEquals("leaf", Dotcom.getOrderReportProxyID(session(), "o1", "s1"));
        // With both flags true, leaf as owner is expected to give null, while s2, owned by root
        // with ProcessMode=Database, gives root.
        assertNull(Dotcom.getProxyID("s1", true, true));
        storeState("s2", "OwnerDevice=root\nProcessMode=Database\n");
        assertEquals("root", Dotcom.getProxyID("s2", true, true));
        storeState("s3", "OwnerDevice=leaf\nStudyOwner=yes\n");
        // StudyOwner=yes is expected to give null even though leaf owns the study.
        assertNull(Dotcom.getProxyID("s3", false, true));
    }

    @Test
    void proxyIDWithoutAKnownOwner() throws Exception
    {
        network("mid", "root");
        storeState("s4", "OwnerDevice=lone\n");
        // lone is neither mid's parent nor its child, and the expected message names it.
        assertTrue(assertThrows(IMException.class, () -> Dotcom.getProxyID("s4", false, true)).getMessage().contains("unrecognised value: lone"));
        // "none" has no folder under DATA.
        assertTrue(assertThrows(IMException.class, () -> Dotcom.getProxyID("none", false, false)).getMessage().contains("non-existing"));
        storeState("s5", "OwnerDevice=NULL\n");
        // The literal owner NULL is expected to count as missing data for s5.
        assertTrue(assertThrows(IMException.class, () -> Dotcom.getProxyID("s5", false, true)).getMessage().contains("(missing data) for s5"));
        // a device with no children whose parent is database-only stores the study itself
        network("leaf", null);
        // The rewrite makes root, which is database-only, leaf's parent. leaf has no children,
        // because no device lists leaf as its PARENT.
        write(CONF + "/dotcom.rec", Files.readString(Path.of(CONF + "/dotcom.rec")).replace("leaf.PARENT=mid", "leaf.PARENT=root"));
        assertNull(Dotcom.getProxyID("s5", false, true));
    }

    @Test
    void saveDeviceForOrder() throws Exception
    {
        // Self is root, the database-only device.
        network("root", "root");
        write(CONF + "/reportsaving.cfg", "SaveOn=lone\n");
        storeState("o2", "OwnerDevice=mid\n");
        // "no-study" has no store state, so the order's owner, mid, is expected to answer.
        assertEquals("mid", Dotcom.getOrderReportProxyID(session(), "o2", "no-study"));
        storeState("o3", "OwnerDevice=lone\nStagedDevices=leaf mid\n");
        // SaveOn=lone is not among the staged devices, so the first of them, leaf, is expected.
        // The LinkedHashSet keeps their order from the record.
        assertEquals("leaf", Dotcom.getSaveDeviceForOrder("o3"));
        write(CONF + "/reportsaving.cfg", "SaveOn=mid\n");
        // SaveOn names mid, which is staged, so mid is expected.
        assertEquals("mid", Dotcom.getSaveDeviceForOrder("o3"));
        write(CONF + "/reportsaving.cfg", "");
        // o5 has no store state and the config is empty, so an IMException is expected.
        assertThrows(IMException.class, () -> Dotcom.getSaveDeviceForOrder("o5"));
        // only a database-only device picks one
        network("mid", "root");
        // Self is now mid, which is not database-only, so null is expected.
        assertNull(Dotcom.getSaveDeviceForOrder("o3"));
    }

    @Test
    void httpPagesAndStreams() throws Exception
    {
        Properties header = new Properties();
        header.setProperty("IDCODE", "k1");
        Properties reply = new Properties();
        // The body is posted without a content type, so HttpURLConnection sends
        // application/x-www-form-urlencoded. IDCODE comes from the header Properties.
        assertEquals("POST a=1 k1 application/x-www-form-urlencoded\nbody", Dotcom.getHttpPage(address, "echo?a=1", "body", header, reply));
        assertEquals("parent", reply.getProperty("X-device"));
        assertEquals("GET null null null\n", Dotcom.getURL("http", "127.0.0.1", device.getAddress().getPort(), "echo", null, null, null));
        // A 404 is expected to throw an IMException instead of returning null.
        assertThrows(IMException.class, () -> Dotcom.getHttpPage(address, "missing", null, null, null));

        File dest = File.createTempFile("page", ".txt");
        Dotcom.getHttpPage(dest, address, "echo", null, null, null);
        assertEquals("GET null null null\n", Files.readString(dest.toPath()));
        assertThrows(IMException.class, () -> Dotcom.getHttpPage(dest, address, "missing", null, null, null));
        // A failed download is expected to delete the destination file.
        assertFalse(dest.exists());

        MultipartRequest mreq = new MultipartRequest();
        mreq.addField("name", "value");
        File part = File.createTempFile("part", ".txt");
        Files.writeString(part.toPath(), "file text");
        mreq.addFile("file", part);
        String page = Dotcom.getMultipartHttpPage(address, "echo", mreq, null, null);
        // The content type sent carries the request's own boundary, as the echo's first line
        // shows.
        assertTrue(page.startsWith("POST null null " + mreq.getContentType()));
        assertTrue(page.contains("name=\"name\"\r\n\r\nvalue\r\n"));
        assertTrue(page.contains("filename=\"" + part.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\nfile text\r\n"));

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            public void write(int b) { body.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener l) {}
        });
        // Only the named headers are expected to be copied; X-None is absent from the reply, so it
        // is never set. k2 is sent as IDCODE.
        Dotcom.proxyResponseStream(address, "echo?b=2", "k2", response, new String[] { "X-Device", "X-None" });
        verify(response).setStatus(200);
        verify(response).setHeader("X-Device", "parent");
        verify(response, never()).setHeader(eq("X-None"), any());
        assertEquals("GET b=2 k2 null\n", body.toString());
    }
}
