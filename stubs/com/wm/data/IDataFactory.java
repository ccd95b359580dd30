// Stand-in for the host's IDataFactory: makes empty or filled IData.
package com.wm.data;

import com.wm.util.Values;

public class IDataFactory {
    public static IData create() {
        return new Values();
    }

    public static IData create(Object[][] pairs) {
        IData data = create();
        for (Object[] pair : pairs) {
            ValuesEmulator.put(data, (String) pair[0], pair[1]);
        }
        return data;
    }
}
