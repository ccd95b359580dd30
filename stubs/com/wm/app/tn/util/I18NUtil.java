// Stand-in for the document layer's I18NUtil: fills {n} markers through java.text.MessageFormat.
package com.wm.app.tn.util;

import java.text.MessageFormat;

public class I18NUtil {
    public static String getFormatted(String message, String[] params) {
        return MessageFormat.format(message, (Object[]) params);
    }
}
