package wm.EDIINT;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.tspace.Reservation;

import org.junit.Test;

import wm.EDIINT.doc.EDIINTEnvelopeConstants;
import wm.EDIINT.doc.EDIINTEnvelopeDocType;
import wm.EDIINT.doc.EDIINTMDNEnvelopeDocType;

/**
 * Tests how the EDIINT and EDIINT MDN document types build envelopes from the IData that receive
 * hands them. The cases cover partner resolution by protocol, attributes and content parts,
 * attachment storage, the pipeline built for an envelope and the MDN variant. message wraps the
 * fields under the EDIINT message key, as receive does for a message that is not an MDN.
 */
public class DocTypeTest extends HostFixture {
    private static IData message(Object[][] fields) {
        return IDataFactory.create(new Object[][]{{EDIINTEnvelopeConstants.EDIINT_MESSAGE, IDataFactory.create(fields)}});
    }

    @Test
    public void partnersResolveByProtocol() throws Exception {
        EDIINTEnvelopeDocType type = new EDIINTEnvelopeDocType();
        // Over SMTP the envelope is AS1, and the sender resolves although the From value carries a
        // display name around the address.
        BizDocEnvelope bde = type.createEnvelope(message(new Object[][]{{"protocol", "smtp"},
                {"From", "Ann <ann@x.example>"}, {"To", "Nobody <nobody@x.example>"}, {"Message-ID", "<1@x>"}}));
        assertEquals("AS1", bde.getStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_MESSAGETYPE));
        assertEquals("ann-id", bde.getSenderId());
        assertEquals("000000000000000000000000", bde.getReceiverId());

