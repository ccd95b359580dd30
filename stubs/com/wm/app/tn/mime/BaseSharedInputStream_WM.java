// Stand-in for the document layer's BaseSharedInputStream_WM: a javax.mail SharedInputStream over
// the stream _src (which a subclass sets, positioned at _start) that ends at _end (-1: its end).
package com.wm.app.tn.mime;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.internet.SharedInputStream;

public abstract class BaseSharedInputStream_WM extends InputStream implements SharedInputStream {
    protected InputStream _src;
    protected long _start;
    protected long _end = -1;
    /** Position in the whole output; a subclass reaches _start by skipping. */
    private long pos;

    protected BaseSharedInputStream_WM(int bufferSize) {
    }

    protected BaseSharedInputStream_WM(long start, long end, int bufferSize) {
        _start = start;
        _end = end;
    }

    /** A new stream over bytes start to end (-1: the end) of the whole output. */
    public abstract BaseSharedInputStream_WM getStream(long start, long end) throws IOException;

    public InputStream newStream(long start, long end) {
        try {
            return getStream(_start + start, end == -1 ? _end : _start + end);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getPosition() {
        return pos - _start;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (_end != -1) {
            len = (int) Math.min(len, _end - pos);
            if (len <= 0) {
                return -1;
            }
        }
        int n = _src.read(b, off, len);
        if (n > 0) {
            pos += n;
        }
        return n;
    }

    public void close() throws IOException {
        _src.close();
    }
}
