// Stand-in for the document layer's SystemLog2: writes each entry, with its level, to standard error.
package com.wm.app.tn.err;

public class SystemLog2 {
    public static void log(int level, String message) {
        System.err.println("[" + level + "] " + message);
    }

    public static void log(int level, Throwable t) {
        log(level, String.valueOf(t));
    }

    public static void logInfo(Throwable t) {
        log(4, t);
    }
}
