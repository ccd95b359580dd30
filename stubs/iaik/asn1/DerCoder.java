// Stand-in for the commercial iaik.asn1 library's DerCoder: writes an ASN.1 value to a stream.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

public class DerCoder {
    public static void encodeTo(ASN1Object value, OutputStream out) throws IOException {
        value.encode(out);
    }
}
