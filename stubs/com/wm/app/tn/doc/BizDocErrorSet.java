// Stand-in for the document layer's error set: the errors recorded on an envelope.
package com.wm.app.tn.doc;

import com.wm.app.tn.err.ActivityLogEntry;

import java.util.ArrayList;
import java.util.List;

public class BizDocErrorSet {
    private final List<ActivityLogEntry> errors = new ArrayList<ActivityLogEntry>();

    public void addError(ActivityLogEntry entry) {
        errors.add(entry);
    }

    public List<ActivityLogEntry> getErrors() {
        return errors;
    }
}
