// Stand-in for the host's Values: the one IData of the stand-ins, an ordered list of key/value
// pairs with case-sensitive keys (a key may stand twice), and its cursor.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.List;

public class Values implements IData {
    private final List<String> keys = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();

    public static Values use(IData data) {
        return (Values) data;
    }

    public IData getIData() {
        return this;
    }

    /** Replaces the value of the first entry with this key, else appends one. */
    public void put(String key, Object value) {
        int i = keys.indexOf(key);
        if (i < 0) {
            keys.add(key);
            values.add(value);
        } else {
            values.set(i, value);
        }
    }

    public IDataCursor getCursor() {
        return new IDataCursor() {
            /** The entry the cursor stands on; -1 before the first. */
            int pos = -1;

            public boolean first() {
                pos = 0;
                return hasMoreData();
            }

            public boolean first(String key) {
                int i = keys.indexOf(key);
                if (i >= 0) {
                    pos = i;
                }
                return i >= 0;
            }

            public boolean next() {
                pos++;
                return hasMoreData();
            }

            public String getKey() {
                return keys.get(pos);
            }

            public Object getValue() {
                return values.get(pos);
            }

            public boolean hasMoreData() {
                return pos >= 0 && pos < keys.size();
            }

            /** Removes the entry the cursor stands on; the cursor then stands on the one after it. */
            public boolean delete() {
                if (!hasMoreData()) {
                    return false;
                }
                keys.remove(pos);
                values.remove(pos);
                return true;
            }

            public void insertAfter(String key, Object value) {
                pos = Math.min(pos + 1, keys.size());
                keys.add(pos, key);
                values.add(pos, value);
            }

            public void destroy() {
                pos = -1;
            }
        };
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keys.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(keys.get(i)).append('=').append(values.get(i));
        }
        return sb.append('}').toString();
    }
}
