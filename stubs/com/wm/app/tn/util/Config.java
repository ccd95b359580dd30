// Stand-in for the document layer's Config: whether the portal call is an MWS archive query
// (setting wm.host.mwsArchiveQuery), and the MWS mode and locale a portal call sets.
package com.wm.app.tn.util;

public class Config {
    private static boolean mws;
    private static String mwsLocale;

    public static boolean isMWSArchiveQuery() {
        return Boolean.getBoolean("wm.host.mwsArchiveQuery");
    }

    public static void setMWS(boolean on) {
        mws = on;
    }

    public static void setMWSLocale(String locale) {
        mwsLocale = locale;
    }
}
