// Stand-in for the host's IDataXMLCoder: writes an IData as XML, nested IData as records, arrays
// as lists (of records for IData[], else of values).
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.IOException;
import java.lang.reflect.Array;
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

    /** A record for an IData, a list for an array (IData[] as records), else a value. */
    private static void append(StringBuilder sb, String name, Object value) {
        String attr = name == null ? "" : " name=\"" + escape(name) + "\"";
        if (value instanceof IData) {
            sb.append("<record").append(attr).append(">");
            IDataCursor c = ((IData) value).getCursor();
            for (boolean more = c.first(); more; more = c.next()) {
                append(sb, c.getKey(), c.getValue());
            }
            sb.append("</record>");
        } else if (value != null && value.getClass().isArray()) {
            sb.append("<list").append(attr).append(">");
            for (int i = 0; i < Array.getLength(value); i++) {
                append(sb, null, Array.get(value, i));
            }
            sb.append("</list>");
        } else {
            sb.append("<value").append(attr).append(">").append(escape(String.valueOf(value))).append("</value>");
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
