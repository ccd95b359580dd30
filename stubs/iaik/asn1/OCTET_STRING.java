// Stand-in for the commercial iaik.asn1 library's OCTET_STRING read from a stream: encoded by
// Bouncy Castle as a constructed octet string of chunks of the given size.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.DEROctetString;

public class OCTET_STRING extends ASN1Object {
    private final InputStream source;
    private final int chunkSize;

    public OCTET_STRING(InputStream source, int chunkSize) {
        this.source = source;
        this.chunkSize = chunkSize;
    }

    ASN1Encodable toASN1() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(bytes);
        return new DEROctetString(bytes.toByteArray());
    }

    void encode(OutputStream out) throws IOException {
        OutputStream octets = new BEROctetStringGenerator(out).getOctetOutputStream(new byte[chunkSize]);
        copy(octets);
        octets.close();
    }

    private void copy(OutputStream out) throws IOException {
        byte[] buf = new byte[chunkSize];
        for (int n = source.read(buf); n >= 0; n = source.read(buf)) {
            out.write(buf, 0, n);
        }
    }
}
