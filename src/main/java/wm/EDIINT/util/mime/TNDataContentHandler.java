/*
 * Content handler that keeps compressed MIME content as raw bytes and passes every other type to
 * encrypted_content_wm. For types mimeUtil._isCompressed accepts, getContent returns the
 * DataSource's input stream, and writeTo copies an InputStream or lets a MimePart write itself.
 * Parse and messaging errors surface as IOException carrying only their message.
 */
package wm.EDIINT.util.mime;

import com.wm.app.tn.mime.encrypted_content_wm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimePart;
import javax.mail.internet.ParseException;

public class TNDataContentHandler extends encrypted_content_wm {
	@Override
	public Object getContent(DataSource ds) throws IOException {
		Object retval = null;
		String ct = ds.getContentType();

		try {
			if(mimeUtil._isCompressed(ct))
				retval = ds.getInputStream();
			else
				retval = super.getContent(ds);
		} catch(ParseException pe) {throw new IOException(pe.getMessage());}

		return retval;
	}

	@Override
	public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
		try {
			if(mimeUtil._isCompressed(mimeType)) {
				// Only an InputStream is copied byte for byte; any other object is cast to
				// MimePart, and a different type throws ClassCastException.
				if(obj instanceof InputStream) {
					byte[] buf = new byte[2048];
					InputStream in = (InputStream)obj;

					int read = in.read(buf);
					// Copies until read returns -1; the input stream is left open for its owner.
					while(read >= 0) {
						os.write(buf, 0, read);
						read = in.read(buf);
					}
				} else
					((MimePart)obj).writeTo(os);
			} else
				super.writeTo(obj, mimeType, os);
		} catch(ParseException pe) {
			throw new IOException(pe.getMessage());
		} catch(MessagingException me) {
			throw new IOException(me.getMessage());
		}
	}
}
