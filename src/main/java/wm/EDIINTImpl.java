/*
 * Receives AS2 and AS1 messages as host services, sets the package up when it starts, and resends
 * interrupted AS2 transfers. startup must run first. It loads properties.cnf into the system
 * properties that receive and restart read. It also registers the content handler and the document
 * types EDIINT and EDIINT MDN. receive turns a request stream into an IData message for
 * BizDocStore.receive and passes HEAD and ETag requests to the restart helpers. restart checks the
 * envelope with utilImpl.canRestart, then repeats send until it succeeds or the retries run out;
 * send uses open, check and copy for one HEAD-then-POST round.
 */
package wm;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocStore;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.InternetHeaders;

import wm.EDIINT.ContentHandlerFactory_EDIINT;
import wm.EDIINT.RestartUtil.outgoing;
import wm.EDIINT.RestartUtil.process;
import wm.EDIINT.doc.EDIINTEnvelopeConstants;
import wm.EDIINT.doc.EDIINTEnvelopeDocType;
import wm.EDIINT.doc.EDIINTMDNEnvelopeDocType;
import wm.EDIINT.resources.EDIINTRes;
import wm.EDIINT.util.EDIINTBundleUtil;
import wm.EDIINT.util.EDIINTProperties;
import wm.EDIINT.utilImpl;

/**
 * Services of the folder wm.EDIINT (a Java package of that name exists, so they live here).
 */
public class EDIINTImpl {
    /**
     * Log level of the progress messages; in this class failures are logged at 0 and warnings at
     * 1.
     */
    private static final int debugLevel = 6;
    /**
     * Message bundle that EDIINTBundleUtil.format looks up keys such as EDIINT.000005.000001 in.
     */
    private static EDIINTRes res = new EDIINTRes();

    /**
     * The media types an AS2 message arrives with; the handler is registered for these and for
     * its own type.
     */
    private static final String[] AS2_CONTENT_TYPES = {"application/pkcs7-mime", "application/pkcs7-signature",
            "multipart/signed", "multipart/report", "application/edi-x12", "application/edifact", "application/xml"};

    /**
     * wm.EDIINT:startup. Loads properties.cnf into the system properties, adding the settings it
     * lacks, then registers the content handler and both document types.
     */
    public static final void startup(IData pipeline) throws ServiceException {
        SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000001"));
        File propFile = utilImpl.getPropertiesFile();
        Properties p = new Properties();
        try {
            if (propFile.exists()) {
                // A read failure leaves p empty, so every default below counts as missing and a
                // write of properties.cnf is attempted.
                p = utilImpl.loadProperties(propFile);
            } else {
                // A missing file is only a warning; the defaults below then make up every setting
                // and are written out.
                SystemLog2.log(1, EDIINTBundleUtil.format(res, "EDIINT.000005.000003", propFile.getPath()));
            }
        } catch (IOException e) {
            SystemLog2.log(0, EDIINTBundleUtil.format(res, "EDIINT.000005.000002", e.getMessage()));
        }
        boolean missing = false;
        // Each default whose key the file lacks is added; a key already in the file keeps the
        // file's value.
        for (Map.Entry<String, String> setting : EDIINTProperties.getEDIINTDefaultPropertiesList().entrySet()) {
            if (!p.containsKey(setting.getKey())) {
                SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000026", setting.getKey()));
                p.setProperty(setting.getKey(), setting.getValue());
                missing = true;
            }
        }
        // Copied after the merge, so a file value replaces any system property of the same name,
        // and canRestart, receive and restart then read it through System.getProperty.
        System.getProperties().putAll(p);
        // The file is written only when a default was added, so a complete file is left untouched.
        if (missing) {
            SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000027"));
            utilImpl.writePropertiesToFile(p);
        }

        SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000004.000001"));
        // One factory serves every type; create() is called only to learn the handler's own
        // content type.
        ContentHandlerFactory_EDIINT factory = new ContentHandlerFactory_EDIINT();
        Server.registerContentHandler(factory.create().getContentType(), factory);
        // Registered for each media type an AS2 message arrives with, so a POST of any of them
        // reaches this handler.
        for (String contentType : AS2_CONTENT_TYPES) {
            SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000004.000002", contentType));
            Server.registerContentHandler(contentType, factory);
        }

        SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000005"));
        // The returned type IDs are only logged.
        String id = BizDocStore.registerType("EDIINT", new EDIINTEnvelopeDocType());
        SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000007", id));
        SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000006"));
        id = BizDocStore.registerType("EDIINT MDN", new EDIINTMDNEnvelopeDocType());
        SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000008", id));
    }

