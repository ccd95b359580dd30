/*
 * Maps incoming EDIINT traffic over HTTP(S) or SMTP into pipeline values, and writes response
 * headers and the byteOut bytes back out. For HTTP, only request URLs listed in
 * wm.EDIINT.receiverURLs are handled here; the JVM property is checked first, then the package's
 * properties.cnf, and every other URL goes to the default handler. Header names are normalized
 * through addHeader. The header lines are re-serialized and placed ahead of the unread body
 * through SequenceInputStream, so whoever reads "stream" sees the header block followed by the
 * body. Both directions read the InvokeState's protocol info, where the "transport" data and the
 * response header object live.
 */
package wm.EDIINT;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentHandler_Default;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.net.HttpHeader;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import wm.EDIINT.resources.EDIINTRes;
import wm.EDIINT.util.EDIINTBundleUtil;

/**
 * Class extends ContentHandler.
 *
 * There are two responsibilities for this class: 1 map incoming transport
 * headers to pipeline values needed for EDIINT processing and 2 write the
 * response headers and content back out.
 *
 * The header names mapped by this class are: AS2-From AS2-To From To AS3-From
 * AS3-To message-ID Content-type Content-Length Receipt-delivery-option
 * Disposition-notification-to localPort remoteIp
 *
 */
public class ContentHandler_EDIINT extends ContentHandler_Default implements ContentHandler {
    /**
     * Fixed value returned by getContentType for every instance.
     */
    private static String contenttype = "application/EDIINT";
    /**
     * Message bundle used only to format the log lines written through SystemLog2.
     */
    private static EDIINTRes res = new EDIINTRes();

