/*
 * Exposes the inflated content of a compressed SharedInputStream through BaseSharedInputStream_WM.
 * Each instance, including every sub-range from getStream, opens the source from offset 0 and
 * parses it afresh with BaseInflaterStream_WM.getSrc.
 */
package wm.EDIINT.util.mime;

import com.wm.app.tn.mime.BaseSharedInputStream_WM;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.internet.SharedInputStream;

public class SharedInflaterInputStream_WM extends BaseSharedInputStream_WM {
	SharedInputStream _toInflate;

	public SharedInflaterInputStream_WM(SharedInputStream source) throws IOException {
		super(1024);

		_toInflate = source;
		_src = getSrc();
	}

	protected SharedInflaterInputStream_WM(SharedInputStream source, long start, long end) throws IOException {
		super(start, end, 1024);

		_toInflate = source;
		_src = getSrc();
		skip(_start);
	}

	/**
	 * Starts at offset 0 because the ASN.1 header must be parsed before any inflated byte can be
	 * read.
	 */
	protected InputStream getSrc() throws IOException {
		return BaseInflaterStream_WM.getSrc(_toInflate.newStream(0, -1));
	}

	public BaseSharedInputStream_WM getStream(long start, long end) throws IOException {
		BaseSharedInputStream_WM retval = null;

		try {
			retval = new SharedInflaterInputStream_WM(_toInflate, start, end);
		} catch(Exception e) {
			throw new IOException(e);
		}

		return retval;
	}
}
