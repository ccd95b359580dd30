package wm.EDIINT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.File;

import org.junit.Test;

import wm.EDIINT.RestartUtil.process;
import wm.EDIINT.doc.EDIINTEnvelopeConstants;
import wm.EDIINT.doc.EDIINTMDNEnvelopeDocType;

public class ReceiveTest extends HostFixture {
    @Test
    public void aPostedMessageIsKeptAsAnEnvelope() throws Exception {
        String headers = "AS2-From: PartnerA\r\nAS2-To: Home\r\nMessage-ID: <recv-1@a>\r\nContent-Type: application/edi-x12\r\n";
        assertTrue(http("POST", "/invoke/wm.EDIINT/receive", headers, "ISA*00*kept~").startsWith("HTTP/1.1 200"));
        BizDocEnvelope bde = kept("<recv-1@a>", null);
        assertEquals("partnerA-id", bde.getSenderId());
        assertEquals("home-id", bde.getReceiverId());
        assertEquals("AS2", bde.getStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_MESSAGETYPE));
        assertEquals("<recv-1@a>", bde.getStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_MESSAGEID));
        assertEquals("ISA*00*kept~", new String(bde.getContentPart(EDIINTEnvelopeConstants.EDIINT_DATA).getBytes()));

        headers = "AS2-From: PartnerA\r\nAS2-To: Home\r\nMessage-ID: <mdn-1@a>\r\nContent-Type: multipart/report; report-type=disposition-notification\r\n";
        http("POST", "/invoke/wm.EDIINT/receive", headers, "report");
        bde = kept("<mdn-1@a>", null);
        assertTrue(bde.getDocType() instanceof EDIINTMDNEnvelopeDocType);
        assertEquals("report", new String(bde.getContentPart(EDIINTEnvelopeConstants.EDIINTMDN_DATA).getBytes()));
    }

    @Test
    public void aBrokenOffPostIsHeldAnsweredByHeadAndCompletedByARangedPost() throws Exception {
        // a header part longer than 3000 bytes
        String headers = "AS2-From: PartnerA\r\nAS2-To: Home\r\nMessage-ID: <restart-1@a>\r\nContent-Type: application/edi-x12\r\nETag: recv-etag-1\r\n"
                + "X-Note: " + new String(new char[4000]).replace('\0', 'n') + "\r\n";
        String message = "ISA*00*0123456789~";
        File held = new File(restartDir, "recv_etag_1" + process.TRANSACTION_FILE_EXT);
        assertTrue(http("POST", "/invoke/wm.EDIINT/receive", headers + "Content-Length: 18\r\n", message.substring(0, 7)).startsWith("HTTP/1.1 500"));
        assertEquals(7, held.length());
        assertTrue(http("HEAD", "/invoke/wm.EDIINT/receive", "ETag: recv-etag-1\r\n", null).contains("\r\nContent-Length: 7\r\n"));
        // a range that does not start at the held length is refused and not written
        assertTrue(http("POST", "/invoke/wm.EDIINT/receive", headers + "Content-Range: bytes 5-17/18\r\n", message.substring(5)).startsWith("HTTP/1.1 416"));
        assertEquals(7, held.length());
        // a range from 0 checked for another upload, on this test's thread, does not make the host's thread overwrite
        process.isValidContentRange("bytes 0-9/10", 0);
        http("POST", "/invoke/wm.EDIINT/receive", headers + "Content-Length: 18\r\n", message.substring(7, 12));
        assertEquals(12, held.length());
        assertTrue(http("POST", "/invoke/wm.EDIINT/receive", headers + "Content-Range: bytes 12-17/18\r\n", message.substring(12)).startsWith("HTTP/1.1 200"));
        BizDocEnvelope bde = kept("<restart-1@a>", null);
        assertEquals(message, new String(bde.getContentPart(EDIINTEnvelopeConstants.EDIINT_DATA).getBytes()));
        assertEquals("recv-etag-1", bde.getStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_ETAG));
    }

    @Test
    public void contentRangeRules() {
        assertTrue(process.isValidContentRange("bytes 0-9/20", 5));
        assertTrue(process.isValidContentRange("bytes 5-9/20", 5));
        assertFalse(process.isValidContentRange("bytes 3-9/20", 5));
        assertFalse(process.isValidContentRange("bytes 5-20/20", 5));
        assertFalse(process.isValidContentRange("bytes 9-5/20", 5));
        assertFalse(process.isValidContentRange("bytes 5-9/*", 5));
        assertTrue(process.isValidContentRange("bytes */20", 5));
        assertFalse(process.isValidContentRange("bytes a-9/20", 5));
    }

    @Test
    public void etagRulesAndTransactionFileNames() throws Exception {
        IData pipeline = IDataFactory.create(new Object[][]{{"requestHdrs", IDataFactory.create(new Object[][]{{"eTaG", "e-1"}})}});
        process.getEtagFromReqHeader(pipeline);
        assertEquals("e-1", ValuesEmulator.getString(pipeline, "Etag"));
        for (String service : new String[]{"saveStreamToEtagFile", "handleHeadRequest"}) {
            try {
                process.class.getMethod(service, IData.class).invoke(null, IDataFactory.create(new Object[][]{{"ETag", " "}}));
                fail(service);
            } catch (java.lang.reflect.InvocationTargetException e) {
                assertTrue(e.getCause() instanceof ServiceException);
            }
        }
        File nested = new File(java.nio.file.Files.createTempDirectory("nested").toFile(), "pub" + File.separator + "as2restart");
        System.setProperty(EDIINTEnvelopeConstants.AS2RESTART_TEMPFILE_LOCATION, nested.getPath());
        process.getTransactionFile("e.WM.transaction");
        assertTrue(nested.isDirectory());
        try {
            process.getTransactionFile(".." + File.separator + "outside.WM.transaction");
            fail();
        } catch (ServiceException expected) {
            // the name leaves the folder
        }
    }
}
