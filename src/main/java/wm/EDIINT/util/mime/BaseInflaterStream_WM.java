/*
 * Reads the compressed ASN.1 structure written by BaseDeflaterStream_WM.writeASN and yields its
 * inflated content. getSrc steps through the structure in order, discarding the object IDs,
 * version and algorithm, and wraps the embedded octet string in an InflaterInputStream. The
 * constructor keeps that stream in _inflater, and each InputStream method delegates to it.
 */
package wm.EDIINT.util.mime;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

public class BaseInflaterStream_WM extends InputStream {
	protected InputStream _inflater;

	public BaseInflaterStream_WM(InputStream source) throws IOException {
		_inflater = getSrc(source);
	}

	public static InputStream getSrc(InputStream srcStream) throws IOException {
		InputStream retval = null;

		try {
			iaik.asn1.DerInputStream mainStream = new iaik.asn1.DerInputStream(srcStream);
			iaik.asn1.DerInputStream mainSequence = mainStream.readSequence();
			mainSequence.readObjectID();
			iaik.asn1.DerInputStream specDataSeq = mainStream.readContextSpecific();
			iaik.asn1.DerInputStream compressedDataSeq = specDataSeq.readSequence();
			// The version and, below, the algorithm ID are read only to move past them; their
			// values are not compared.
			compressedDataSeq.readInteger().intValue();
			iaik.asn1.DerInputStream compAlgSeq = compressedDataSeq.readSequence();
			compAlgSeq.readObjectID();

			// optional NULL algorithm parameters
			if(compressedDataSeq.nextTag() == 5)
				compressedDataSeq.readNull();

			iaik.asn1.DerInputStream encapContent = compressedDataSeq.readSequence();
			encapContent.readObjectID();
			iaik.asn1.DerInputStream specData = encapContent.readContextSpecific();
			InputStream data = specData.readOctetString();
			// Only the header is parsed here. The content is inflated as the caller reads, so
			// corrupt data surfaces later as a read error.
			retval = new InflaterInputStream(data);
		} catch(IOException e) {
			// The trace is printed and the same exception rethrown, so the constructor fails with
			// the parse error.
			e.printStackTrace();
			throw e;
		}

		return retval;
	}

	@Override
	public int available() throws IOException {
		return _inflater.available();
	}

	@Override
	public void close() throws IOException {
		_inflater.close();
	}

	@Override
	public void mark(int readlimit) {
		_inflater.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return _inflater.markSupported();
	}

	@Override
	public int read() throws IOException {
		return _inflater.read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return _inflater.read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return _inflater.read(b, off, len);
	}

	@Override
	public void reset() throws IOException {
		_inflater.reset();		
	}

	@Override
	public long skip(long n) throws IOException {
		return _inflater.skip(n);
	}
}