    /**
     * wm.EDIINT:receive. Answers an AS2 restart HEAD, keeps the parts of a restartable POST until
     * it is complete, and hands a whole message to the document layer as an EDIINT message, or an
     * MDN when its Content-Type is multipart/report.
     */
    public static final void receive(IData pipeline) throws ServiceException {
        // The transport data comes from the protocol properties of the current invocation and is
        // copied to the pipeline for the restart helpers.
        IData transport = (IData) InvokeState.getCurrentState().getProtocolInfoIf().getProtocolProperty("transport");
        ValuesEmulator.put(pipeline, "transport", transport);
        IData http = (IData) ValuesEmulator.get(transport, "http");
        // Without an http entry, restart handling is skipped and the stream is parsed directly.
        if (http != null) {
            ValuesEmulator.put(pipeline, "requestHdrs", ValuesEmulator.get(http, "requestHdrs"));
            // getEtagFromReqHeader leaves the request's ETag, if any, under Etag in the pipeline.
            process.getEtagFromReqHeader(pipeline);
            String eTag = ValuesEmulator.getString(pipeline, "Etag");
            // A HEAD is answered by the restart helper and returns before the stream is read.
            if ("HEAD".equalsIgnoreCase(ValuesEmulator.getString(http, "method"))) {
                ValuesEmulator.put(pipeline, EDIINTEnvelopeConstants.ETAG, eTag);
                process.handleHeadRequest(pipeline);
                return;
            }
            // A POST is kept for restart only when it has an ETag and restart is enabled; an unset
            // property falls back to the package default.
            if (eTag != null && Boolean.parseBoolean(System.getProperty(EDIINTEnvelopeConstants.AS2RESTART_ENABLED, EDIINTEnvelopeConstants.AS2RESTART_DEFAULT_ENABLED))) {
                ValuesEmulator.put(pipeline, EDIINTEnvelopeConstants.ETAG, eTag);
                process.saveStreamToEtagFile(pipeline);
            }
        }
        // The stream is taken only after the restart steps, which work on this same pipeline.
        InputStream stream = (InputStream) ValuesEmulator.get(pipeline, "stream");
        try {
            // InternetHeaders consumes the header block up to its blank line, leaving the stream
            // at the first body byte, so copy takes only the body.
            InternetHeaders headers = new InternetHeaders(stream);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(stream, body);
            stream.close();
            String protocol = ValuesEmulator.getString(pipeline, "protocol");
            String contentType = headers.getHeader(EDIINTEnvelopeConstants.CONTENTTYPE, null);
            // Case is ignored and parameters are allowed: "Multipart/Report;
            // report-type=disposition-notification" makes this an MDN.
            boolean mdn = contentType != null && contentType.toLowerCase().startsWith("multipart/report");
            IData msg = IDataFactory.create(new Object[][]{{"protocol", protocol}});
            boolean smtp = "smtp".equalsIgnoreCase(protocol);
            // SMTP messages use the AS1 partner headers and other protocols the AS2 ones; a header
            // the message lacks is left out of msg.
            String[] names = {smtp ? EDIINTEnvelopeConstants.AS1_FROM : EDIINTEnvelopeConstants.AS2_FROM,
                    smtp ? EDIINTEnvelopeConstants.AS1_TO : EDIINTEnvelopeConstants.AS2_TO,
                    EDIINTEnvelopeConstants.MESSAGE_ID, EDIINTEnvelopeConstants.CONTENTTYPE, EDIINTEnvelopeConstants.ETAG};
            for (String name : names) {
                String value = headers.getHeader(name, null);
                if (value != null) {
                    ValuesEmulator.put(msg, name, value);
                }
            }
            // The body and the message go under the data and message keys of the chosen kind, the
            // keys each document type reads in DocTypeTest.
            ValuesEmulator.put(msg, mdn ? EDIINTEnvelopeConstants.EDIINTMDN_DATA : EDIINTEnvelopeConstants.EDIINT_DATA, body.toByteArray());
            BizDocStore.receive(IDataFactory.create(new Object[][]{
                    {mdn ? EDIINTEnvelopeConstants.EDIINTMDN_MESSAGE : EDIINTEnvelopeConstants.EDIINT_MESSAGE, msg}}));
        } catch (Exception e) {
            // Any parse, read or store failure is raised as a ServiceException that keeps the
            // cause.
            throw new ServiceException(e);
        }
    }

