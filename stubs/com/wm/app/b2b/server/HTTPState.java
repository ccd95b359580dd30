// Stand-in for the host's HTTPState: the response header and body of an HTTP request.
package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;

import java.io.OutputStream;

public class HTTPState {
    private final HttpHeader responseHeader;
    private final OutputStream response;

    public HTTPState(HttpHeader responseHeader, OutputStream response) {
        this.responseHeader = responseHeader;
        this.response = response;
    }

    public HttpHeader getResponseHeader() {
        return responseHeader;
    }

    public OutputStream getResponse() {
        return response;
    }
}
