package wm.EDIINT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.doc.BizDocStore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

import wm.EDIINT.RestartUtil.outgoing;
import wm.EDIINT.RestartUtil.process;
import wm.EDIINT.doc.EDIINTEnvelopeConstants;

public class RestartTest extends HostFixture {
    /** Submits an outbound AS2 message from Home to PartnerA, as a sending service would; gives its internal ID. */
    private static String outbound(String messageId, String eTag, String uri, String data) throws Exception {
        return BizDocStore.receive(IDataFactory.create(new Object[][]{{EDIINTEnvelopeConstants.EDIINT_MESSAGE,
                IDataFactory.create(new Object[][]{{"protocol", "http"}, {"AS2-From", "Home"}, {"AS2-To", "PartnerA"},
                        {"Message-ID", messageId}, {"deliveryURI", uri}, {"ETag", eTag},
                        {"content-type", "application/edi-x12"}, {"ediintdata", data.getBytes()}})}})).getInternalId();
    }

    private static IData portal(String service, String internalId) throws Exception {
        IData pipeline = IDataFactory.create(new Object[][]{{"internalId", internalId}});
        wm.EDIINT.portal.utilImpl.class.getMethod(service, IData.class).invoke(null, pipeline);
        assertEquals(1, ValuesEmulator.getKeys(pipeline).length);
        return (IData) ValuesEmulator.get(pipeline, "svcResponse");
    }

    private static String codes(IData svcResponse) {
        String codes = "";
        IData[] messages = (IData[]) ValuesEmulator.get(svcResponse, "messages");
        for (int i = 0; messages != null && i < messages.length; i++) {
            codes += ValuesEmulator.getString(messages[i], "code") + ";" + ValuesEmulator.getString(messages[i], "message");
        }
        return codes;
    }

    @Test
    public void canRestartAnOutboundAs2EnvelopeOnlyWhenAllowed() throws Exception {
        String id = outbound("<can-1@home>", "can-etag", "http://127.0.0.1:" + port + "/invoke/wm.EDIINT/receive", "data");
        System.setProperty("wm.host.privileges", "EDIINT_RAT");
        assertTrue(ValuesEmulator.getBoolean(portal("canRestart", id), "canRestart"));

        System.setProperty(EDIINTEnvelopeConstants.AS2RESTART_ENABLED, "false");
        assertFalse(ValuesEmulator.getBoolean(portal("canRestart", id), "canRestart"));
        System.setProperty(EDIINTEnvelopeConstants.AS2RESTART_ENABLED, "true");

        IData svcResponse = portal("canRestart", "");
        assertTrue(codes(svcResponse).contains("EDIINT.000004.000012"));
        assertFalse(ValuesEmulator.getBoolean(svcResponse, "canRestart"));

        System.setProperty("wm.host.mwsArchiveQuery", "true");
        assertFalse(ValuesEmulator.getBoolean(portal("canRestart", id), "canRestart"));

        System.setProperty("wm.host.privileges", "");
        svcResponse = portal("canRestart", id);
        assertTrue(codes(svcResponse).contains("EDIINT.000004.000013"));
        assertFalse(ValuesEmulator.getBoolean(svcResponse, "canRestart"));
    }

    @Test
    public void restartSendsTheMissingRangeToTheReceiver() throws Exception {
        String message = "ISA*00*restart-me-please~";
        System.setProperty("wm.host.privileges", "EDIINT_RAT");
        for (int held : new int[]{9, message.length() - 1}) {
            String headers = "AS2-From: Home\r\nAS2-To: PartnerA\r\nMessage-ID: <restart-" + held + "@home>\r\n"
                    + "Content-Type: application/edi-x12\r\nETag: send-etag-" + held + "\r\n";
            http("POST", "/invoke/wm.EDIINT/receive", headers + "Content-Length: " + message.length() + "\r\n", message.substring(0, held));
            String id = outbound("<restart-" + held + "@home>", "send-etag-" + held, "http://127.0.0.1:" + port + "/invoke/wm.EDIINT/receive", message);

            assertEquals("", codes(portal("restart", id)));
            assertEquals(message, new String(kept("<restart-" + held + "@home>", id).getContentPart(EDIINTEnvelopeConstants.EDIINT_DATA).getBytes()));
        }
    }

