// Stand-in for the host's IDataCursor: a position in an IData's ordered list of key/value pairs.
package com.wm.data;

public interface IDataCursor {
    boolean first();

    boolean first(String key);

    boolean next();

    String getKey();

    Object getValue();

    boolean hasMoreData();

    boolean delete();

    void insertAfter(String key, Object value);

    void destroy();
}
