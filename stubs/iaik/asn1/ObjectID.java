// Stand-in for the commercial iaik.asn1 library's ObjectID, encoded by Bouncy Castle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectID extends ASN1Object {
    public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1");

    private final String id;

    public ObjectID(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    ASN1Encodable toASN1() {
        return new ASN1ObjectIdentifier(id);
    }
}
