// Stand-in for the commercial iaik.asn1 library's INTEGER, encoded by Bouncy Castle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;

public class INTEGER extends ASN1Object {
    private final int value;

    public INTEGER(int value) {
        this.value = value;
    }

    ASN1Encodable toASN1() {
        return new ASN1Integer(value);
    }
}