    /**
     * Returns empty values when there is no protocol info, when transport is not an IData, or when
     * it holds neither an HTTP entry nor an "email" entry.
     */
    public Values getInputValues(InputStream is, InvokeState state) throws IOException {
        IData data = IDataFactory.create();
        if (state.getProtocolInfoIf() == null) {
            return Values.use(data);
        }
        Object o = state.getProtocolInfoIf().getProtocolProperty("transport");
        if (!(o instanceof IData)) {
            return Values.use(data);
        }
        // only HTTP/SMTP is supported
        IData http = (IData) ValuesEmulator.get((IData) o, "http");
        // The transport entry is looked up under "http", "HTTP", "HTTPS" and "https" in that
        // order, and the first non-null one is used.
        if (http == null) {
            http = (IData) ValuesEmulator.get((IData) o, "HTTP");
        }
        if (http == null) {
            http = (IData) ValuesEmulator.get((IData) o, "HTTPS");
        }
        if (http == null) {
            http = (IData) ValuesEmulator.get((IData) o, "https");
        }
        if (http != null) {
            boolean urlForEDIINT = false;
            String requestURL = ValuesEmulator.getString(http, "requestUrl");
            try {
                String receiverURLs = getReceiverURLs();
                // Setting the URL Flag to true if the Request URL
                // - if without query string matches with any of the given URL
                // - has URL +query string matches with any of the given URLs
                String[] multipleURLs = receiverURLs.split(",");
                boolean queryStringPassed = requestURL.contains("?");
                for (String eachURL : multipleURLs) {
                    if (queryStringPassed) {
                        // With a query string the configured URL must be a prefix followed
                        // directly by "?", e.g. entry "/invoke/x" accepts "/invoke/x?a=1" but not
                        // "/invoke/xy?a=1".
                        if (requestURL.startsWith(eachURL + "?")) {
                            urlForEDIINT = true;
                            break;
                        }
                    } else {
                        // Without a query string the request URL is used as the regular expression
                        // and matched against the whole configured entry, so a plain path matches
                        // only an identical entry.
                        if (eachURL.matches(requestURL)) {
                            urlForEDIINT = true;
                            break;
                        }
                    }
                }
            } catch (ServiceException e) {
                // A missing or unreadable properties file surfaces to the caller as an IOException
                // carrying only the message.
                throw new IOException(e.getMessage());
            }
            if (!urlForEDIINT) {
                // The stream has not been read yet, so the default handler still gets the full
                // request body.
                return super.getInputValues(is, state);
            }
            SystemLog2.log(8, EDIINTBundleUtil.format(res, "EDIINT.000004.000005", new String[]{"http", http.toString()}));
            IData hdr = (IData) ValuesEmulator.get(http, "requestHdrs");
            String[] hdrInfo = ValuesEmulator.getKeys(hdr);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            for (int j = 0; j < hdrInfo.length; j++) {
                //   ignore all standard http headers
                if (hdrInfo[j].equalsIgnoreCase("User-Agent") || hdrInfo[j].equalsIgnoreCase("Accept") || hdrInfo[j].equalsIgnoreCase("Host") || hdrInfo[j].equalsIgnoreCase("Connection") || hdrInfo[j].equalsIgnoreCase("Cookie") || hdrInfo[j].equalsIgnoreCase("Authorization")) {
                    continue;
                }
                o = ValuesEmulator.get(hdr, hdrInfo[j]);
                // The value is stored under the normalized name, e.g. "content-type" becomes
                // "contentType" and "AS2-FROM" becomes "AS2-From".
                ValuesEmulator.put(data, addHeader(hdrInfo[j]), o);
                // Each kept header is also formatted as a "Name: value" line ending in CRLF for
                // the header block in bos.
                utilImpl.writeToBA(bos, hdrInfo[j] + ": " + o + "\r\n");
            }
            // The empty CRLF line ends the header block and separates it from the body that
            // follows.
            utilImpl.writeToBA(bos, "\r\n");
            bos.close();
            // Readers of "stream" get the rebuilt headers first and then the untouched body still
            // waiting in the request stream.
            ValuesEmulator.put(data, "stream", new SequenceInputStream(new ByteArrayInputStream(bos.toByteArray()), is));
            ValuesEmulator.put(data, "protocol", "http");
            Object ipInfo = ValuesEmulator.get(http, "ipInfo");
            // ipInfo is passed on only when it is itself an IData; anything else is dropped.
            if (ipInfo != null && ipInfo instanceof IData) {
                ValuesEmulator.put(data, "ipInfo", ipInfo);
            }
            return Values.use(data);
        }
        
        
        // Reached only when no HTTP entry was found; o still holds the transport data here.
        IData email = (IData) ValuesEmulator.get((IData) o, "email");
        if (email != null) {
            SystemLog2.log(8, EDIINTBundleUtil.format(res, "EDIINT.000004.000005", new String[]{"smtp", email.toString()}));
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            InternetHeaders hdrs = null;
            try {
                // InternetHeaders consumes the header lines up to the blank line from the request
                // stream, which leaves the stream positioned at the body.
                hdrs = new InternetHeaders(is);
            } catch (MessagingException e) {
                throw new IOException(e.getMessage());
            }
            Enumeration<Header> e = hdrs.getAllHeaders();
            while (e.hasMoreElements()) {
                Header header = e.nextElement();
                ValuesEmulator.put(data, addHeader(header.getName()), header.getValue());
                // The consumed headers are written back as text so that, once prepended, the
                // stream again starts with the full header block.
                utilImpl.writeToBA(bos, header.getName() + ": " + header.getValue() + "\r\n");
            }
            utilImpl.writeToBA(bos, "\r\n");
            bos.close();
            ValuesEmulator.put(data, "protocol", "smtp");
            ValuesEmulator.put(data, "stream", new SequenceInputStream(new ByteArrayInputStream(bos.toByteArray()), is));
        } else {
            // Neither HTTP nor SMTP transport data was found, so no stream or protocol value is
            // returned.
            return Values.use(data);
        }
        return Values.use(data);
    }

