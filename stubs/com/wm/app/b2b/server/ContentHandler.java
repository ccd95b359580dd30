// Stand-in for the host's ContentHandler: turns a request body into a pipeline and a pipeline
// into a response body.
package com.wm.app.b2b.server;

import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ContentHandler {
    Values getInputValues(InputStream is, InvokeState state) throws IOException;

    void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException;

    String getContentType();
}
