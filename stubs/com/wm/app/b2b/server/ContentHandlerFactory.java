// Stand-in for the host's ContentHandlerFactory: makes the handler registered for a Content-Type.
package com.wm.app.b2b.server;

public abstract class ContentHandlerFactory {
    public abstract ContentHandler create();
}
