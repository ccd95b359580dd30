// Stand-in for the host's ServiceException: how a service reports failure.
package com.wm.app.b2b.server;

public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
