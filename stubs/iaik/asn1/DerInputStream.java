// Stand-in for the commercial iaik.asn1 library's DerInputStream: reads ASN.1 values in the order
// they stand. Entering a SEQUENCE or tag is only reading its header, and the DerInputStream it
// returns is this one, reading on from the same underlying stream; values are decoded by Bouncy Castle.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1StreamParser;

public class DerInputStream {
    private final PushbackInputStream in;

    public DerInputStream(InputStream in) {
        this.in = new PushbackInputStream(in);
    }

    /** The tag number of the next value, without reading it; -1 at the end. */
    public int nextTag() throws IOException {
        int tag = in.read();
        if (tag != -1) {
            in.unread(tag);
        }
        return tag == -1 ? -1 : tag & 0x1f;
    }

    public DerInputStream readSequence() throws IOException {
        readHeader(0x30, 0xff);
        return this;
    }

    public DerInputStream readContextSpecific() throws IOException {
        readHeader(0xA0, 0xE0);
        return this;
    }

    public ObjectID readObjectID() throws IOException {
        return new ObjectID(read(ASN1ObjectIdentifier.class).getId());
    }

    public BigInteger readInteger() throws IOException {
        return read(ASN1Integer.class).getValue();
    }

    public void readNull() throws IOException {
        read(ASN1Null.class);
    }

    /** The contents of the next octet string, primitive or constructed, as they are read. */
    public InputStream readOctetString() throws IOException {
        Object value = new ASN1StreamParser(in).readObject();
        if (!(value instanceof ASN1OctetStringParser)) {
            throw new IOException("Expected an OCTET STRING, found " + value);
        }
        return ((ASN1OctetStringParser) value).getOctetStream();
    }

    private <T> T read(Class<T> type) throws IOException {
        Object value = new ASN1InputStream(in).readObject();
        if (!type.isInstance(value)) {
            throw new IOException("Expected " + type.getSimpleName() + ", found " + value);
        }
        return type.cast(value);
    }

    /** Reads a constructed value's tag and length octets; what follows is its content. */
    private void readHeader(int tag, int mask) throws IOException {
        int found = in.read();
        if (found == -1 || (found & mask) != tag) {
            throw new IOException("Expected tag " + Integer.toHexString(tag) + ", found " + Integer.toHexString(found));
        }
        int length = in.read();
        if (length > 0x80 && in.skip(length & 0x7f) != (length & 0x7f)) {
            throw new IOException("Truncated length");
        }
    }
}
