// Stand-in for the document layer's BizDocTypeException: a document type could not do its work.
package com.wm.app.tn.doc;

public class BizDocTypeException extends Exception {
    public BizDocTypeException(String message) {
        super(message);
    }
}
