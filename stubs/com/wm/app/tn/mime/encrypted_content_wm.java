// Stand-in for the document layer's DataContentHandler of application/pkcs7-mime content: the
// content is its bytes; bytes or a stream are written back unchanged.
package com.wm.app.tn.mime;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

public class encrypted_content_wm implements DataContentHandler {
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{new ActivationDataFlavor(byte[].class, "application/pkcs7-mime", "pkcs7-mime")};
    }

    public Object getTransferData(DataFlavor flavor, DataSource ds) throws IOException {
        return getContent(ds);
    }

    public Object getContent(DataSource ds) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(ds.getInputStream(), out);
        return out.toByteArray();
    }

    public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
        if (obj instanceof byte[]) {
            os.write((byte[]) obj);
        } else if (obj instanceof InputStream) {
            copy((InputStream) obj, os);
        } else {
            throw new IOException("Cannot write " + obj.getClass().getName() + " as " + mimeType);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
    }
}
