// Stand-in for the host's ValuesEmulator: get and put by key on any IData, through its cursor.
package com.wm.data;

import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class ValuesEmulator {
    public static Object get(IData data, String key) {
        if (data == null) {
            return null;
        }
        IDataCursor c = data.getCursor();
        return c.first(key) ? c.getValue() : null;
    }

    public static String getString(IData data, String key) {
        Object o = get(data, key);
        return o instanceof String ? (String) o : null;
    }

    public static boolean getBoolean(IData data, String key) {
        Object o = get(data, key);
        return o instanceof Boolean ? (Boolean) o : Boolean.parseBoolean(String.valueOf(o));
    }

    /**
     * A non-Values IData throws ClassCastException here; the host's ValuesEmulator takes any
     * IData.
     */
    public static void put(IData data, String key, Object value) {
        ((Values) data).put(key, value);
    }

    public static String[] getKeys(IData data) {
        List<String> keys = new ArrayList<String>();
        IDataCursor c = data.getCursor();
        for (boolean more = c.first(); more; more = c.next()) {
            keys.add(c.getKey());
        }
        return keys.toArray(new String[0]);
    }

    public static Enumeration<String> keys(IData data) {
        return Collections.enumeration(java.util.Arrays.asList(getKeys(data)));
    }
}