    /**
     * wm.EDIINT:restart. In: internalId of a restartable AS2 envelope. Asks its receiver by HEAD
     * how many bytes it holds for the ETag and POSTs the rest; a failed attempt is made again
     * wm.EDIINT.AS2RestartRetryCount times, wm.EDIINT.AS2RestartRetryIntervalInSeconds apart.
     */
    public static final void restart(IData pipeline) throws ServiceException {
        String internalId = ValuesEmulator.getString(pipeline, "internalId");
        // canRestart writes its answer into this same pipeline, so the flag is read back from it.
        utilImpl.canRestart(pipeline);
        if (!ValuesEmulator.getBoolean(pipeline, "canRestart")) {
            throw new ServiceException("Transaction " + internalId + " cannot be restarted");
        }
        BizDocEnvelope bde = BizDocStore.get(internalId);
        // Both settings are read on each call, so values stored by setRetryCount or
        // setRetryInterval apply to the next restart.
        int retryCount = Integer.parseInt(System.getProperty(EDIINTEnvelopeConstants.AS2RESTART_RETRY_COUNT, EDIINTEnvelopeConstants.AS2RESTART_DEFAULT_RETRY_COUNT));
        long interval = Long.parseLong(System.getProperty(EDIINTEnvelopeConstants.AS2RESTART_RETRY_INTERVAL, EDIINTEnvelopeConstants.AS2RESTART_DEFAULT_RETRY_INTERVAL));
        // With retryCount 2 the attempts are 0, 1 and 2; the third failure throws "failed after 3
        // attempts", so at most retryCount + 1 attempts are made.
        for (int attempt = 0; ; attempt++) {
            try {
                send(bde);
                return;
            } catch (IOException e) {
                // Each failed attempt is logged as a warning before the decision to retry.
                SystemLog2.log(1, e);
                if (attempt >= retryCount) {
                    throw new ServiceException("Restart of transaction " + internalId + " failed after " + (attempt + 1) + " attempts: " + e);
                }
            }
            try {
                // The interval is in seconds: 30 gives a 30000 ms pause. An interrupt ends the
                // restart at once.
                Thread.sleep(interval * 1000);
            } catch (InterruptedException e) {
                throw new ServiceException(e);
            }
        }
    }