        // Over HTTP the internalFrom entry becomes the sender, and a message with a Message-ID
        // records no errors.
        bde = type.createEnvelope(message(new Object[][]{{"protocol", "http"}, {"AS2-From", "PartnerA"},
                {"AS2-To", "Home"}, {"internalFrom", "given-id"}, {"Message-ID", "<2@x>"}}));
        assertEquals("given-id", bde.getSenderId());
        assertEquals("home-id", bde.getReceiverId());
        assertTrue(bde.getErrorSet().getErrors().isEmpty());
    }

    @Test
    public void attributesAndContentParts() throws Exception {
        EDIINTEnvelopeDocType type = new EDIINTEnvelopeDocType();
        Reservation reservation = new Reservation("reserved".getBytes());
        // No Message-ID is given, so the first error recorded carries key EDIINT.000002.000024.
        BizDocEnvelope bde = type.createEnvelope(message(new Object[][]{{"protocol", "http"},
                {"deliveryURI", "http://127.0.0.1/x"}, {"content-type", "multipart/signed; protocol=\"application/pkcs7-signature\""},
                {"ediintdata", "inline".getBytes()}, {"ediintdata_reservation", reservation},
                {"payload_content", "payload".getBytes()}, {"inputs", "<in/>".getBytes()}}));
        assertTrue(bde.getErrorSet().getErrors().get(0).getBriefMessage().contains("EDIINT.000002.000024"));
        // The delivery URI is stored Base64-encoded; send in EDIINTImpl decodes it before use.
        assertEquals("aHR0cDovLzEyNy4wLjAuMS94", bde.getStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_DELIVERY_URI));
        // The part's MIME type drops the content-type parameters.
        assertEquals("multipart/signed", bde.getContentPart("ediintdata").getMimeType());
        // The reservation's bytes are stored in place of the inline ediintdata.
        assertEquals("reserved", new String(bde.getContentPart("ediintdata").getBytes()));
        // payload_content becomes the payload part with type text/plain, and inputs keeps its
        // bytes.
        assertEquals("text/plain", bde.getContentPart("payload").getMimeType());
        assertEquals("<in/>", new String(bde.getContentPart("inputs").getBytes()));

        // A second envelope from the same type object with application/xml leaves _contentType in
        // the type's IData as multipart/related, while a copy of the type reports the first
        // envelope's own multipart/signed.
        type.createEnvelope(message(new Object[][]{{"protocol", "http"}, {"content-type", "application/xml"}, {"ediintdata", "x".getBytes()}}));
        assertEquals("multipart/related", ValuesEmulator.getString(type.getIData(), "_contentType"));
        assertEquals("multipart/signed", ((EDIINTEnvelopeDocType) type.copy()).getContentType(bde));
    }

    @Test
    public void attachmentsFollowPersistSentAttachments() throws Exception {
        // One attachment with a Content-ID header; the Message-ID keeps the envelope free of the
        // missing-ID error.
        IData[] attachments = {IDataFactory.create(new Object[][]{{"contentType", "text/plain"}, {"bytes", "att".getBytes()},
                {"otherHeaders", IDataFactory.create(new Object[][]{{"Content-ID", "<a1>"}})}})};
        Object[][] fields = {{"protocol", "http"}, {"Message-ID", "<3@x>"}, {"Attachments", attachments}};
        EDIINTEnvelopeDocType type = new EDIINTEnvelopeDocType();

        BizDocEnvelope bde = type.createEnvelope(message(fields));
        // By default both the bytes and a header part are stored; the header part escapes < and >
        // as XML does.
        assertEquals("att", new String(bde.getContentPart("Attachment_1").getBytes()));
        assertTrue(new String(bde.getContentPart("Attachment_1_Header").getBytes()).contains("&lt;a1&gt;"));

        // HeaderOnly keeps only the header part, and False keeps neither.
        System.setProperty("wm.EDIINT.persistSentAttachments", "HeaderOnly");
        bde = type.createEnvelope(message(fields));
        assertNull(bde.getContentPart("Attachment_1"));
        assertNotNull(bde.getContentPart("Attachment_1_Header"));

        System.setProperty("wm.EDIINT.persistSentAttachments", "False");
        bde = type.createEnvelope(message(fields));
        assertNull(bde.getContentPart("Attachment_1_Header"));
    }

    @Test
    public void createPipelinePassesTheIgnoreFlagOn() throws Exception {
        EDIINTEnvelopeDocType type = new EDIINTEnvelopeDocType();
        IData in = message(new Object[][]{{"protocol", "http"}, {"Message-ID", "<4@x>"}});
        // The flag sits at the top level beside the message, not inside it.
        ValuesEmulator.put(in, EDIINTEnvelopeConstants.IGNORE_PRT_DOCUMENT_PIPELINE_VAR, "true");
        BizDocEnvelope bde = type.createEnvelope(in);
        // createPipeline passes the flag on and puts the envelope itself under originalDoc.
        IData pipeline = type.createPipeline(bde);
        assertEquals("true", ValuesEmulator.getString(pipeline, EDIINTEnvelopeConstants.IGNORE_PRT_DOCUMENT_PIPELINE_VAR));
        assertSame(bde, ValuesEmulator.get(pipeline, "originalDoc"));
    }

    @Test
    public void mdnEnvelopeHasItsOnePartAndNoErrorWithoutMessageId() throws Exception {
        // The MDN type reads its fields under the MDN message key and stores ediintMDNdata as its
        // data part.
        EDIINTMDNEnvelopeDocType type = new EDIINTMDNEnvelopeDocType();
        Object[][] fields = {{"protocol", "http"}, {"AS2-From", "PartnerA"}, {"content-type", "multipart/report; report-type=x"}, {"ediintMDNdata", "mdn".getBytes()}};
        BizDocEnvelope bde = type.createEnvelope(IDataFactory.create(new Object[][]{{EDIINTEnvelopeConstants.EDIINTMDN_MESSAGE, IDataFactory.create(fields)}}));
        // A second envelope with text/plain is built after the first, so the next check shows it
        // leaves the first envelope's content type as it was.
        fields[2][1] = "text/plain";
        type.createEnvelope(IDataFactory.create(new Object[][]{{EDIINTEnvelopeConstants.EDIINTMDN_MESSAGE, IDataFactory.create(fields)}}));
        assertEquals("multipart/report", type.getContentType(bde));
        assertArrayEquals("mdn".getBytes(), bde.getContentPart(EDIINTEnvelopeConstants.EDIINTMDN_DATA).getBytes());
        // Without a Message-ID the MDN envelope records no error, unlike an EDIINT one.
        assertEquals("partnerA-id", bde.getSenderId());
        assertTrue(bde.getErrorSet().getErrors().isEmpty());
    }
}
