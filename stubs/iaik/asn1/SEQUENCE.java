// Stand-in for the commercial iaik.asn1 library's SEQUENCE, encoded by Bouncy Castle.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.DERSequence;

public class SEQUENCE extends ASN1Object {
    private final List<ASN1Object> components = new ArrayList<ASN1Object>();

    public void addComponent(ASN1Object component) {
        components.add(component);
    }

    ASN1Encodable toASN1() throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (ASN1Object component : components) {
            v.add(component.toASN1());
        }
        return new DERSequence(v);
    }

    void encode(OutputStream out) throws IOException {
        if (!indefiniteLength) {
            super.encode(out);
            return;
        }
        BERSequenceGenerator generator = new BERSequenceGenerator(out);
        for (ASN1Object component : components) {
            component.encode(generator.getRawOutputStream());
        }
        generator.close();
    }
}
