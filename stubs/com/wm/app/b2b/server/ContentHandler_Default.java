// Stand-in for the host's default content handler: the query string and a form body become the
// pipeline; the pipeline is answered as XML.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.net.HttpHeader;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

public class ContentHandler_Default implements ContentHandler {
    public Values getInputValues(InputStream is, InvokeState state) throws IOException {
        IData data = IDataFactory.create();
        ProtocolInfoIf pif = state.getProtocolInfoIf();
        IData http = pif == null ? null : (IData) ValuesEmulator.get((IData) pif.getProtocolProperty("transport"), "http");
        if (http != null) {
            String url = ValuesEmulator.getString(http, "requestUrl");
            if (url.contains("?")) {
                putForm(data, url.substring(url.indexOf('?') + 1));
            }
            IData hdrs = (IData) ValuesEmulator.get(http, "requestHdrs");
            for (String key : ValuesEmulator.getKeys(hdrs)) {
                if (key.equalsIgnoreCase("Content-Type")
                        && ValuesEmulator.getString(hdrs, key).startsWith("application/x-www-form-urlencoded")) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n = is.read(buf); n > 0; n = is.read(buf)) {
                        body.write(buf, 0, n);
                    }
                    putForm(data, body.toString("UTF-8"));
                }
            }
        }
        return Values.use(data);
    }

    private static void putForm(IData data, String form) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                ValuesEmulator.put(data, URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {
        HttpHeader hdr = (HttpHeader) state.getProtocolInfoIf().getProtocolProperty("Res_Header");
        if (hdr.getFieldValue("Content-Type") == null) {
            hdr.addField("Content-Type", getContentType());
        }
        os.write(new IDataXMLCoder().encodeToBytes(out.getIData()));
    }

    public String getContentType() {
        return "text/xml; charset=UTF-8";
    }
}
