/*
 * Turns any input stream into a readable stream of the compressed ASN.1 structure that writeASN
 * builds, using two background threads and two pipes. getDeflateStream pumps the source through a
 * DeflaterOutputStream into the first pipe. getSrcFromCompressed lets writeASN read that pipe and
 * write the wrapped result into the second. getSrc chains the two, and the constructor stores the
 * end in _deflater, to which every InputStream method delegates. A writer thread's failure reaches
 * the reader through FailingPipedInputStream, after the bytes written before it.
 */
package wm.EDIINT.util.mime;

import com.wm.app.tn.err.SystemLog2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.zip.DeflaterOutputStream;

public class BaseDeflaterStream_WM extends InputStream {
	public static final String COMPRESSED_DATA_ID = "1.2.840.113549.1.9.16.1.9";
	public static final String COMPRESSION_ALG_ID = "1.2.840.113549.1.9.16.3.8";

	protected InputStream _deflater;

	public BaseDeflaterStream_WM(InputStream source) throws IOException {
		_deflater = getSrc(source);
	}

	// Wraps the deflated stream in an ASN.1 compressed-data structure, written on a separate thread
	public static InputStream getSrcFromCompressed(InputStream compressedStream) throws IOException {
		final PipedOutputStream pout = new PipedOutputStream();
		final FailingPipedInputStream pin = new FailingPipedInputStream(pout);

		// The caller reads the pipe, so writing has to happen on another thread. A writer blocks
		// whenever the pipe buffer is full and finishes only as the reader drains or closes its
		// end.
		new Thread(new Runnable() {
			public void run() {
				try {
					writeASN(compressedStream, pout);
				} catch(IOException io) {
					// A write failure is logged and handed to the reader, which gets it after
					// whatever was already written.
					SystemLog2.log(6, io);
					// Set before the finally block closes pout, so a reader that sees end of
					// stream already finds the failure.
					pin.failure = io;
				}
				finally {
					try {
						pout.close();
					} catch(IOException swallow) {}
				}
			}
		}, "SharedDeflaterInputStream").start();

		return pin;
	}

	protected static InputStream getSrc(InputStream ins) throws IOException {
		return getSrcFromCompressed(getDeflateStream(ins));
	}

	public static InputStream getDeflateStream(InputStream in) throws IOException {
		final PipedOutputStream pos = new PipedOutputStream();
		final FailingPipedInputStream pin = new FailingPipedInputStream(pos);

		new Thread(new Runnable() {
			public void run() {
				try {
					DeflaterOutputStream os = new DeflaterOutputStream(pos);

					byte[] buf = new byte[1024];
					int read = in.read(buf, 0, buf.length);
					while(read > 0) {
						os.write(buf, 0, read);
						read = in.read(buf, 0, buf.length);
					}

					// close() flushes the last deflate block and releases the deflater; it also
					// closes pos, which the finally block closes on every path.
					os.close();
				} catch(Exception e) {
					// handed to the reader; the pipe is closed below
					pin.failure = new IOException(e);
				}
				finally {
					try {
						pos.close();
					} catch(IOException swallow) {}
				}
			}
		}, "wm.EDIINT.util.mime:getCompressedStream").start();

		return pin;
	}

	/**
	 * The reading end of a pipe that gets the writing thread's failure, once the bytes written
	 * before it are read, instead of a plain end of stream.
	 */
	static class FailingPipedInputStream extends PipedInputStream {
		/**
		 * Written by a writer thread and read by the reading thread, hence volatile.
		 */
		volatile IOException failure;

		FailingPipedInputStream(PipedOutputStream src) throws IOException {
			super(src);
		}

		@Override
		public synchronized int read() throws IOException {
			int c = super.read();
			// -1 means the writer closed its end; with a failure recorded, this read and each
			// later one throw it instead.
			if(c == -1 && failure != null)
				throw failure;
			return c;
		}
	}

	public static void writeASN(InputStream deflatedStream, OutputStream out) throws IOException {
		// Builds SEQUENCE { COMPRESSED_DATA_ID, [0] SEQUENCE { INTEGER 0, SEQUENCE {
		// COMPRESSION_ALG_ID }, SEQUENCE { pkcs7_data, [0] OCTET STRING of deflated bytes } } },
		// the layout BaseInflaterStream_WM.getSrc reads back.
		iaik.asn1.SEQUENCE mainSequence = new iaik.asn1.SEQUENCE();
		mainSequence.addComponent(new iaik.asn1.ObjectID(COMPRESSED_DATA_ID));

		iaik.asn1.SEQUENCE compDataSequence = new iaik.asn1.SEQUENCE();
		compDataSequence.addComponent(new iaik.asn1.INTEGER(0));

		iaik.asn1.SEQUENCE compAlgSeq = new iaik.asn1.SEQUENCE();
		compAlgSeq.addComponent(new iaik.asn1.ObjectID(COMPRESSION_ALG_ID));
		compDataSequence.addComponent(compAlgSeq);

		iaik.asn1.SEQUENCE encapContent = new iaik.asn1.SEQUENCE();
		encapContent.addComponent(iaik.asn1.ObjectID.pkcs7_data);

		iaik.asn1.OCTET_STRING compData = new iaik.asn1.OCTET_STRING(deflatedStream, 512);
		iaik.asn1.CON_SPEC specData = new iaik.asn1.CON_SPEC(0, compData);
		// Indefinite lengths let the encoding start before the total size of the deflated data is
		// known, which a streamed source cannot give in advance.
		specData.setIndefiniteLength(true);
		encapContent.addComponent(specData);
		encapContent.setIndefiniteLength(true);
		compDataSequence.addComponent(encapContent);
		compDataSequence.setIndefiniteLength(true);
		iaik.asn1.CON_SPEC specDataSeq = new iaik.asn1.CON_SPEC(0, compDataSequence);
		specDataSeq.setIndefiniteLength(true);
		mainSequence.addComponent(specDataSeq);
		mainSequence.setIndefiniteLength(true);
		iaik.asn1.DerCoder.encodeTo(mainSequence, out);
	}

	@Override
	public int available() throws IOException {
		return _deflater.available();
	}

	@Override
	public void close() throws IOException {
		_deflater.close();
	}

	@Override
	public void mark(int readlimit) {
		_deflater.mark(readlimit);
	}

	/**
	 * The wrapped stream is a PipedInputStream, which does not support marks, so this is false and
	 * reset throws.
	 */
	@Override
	public boolean markSupported() {
		return _deflater.markSupported();
	}

	@Override
	public int read() throws IOException {
		return _deflater.read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return _deflater.read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return _deflater.read(b, off, len);
	}

	@Override
	public void reset() throws IOException {
		_deflater.reset();
	}

	@Override
	public long skip(long n) throws IOException {
		return _deflater.skip(n);
	}
}
