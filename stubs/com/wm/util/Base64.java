// Stand-in for the host's Base64 helper, handed on to java.util.Base64 (UTF-8 text).
package com.wm.util;

import java.nio.charset.StandardCharsets;

public class Base64 {
    /** Encodes the text's UTF-8 bytes; with lineBreaks the output is cut into MIME lines. */
    public static String encode(String text, boolean lineBreaks) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return lineBreaks ? java.util.Base64.getMimeEncoder().encodeToString(bytes)
                : java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
