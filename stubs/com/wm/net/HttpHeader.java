// Stand-in for the host's HttpHeader: the status line and header fields of an HTTP response.
package com.wm.net;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HttpHeader {
    private final List<String[]> fields = new ArrayList<String[]>();
    private int status = -1;
    private String reason;

    public void addField(String name, String value) {
        fields.add(new String[]{name, value});
    }

    public void clearField(String name) {
        for (Iterator<String[]> it = fields.iterator(); it.hasNext();) {
            if (it.next()[0].equalsIgnoreCase(name)) {
                it.remove();
            }
        }
    }

    public String getFieldValue(String name) {
        for (String[] field : fields) {
            if (field[0].equalsIgnoreCase(name)) {
                return field[1];
            }
        }
        return null;
    }

    public List<String[]> getFields() {
        return fields;
    }

    public void setResponse(int status, String reason) {
        this.status = status;
        this.reason = reason;
    }

    /** The status a service set, -1 when none was set. */
    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }
}