    /**
     * One restart attempt: HEAD for the bytes the receiver holds, then POST of the rest.
     */
    private static void send(BizDocEnvelope bde) throws IOException, ServiceException {
        // The whole original message is read from the EDIINT data part, and each attempt starts
        // again from these bytes.
        BizDocContentPart part = bde.getContentPart(EDIINTEnvelopeConstants.EDIINT_DATA);
        byte[] message = part.getBytes();
        // The partners are the sender's and receiver's external IDs of type "EDIINT AS2";
        // Content-Length is the full message length.
        IData header = IDataFactory.create(new Object[][]{
                {EDIINTEnvelopeConstants.AS2_FROM, BizDocStore.getExternalId(bde.getSenderId(), "EDIINT AS2")},
                {EDIINTEnvelopeConstants.AS2_TO, BizDocStore.getExternalId(bde.getReceiverId(), "EDIINT AS2")},
                {EDIINTEnvelopeConstants.MESSAGE_ID, bde.getStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_MESSAGEID)},
                {"Content-Type", part.getMimeType()},
                {EDIINTEnvelopeConstants.ETAG, bde.getStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_ETAG)},
                {EDIINTEnvelopeConstants.CONTENT_LENGTH, String.valueOf(message.length)}});
        // The delivery URI attribute holds the URL Base64-encoded (DocTypeTest checks the encoded
        // form), so it is decoded to UTF-8 text first.
        URL url = new URL(new String(java.util.Base64.getDecoder().decode(
                bde.getStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_DELIVERY_URI)), "UTF-8"));
        // The restart helpers read header, mimeHeader and stream from this pipeline and leave
        // their results under modifiedHeader, contentRange and modifiedstream.
        IData pipe = IDataFactory.create(new Object[][]{{"header", header}, {"mimeHeader", header},
                {"stream", new ByteArrayInputStream(message)}});

        outgoing.modifyHeaderForHEAD(pipe);
        // The HEAD carries the headers the helper adjusted; check ends this attempt on a status
        // other than 2xx.
        HttpURLConnection head = open(url, "HEAD", (IData) ValuesEmulator.get(pipe, "modifiedHeader"));
        check(head);
        IData lines = IDataFactory.create();
        // Each response header keeps only its first value; the null key, which HttpURLConnection
        // uses for the status line, is skipped.
        for (Map.Entry<String, List<String>> field : head.getHeaderFields().entrySet()) {
            if (field.getKey() != null) {
                ValuesEmulator.put(lines, field.getKey(), field.getValue().get(0));
            }
        }
        head.disconnect();
        ValuesEmulator.put(pipe, "headResponse", IDataFactory.create(new Object[][]{{"lines", lines}}));

        // getContentRange works from headResponse/lines; a null contentRange is not sent on the
        // POST.
        outgoing.getContentRange(pipe);
        String contentRange = ValuesEmulator.getString(pipe, "contentRange");
        ValuesEmulator.put(pipe, EDIINTEnvelopeConstants.CONTENT_RANGE, contentRange);
        outgoing.getRangeStream(pipe);
        InputStream rest = (InputStream) ValuesEmulator.get(pipe, "modifiedstream");

        // The POST carries the original headers, not the ones adjusted for the HEAD.
        HttpURLConnection post = open(url, "POST", header);
        if (contentRange != null) {
            post.setRequestProperty(EDIINTEnvelopeConstants.CONTENT_RANGE, contentRange);
        }
        post.setDoOutput(true);
        // Fixed-length streaming sends the body without buffering it, using the length from the
        // header built above.
        post.setFixedLengthStreamingMode(Long.parseLong(ValuesEmulator.getString(header, EDIINTEnvelopeConstants.CONTENT_LENGTH)));
        OutputStream out = post.getOutputStream();
        // When the helper gives no range stream, the whole message stream is sent.
        copy(rest != null ? rest : (InputStream) ValuesEmulator.get(pipe, "stream"), out);
        out.close();
        // The status is read after the body is closed; a non-2xx answer fails this attempt like an
        // I/O error.
        check(post);
        post.disconnect();
    }

    /**
     * A request with the headers; Content-Length is the connection's own.
     */
    private static HttpURLConnection open(URL url, String method, IData headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        for (String name : ValuesEmulator.getKeys(headers)) {
            // Content-Length is skipped because HttpURLConnection sets that header itself; every
            // other entry becomes a request property.
            if (!name.equalsIgnoreCase(EDIINTEnvelopeConstants.CONTENT_LENGTH)) {
                connection.setRequestProperty(name, ValuesEmulator.getString(headers, name));
            }
        }
        return connection;
    }

    /**
     * A status other than 2xx fails the attempt.
     */
    private static void check(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // Integer division groups statuses by hundreds: 200 and 206 give 2 and pass, while 302
        // gives 3 and fails.
        if (status / 100 != 2) {
            throw new IOException(connection.getURL() + " answered " + status + " " + connection.getResponseMessage());
        }
    }

    /**
     * Copies in 4096-byte chunks until end of stream; neither stream is closed here, so callers
     * close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        for (int n = in.read(buf); n != -1; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
    }
}