    /**
     * This method is for putting values into the response headers and writing
     * the response content.
     *
     * @param os
     * @param out
     * @param state
     * @throws IOException
     */
    public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {
        // pif and the lookups below refer to the same protocol info object of the invocation.
        ProtocolInfoIf pif = state.getProtocolInfoIf();
        IData transport = (IData) state.getProtocolInfoIf().getProtocolProperty("transport");
        // When the transport protocol is "REVINVOKE", headers become protocol properties instead
        // of HTTP response header fields.
        boolean revInvoke = "REVINVOKE".equals(ValuesEmulator.getString(transport, "protocol"));
        IData data = out.getIData();
        Object o = ValuesEmulator.get(data, "headers");
        // Headers are applied only when "headers" is an IData; each value is read as a string.
        if (o != null && o instanceof IData) {
            IData headers = (IData) o;
            String[] keys = ValuesEmulator.getKeys(headers);
            if (revInvoke) {
                SystemLog2.log(8, EDIINTBundleUtil.format(res, "EDIINT.000004.000007"));
                for (int j = 0; j < keys.length; j++) {
                    String s = ValuesEmulator.getString(headers, keys[j]);
                    pif.setProtocolProperty(keys[j], s);
                }
            } else {
                // The response header object is expected under "Res_Header" in the protocol info.
                HttpHeader hdr = (HttpHeader) state.getProtocolInfoIf().getProtocolProperty("Res_Header");
                for (int j = 0; j < keys.length; j++) {
                    String s = ValuesEmulator.getString(headers, keys[j]);
                    // Existing Content-Type fields are cleared first, because addField appends, so
                    // the response would otherwise carry the old type as well.
                    if (keys[j].equalsIgnoreCase("content-type")) {
                        hdr.clearField("Content-Type");
                    }
                    hdr.addField(keys[j], s);
                }
            }
        }
        o = ValuesEmulator.get(data, "byteOut");
        // Only a byte array under "byteOut" is written and flushed; any other value, or none,
        // leaves the body empty.
        if (o != null && o instanceof byte[]) {
            byte[] content = (byte[]) o;
            os.write(content);
            os.flush();
        }
    }

    /**
     * Always returns "application/EDIINT".
     */
    public String getContentType() {
        return contenttype;
    }

    /**
     * This function maps HTTP headers to values expected in ISdata.
     *
     * @param hr - String name of header to be mapped
     * @return String - name of ISvalue
     */
    private String addHeader(String hr) {
        // Matching is case-insensitive and returns the canonical name, so "content-length" becomes
        // "contentLength" and "disposition-notification-to" becomes "DispositionNotificationTo";
        // any unlisted name is returned exactly as given.
        if ("AS2-From".equalsIgnoreCase(hr)) {
            return "AS2-From";
        }
        if ("AS2-To".equalsIgnoreCase(hr)) {
            return "AS2-To";
        }
        if ("From".equalsIgnoreCase(hr)) {
            return "From";
        }
        if ("To".equalsIgnoreCase(hr)) {
            return "To";
        }
        if ("AS3-From".equalsIgnoreCase(hr)) {
            return "AS3-From";
        }
        if ("AS3-To".equalsIgnoreCase(hr)) {
            return "AS3-To";
        }
        if ("message-ID".equalsIgnoreCase(hr)) {
            return "message-ID";
        }
        if ("Content-type".equalsIgnoreCase(hr)) {
            return "contentType";
        }
        if ("Content-Length".equalsIgnoreCase(hr)) {
            return "contentLength";
        }
        if ("Receipt-delivery-option".equalsIgnoreCase(hr)) {
            return "ReceiptDeliveryOption";
        }
        if ("Disposition-notification-to".equalsIgnoreCase(hr)) {
            return "DispositionNotificationTo";
        }
        if ("localPort".equalsIgnoreCase(hr)) {
            return "localPort";
        }
        if ("remoteIp".equalsIgnoreCase(hr)) {
            return "remoteIp";
        }
        return hr;
    }
    
  /**
   * Returns the comma-separated receiver URL list, or null when neither the JVM property nor the
   * file defines it.
   */
  private String getReceiverURLs()throws ServiceException{
        //check JVM first for receiverURL , if not found read fromproperty file
        String receiverURLs = System.getProperty("wm.EDIINT.receiverURLs");
        if (receiverURLs == null) {
            // The file is looked up in the config directory of the WmEDIINT package.
            File propFile = new File(Server.getResources().getPackageConfigDir("WmEDIINT"), "properties.cnf");
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(propFile);
            } catch (FileNotFoundException e1) {
                // A missing file is reported as a ServiceException, which getInputValues rethrows
                // as an IOException.
                throw new ServiceException(e1);
            }

            Properties p = new Properties();
            try {
                p.load(inputStream);
            } catch (IOException e) {
                throw new ServiceException(e);
            } finally {
                try {
                    // Runs in finally so the file is closed whether or not load succeeded; close
                    // failures are ignored.
                    inputStream.close();
                } catch (IOException ignored) {
                    // nothing more to do when closing fails
                }
            }
            receiverURLs = p.getProperty("wm.EDIINT.receiverURLs");
        }      
        return receiverURLs;
    }
}
