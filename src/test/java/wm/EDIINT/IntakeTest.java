package wm.EDIINT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.Server;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocStore;
import com.wm.app.tn.doc.BizDocType;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.net.HttpHeader;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import wm.EDIINT.doc.EDIINTEnvelopeConstants;
import wm.EDIINT.doc.EDIINTEnvelopeDocType;
import wm.EDIINT.doc.EDIINTMDNEnvelopeDocType;

public class IntakeTest extends HostFixture {
    private static IData recorded;
    private static String recordedStream;

    /** A service of the test's own, at /invoke/wm.EDIINT.IntakeTest/record. */
    public static void record(IData pipeline) throws Exception {
        recorded = pipeline;
        InputStream stream = (InputStream) ValuesEmulator.get(pipeline, "stream");
        recordedStream = stream == null ? null : read(stream);
    }

    private static final String AS2_HEADERS = "AS2-From: PartnerA\r\nAS2-To: Home\r\nMessage-ID: <m1@a>\r\n"
            + "Content-Type: application/edi-x12\r\nCookie: session=1\r\n";

    @Test
    public void startupRegistersTheHandlerAndTypesAndCompletesTheSettings() throws Exception {
        assertTrue(Server.getContentHandler("application/pkcs7-mime; smime-type=enveloped-data") instanceof ContentHandler_EDIINT);
        boolean edi = false;
        boolean mdn = false;
        for (BizDocType type : BizDocStore.getTypes()) {
            edi |= type instanceof EDIINTEnvelopeDocType;
            mdn |= type instanceof EDIINTMDNEnvelopeDocType;
        }
        assertTrue(edi && mdn);
        assertEquals("false", utilImpl.loadProperties(new File(configDir, "properties.cnf")).getProperty("wm.EDIINT.enableInSitu"));
    }

    @Test
    public void as2PostToAReceiverUrlIsReplayedAsOneStream() throws Exception {
        System.setProperty("wm.EDIINT.receiverURLs", "/invoke/wm.EDIINT.IntakeTest/record");
        assertTrue(http("POST", "/invoke/wm.EDIINT.IntakeTest/record", AS2_HEADERS, "ISA*body~").startsWith("HTTP/1.1 200"));
        assertEquals("PartnerA", ValuesEmulator.getString(recorded, "AS2-From"));
        assertEquals("Home", ValuesEmulator.getString(recorded, "AS2-To"));
        assertEquals("<m1@a>", ValuesEmulator.getString(recorded, "message-ID"));
        assertEquals("application/edi-x12", ValuesEmulator.getString(recorded, "contentType"));
        assertEquals("9", ValuesEmulator.getString(recorded, "contentLength"));
        assertEquals("http", ValuesEmulator.getString(recorded, "protocol"));
        assertEquals("AS2-From: PartnerA\r\nAS2-To: Home\r\nMessage-ID: <m1@a>\r\nContent-Type: application/edi-x12\r\n"
                + "Content-Length: 9\r\n\r\nISA*body~", recordedStream);
    }

    @Test
    public void onlyReceiverUrlsGetTheEdiintHandling() throws Exception {
        System.setProperty("wm.EDIINT.receiverURLs", "/invoke/wm.EDIINT/receive");
        http("POST", "/invoke/wm.EDIINT.IntakeTest/record?x=1", AS2_HEADERS, "ISA*body~");
        assertEquals("1", ValuesEmulator.getString(recorded, "x"));
        assertNull(ValuesEmulator.get(recorded, "protocol"));

        System.setProperty("wm.EDIINT.receiverURLs", "/invoke/wm.EDIINT/receive,/invoke/wm.EDIINT.IntakeTest/record");
        http("POST", "/invoke/wm.EDIINT.IntakeTest/record?x=1", AS2_HEADERS, "ISA*body~");
        assertEquals("http", ValuesEmulator.getString(recorded, "protocol"));
    }

    @Test
    public void as1MailToTheHostsMailPortIsKeptAndAFailingServiceGets554() throws Exception {
        mail("From: Ann <ann@x.example>\r\nTo: home@y.example\r\nMessage-ID: <as1-1@x>\r\n"
                + "Content-Type: application/edi-x12\r\n\r\n.ISA*00*as1~\r\n");
        BizDocEnvelope bde = kept("<as1-1@x>", null);
        assertEquals("AS1", bde.getStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_MESSAGETYPE));
        assertEquals("ann-id", bde.getSenderId());
        assertEquals("home-id", bde.getReceiverId());
        assertEquals("<as1-1@x>", bde.getStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_MESSAGEID));
        assertEquals(".ISA*00*as1~\r\n", new String(bde.getContentPart(EDIINTEnvelopeConstants.EDIINT_DATA).getBytes()));
        try {
            // text/plain is no EDIINT type: the default handler hands receive no stream
            mail("From: ann@x.example\r\nTo: home@y.example\r\nContent-Type: text/plain\r\n\r\nhello\r\n");
            fail();
        } catch (MessagingException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("554"));
        }
    }

    private static void mail(String raw) throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", "127.0.0.1");
        props.setProperty("mail.smtp.port", String.valueOf(mailPort));
        Session session = Session.getInstance(props);
        MimeMessage message = new MimeMessage(session, new ByteArrayInputStream(raw.getBytes("ISO-8859-1")));
        Transport transport = session.getTransport("smtp");
        transport.connect();
        try {
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            transport.close();
        }
    }

    @Test
    public void replyWritesHeadersAndBodyOrProtocolPropertiesOnReverseInvoke() throws Exception {
        HttpHeader hdr = new HttpHeader();
        hdr.addField("Content-Type", "text/plain");
        ProtocolInfoIf pif = new ProtocolInfoIf();
        pif.setProtocolProperty("transport", IDataFactory.create(new Object[][]{{"protocol", "HTTP"}}));
        pif.setProtocolProperty("Res_Header", hdr);
        IData out = IDataFactory.create(new Object[][]{{"headers", IDataFactory.create(new Object[][]{
                {"content-type", "message/disposition-notification"}, {"AS2-Version", "1.2"}})}, {"byteOut", "MDN".getBytes()}});
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new ContentHandler_EDIINT().putOutputValues(os, Values.use(out), new InvokeState(pif, null));
        assertEquals("message/disposition-notification", hdr.getFieldValue("Content-Type"));
        assertEquals(2, hdr.getFields().size());
        assertEquals("1.2", hdr.getFieldValue("AS2-Version"));
        assertEquals("MDN", os.toString());

        HttpHeader unused = new HttpHeader();
        pif.setProtocolProperty("transport", IDataFactory.create(new Object[][]{{"protocol", "REVINVOKE"}}));
        pif.setProtocolProperty("Res_Header", unused);
        new ContentHandler_EDIINT().putOutputValues(new ByteArrayOutputStream(), Values.use(out), new InvokeState(pif, null));
        assertEquals("1.2", pif.getProtocolProperty("AS2-Version"));
        assertFalse(unused.getFields().iterator().hasNext());
    }
}
