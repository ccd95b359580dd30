package wm.EDIINT;

import java.io.IOException;
import java.io.InputStream;

/**
 * In cases where we know the request headers and stream is in an inputstream we
 * need a wrapper that will alllow the remaining portions to be read from the
 * original stream.
 *
 */
public class SequenceInputStream extends InputStream {
    /** The first of the two input streams. */
    InputStream in1;
    /** The second of the two input streams. */
    InputStream in2;
    /** The input stream we are currently reading. */
    InputStream in;

    /**
     * Reads s1 to its end, then s2. close closes both.
     */
    public SequenceInputStream(InputStream s1, InputStream s2) {
        in1 = s1;
        in2 = s2;
        in = in1;
    }

    /**
     * Only the single-byte read is overridden, so the inherited bulk reads come through here one
     * byte at a time.
     */
    public int read() throws IOException {
        int c = in.read();
        if (c != -1) {
            return c;
        }
        if (in == in1) {
            in1.close(); // does nothing
            in = in2;
            // Recurses at most once, since in2 stays current after the switch.
            return read();
        }
        // done with all strams, return EOF
        return (-1);
    }

    public void close() throws IOException {
        in1.close();
        in2.close();
    }

    public int available() throws IOException {
        if (in == null) {
            return (0);
        }
        return in.available();
    }
}
