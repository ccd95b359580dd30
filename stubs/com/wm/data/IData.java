// Stand-in for the host's IData: an ordered list of key/value pairs, walked by a cursor.
package com.wm.data;

public interface IData {
    IDataCursor getCursor();
}
