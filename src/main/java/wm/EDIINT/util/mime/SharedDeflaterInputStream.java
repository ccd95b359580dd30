/*
 * Exposes the compressed form of a SharedInputStream through BaseSharedInputStream_WM. Each
 * instance rebuilds the whole compressed stream from offset 0 of the source with
 * BaseDeflaterStream_WM.getSrc, and getStream makes sub-range views the same way.
 */
package wm.EDIINT.util.mime;

import com.wm.app.tn.mime.BaseSharedInputStream_WM;

import java.io.IOException;

import javax.mail.internet.SharedInputStream;

public class SharedDeflaterInputStream extends BaseSharedInputStream_WM {
	public static final String COMPRESSED_DATA_ID = "1.2.840.113549.1.9.16.1.9";
	public static final String COMPRESSION_ALG_ID = "1.2.840.113549.1.9.16.3.8";

	protected SharedInputStream _srcStream;

	public SharedDeflaterInputStream(SharedInputStream stream) throws IOException {
		super(1024);

		_srcStream = stream;
		_src = BaseDeflaterStream_WM.getSrc(_srcStream.newStream(0, -1));
	}

	protected SharedDeflaterInputStream(SharedInputStream stream, long start, long end) throws IOException {
		super(start, end, 1024);

		_srcStream = stream;
		_src = BaseDeflaterStream_WM.getSrc(_srcStream.newStream(0, -1));
		// The generated stream cannot seek, so a sub-range reaches its start by compressing again
		// from the beginning and skipping _start bytes.
		skip(_start);
	}

	public BaseSharedInputStream_WM getStream(long start, long end) throws IOException {
		BaseSharedInputStream_WM retval = null;

		try {
			retval = new SharedDeflaterInputStream(_srcStream, start, end);
		} catch(Exception e) {
			throw new IOException(e);
		}

		return retval;
	}
}
