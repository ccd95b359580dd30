// Stand-in for the document layer's Config: whether the portal call is an MWS archive query
// (setting wm.host.mwsArchiveQuery); the MWS mode and locale a portal call sets are not kept.
package com.wm.app.tn.util;

public class Config {
    public static boolean isMWSArchiveQuery() {
        return Boolean.getBoolean("wm.host.mwsArchiveQuery");
    }

    public static void setMWS(boolean on) {
        // kept by the real document layer; no job here reads it
    }

    public static void setMWSLocale(String locale) {
        // kept by the real document layer; no job here reads it
    }
}
