// Stand-in for the commercial iaik.asn1 library's ASN1Object, handing its encoding on to Bouncy
// Castle: the base of the ASN.1 values this package builds.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;

public abstract class ASN1Object {
    boolean indefiniteLength;

    public void setIndefiniteLength(boolean indefiniteLength) {
        this.indefiniteLength = indefiniteLength;
    }

    /** The Bouncy Castle value of this object, for a definite-length encoding. */
    abstract ASN1Encodable toASN1() throws IOException;

    /** Writes the DER encoding; an object of indefinite length streams its content instead. */
    void encode(OutputStream out) throws IOException {
        out.write(toASN1().toASN1Primitive().getEncoded(ASN1Encoding.DER));
    }
}
