package wm.EDIINT.util.mime;

import com.wm.app.tn.err.SystemLog2;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.zip.DeflaterOutputStream;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;

public class mimeUtil {
	
	/**
	 * Left out when a whole MimeMessage is written into the compressed stream.
	 */
	public static final String[] HEADERS_NOT_TO_COPY = { "Message-ID",
		"Mime-Version" };
	
	public static final boolean _isCompressed(String contentType)
	throws ParseException {

		boolean compressed = false;
		
		ContentType ct = new ContentType(contentType);
		String primType = ct.getPrimaryType().toLowerCase();
		String subType = ct.getSubType().toLowerCase();
		String bt = ct.getBaseType();

		if (bt != null && primType.equalsIgnoreCase("application")
				&& (subType.length() > 0 &&
				subType.lastIndexOf("pkcs7-mime") >= 0)) {

			ParameterList pl = ct.getParameterList();
			String stype = pl.get("smime-type");

			if (stype != null && stype.equalsIgnoreCase("compressed-data"))
				compressed = true;
		}
		return compressed;
	}
	
	public static InputStream getCompressedPartStream(final MimePart part)
	throws IOException {

		final PipedOutputStream pout = new PipedOutputStream();
		final DeflaterOutputStream deflate = new DeflaterOutputStream(pout);
		// The reader must be connected before the thread starts writing, or the first write to the
		// pipe fails.
		final BaseDeflaterStream_WM.FailingPipedInputStream pin = new BaseDeflaterStream_WM.FailingPipedInputStream(pout);

		// Deflates the part into the pipe on a separate thread; the caller reads from pin.
		Thread t = new Thread(new Runnable() {
			public void run() {

				try {
					if (part instanceof MimeMessage) {
						((MimeMessage)part).writeTo(deflate, HEADERS_NOT_TO_COPY);
					}
					else {
						part.writeTo(deflate);
					}
					// close() writes the remaining deflated bytes and the zlib trailer, without
					// which the reader would get a truncated stream, and releases the deflater.
					deflate.close();

				} catch (Exception e) {
					SystemLog2.log(6, e);
					pin.failure = new IOException(e);
				} finally {
					try {
						// Closing the pipe is what lets the reader see end of stream; it runs even
						// after a failed write, so the caller gets the failure instead of
						// blocking forever.
						pout.close();
					}
					catch (IOException ignore) {
					}
				}
			}
		}, "wm.EDIINT.util.getPartStream");

		t.start();
		return pin;
	}
}
