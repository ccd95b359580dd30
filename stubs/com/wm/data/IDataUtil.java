// Stand-in for the host's IDataUtil: reads a value through a cursor.
package com.wm.data;

public class IDataUtil {
    public static String getString(IDataCursor c, String key) {
        return c.first(key) && c.getValue() instanceof String ? (String) c.getValue() : null;
    }
}
