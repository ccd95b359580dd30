// Stand-in for the document layer's PortalUtils: adds a message record (severity, code, message)
// to the list "messages" of a portal service response.
package com.wm.app.tn.portal;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.Arrays;

public class PortalUtils {
    public static IData addToSvcResponse(IData svcResponse, int severity, String code, String message, Object detail) {
        IData[] messages = (IData[]) ValuesEmulator.get(svcResponse, "messages");
        messages = messages == null ? new IData[1] : Arrays.copyOf(messages, messages.length + 1);
        messages[messages.length - 1] = IDataFactory.create(new Object[][]{
                {"severity", Integer.valueOf(severity)}, {"code", code}, {"message", message}});
        ValuesEmulator.put(svcResponse, "messages", messages);
        return svcResponse;
    }
}
