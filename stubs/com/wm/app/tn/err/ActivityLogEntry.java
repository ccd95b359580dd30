// Stand-in for the document layer's ActivityLogEntry: one entry of an envelope's activity log.
package com.wm.app.tn.err;

public class ActivityLogEntry {
    private final String briefMessage;

    public ActivityLogEntry(int type, String entryClass, String briefMessage, String fullMessage) {
        this.briefMessage = briefMessage;
    }

    public String getBriefMessage() {
        return briefMessage;
    }
}
