// Stand-in for the host's ProtocolInfoIf: the protocol properties of a request ("transport",
// "Res_Header", and those a reverse invoke sets).
package com.wm.app.b2b.server;

import java.util.HashMap;
import java.util.Map;

public class ProtocolInfoIf {
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public Object getProtocolProperty(String name) {
        return properties.get(name);
    }

    public void setProtocolProperty(String name, Object value) {
        properties.put(name, value);
    }
}
