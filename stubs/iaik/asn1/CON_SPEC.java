// Stand-in for the commercial iaik.asn1 library's CON_SPEC: an explicitly tagged, context-specific
// value, encoded by Bouncy Castle where its length is definite.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERTaggedObject;

public class CON_SPEC extends ASN1Object {
    private final int tag;
    private final ASN1Object value;

    public CON_SPEC(int tag, ASN1Object value) {
        this.tag = tag;
        this.value = value;
    }

    ASN1Encodable toASN1() throws IOException {
        return new DERTaggedObject(true, tag, value.toASN1());
    }

    void encode(OutputStream out) throws IOException {
        if (!indefiniteLength) {
            super.encode(out);
            return;
        }
        // constructed context-specific tag, indefinite length, the value, end-of-contents
        out.write(0xA0 | tag);
        out.write(0x80);
        value.encode(out);
        out.write(new byte[2]);
    }
}
