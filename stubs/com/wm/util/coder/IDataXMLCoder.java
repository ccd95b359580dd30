// Stand-in for the host's IDataXMLCoder: writes an IData as XML, nested IData as records.
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class IDataXMLCoder {
    /** The XML of the IData in UTF-8; null for a null IData. */
    public byte[] encodeToBytes(IData data) throws IOException {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        append(sb, null, data);
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void append(StringBuilder sb, String name, IData data) {
        sb.append(name == null ? "<record>" : "<record name=\"" + escape(name) + "\">");
        IDataCursor c = data.getCursor();
        for (boolean more = c.first(); more; more = c.next()) {
            Object value = c.getValue();
            if (value instanceof IData) {
                append(sb, c.getKey(), (IData) value);
            } else {
                sb.append("<value name=\"").append(escape(c.getKey())).append("\">")
                        .append(escape(String.valueOf(value))).append("</value>");
            }
        }
        sb.append("</record>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