    @Test
    public void restartGivesUpAfterTheRetriesWhenTheReceiverIsDown() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String id = outbound("<down-1@home>", "down-etag", "http://127.0.0.1:" + closed.getLocalPort() + "/invoke/wm.EDIINT/receive", "data");
        System.setProperty("wm.host.privileges", "EDIINT_RAT");
        System.setProperty(EDIINTEnvelopeConstants.AS2RESTART_RETRY_COUNT, "1");
        String codes = codes(portal("restart", id));
        assertTrue(codes, codes.contains("EDIINT.000004.000014") && codes.contains("after 2 attempts"));
    }

    @Test
    public void outgoingSteps() throws Exception {
        IData pipeline = IDataFactory.create();
        outgoing.generateEtag(pipeline);
        String first = ValuesEmulator.getString(pipeline, "Etag");
        outgoing.generateEtag(pipeline);
        assertNotEquals(first, ValuesEmulator.getString(pipeline, "Etag"));

        pipeline = IDataFactory.create(new Object[][]{{"header", IDataFactory.create(new Object[][]{
                {"content-length", "10"}, {"CONTENT-TYPE", "x"}, {"ETag", "e"}})}});
        outgoing.modifyHeaderForHEAD(pipeline);
        assertEquals("[ETag]", java.util.Arrays.toString(ValuesEmulator.getKeys((IData) ValuesEmulator.get(pipeline, "modifiedHeader"))));

        // held by the receiver (none, some, all but one byte) -> range, Content-Length of the rest
        for (String[] held : new String[][]{{null, "bytes 0-9/10", "10"}, {"4", "bytes 4-9/10", "6"}, {"9", "bytes 9-9/10", "1"}}) {
            IData mimeHeader = IDataFactory.create(new Object[][]{{"Content-Length", "10"}});
            pipeline = IDataFactory.create(new Object[][]{{"mimeHeader", mimeHeader}});
            if (held[0] != null) {
                ValuesEmulator.put(pipeline, "headResponse", IDataFactory.create(new Object[][]{{"lines",
                        IDataFactory.create(new Object[][]{{"Content-Length", held[0]}})}}));
            }
            outgoing.getContentRange(pipeline);
            assertEquals(held[1], ValuesEmulator.getString(pipeline, "contentRange"));
            assertEquals(held[2], ValuesEmulator.getString(mimeHeader, "Content-Length"));
        }

        InputStream shortReads = new FilterInputStream(new ByteArrayInputStream("0123456789".getBytes())) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 3));
            }
        };
        pipeline = IDataFactory.create(new Object[][]{{"stream", shortReads}, {"Content-Range", "bytes 4-9/10"}});
        outgoing.getRangeStream(pipeline);
        assertEquals("456789", read((InputStream) ValuesEmulator.get(pipeline, "modifiedstream")));
        for (String range : new String[]{null, "bytes x-9/10"}) {
            pipeline = IDataFactory.create(new Object[][]{{"stream", new ByteArrayInputStream(new byte[4])}, {"Content-Range", range}});
            outgoing.getRangeStream(pipeline);
            assertNull(ValuesEmulator.get(pipeline, "modifiedstream"));
        }
    }

    @Test
    public void purgeFilesDeletesOldTransactionFilesOnly() throws Exception {
        File dir = Files.createTempDirectory("purge").toFile();
        System.setProperty(EDIINTEnvelopeConstants.AS2RESTART_TEMPFILE_LOCATION, dir.getPath());
        long threeDaysAgo = System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000;
        File old = new File(dir, "old" + process.TRANSACTION_FILE_EXT);
        File recent = new File(dir, "new" + process.TRANSACTION_FILE_EXT);
        File other = new File(dir, "old.WM.header");
        for (File f : new File[]{old, recent, other}) {
            assertTrue(f.createNewFile());
        }
        old.setLastModified(threeDaysAgo);
        other.setLastModified(threeDaysAgo);
        IData pipeline = IDataFactory.create(new Object[][]{{"daysOld", "2"}});
        process.purgeFiles(pipeline);
        assertEquals(1, ValuesEmulator.get(pipeline, "filesDeleted"));
        assertTrue(!old.exists() && recent.exists() && other.exists());

        for (String daysOld : new String[]{"", "two"}) {
            try {
                process.purgeFiles(IDataFactory.create(new Object[][]{{"daysOld", daysOld}}));
                fail(daysOld);
            } catch (ServiceException expected) {
                // daysOld must be a whole number
            }
        }
    }
}
