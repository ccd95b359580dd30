// Stand-in for the host's Server: the package config folder (setting wm.host.configDir, default
// config/) and the content handlers registered by Content-Type.
package com.wm.app.b2b.server;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Server {
    private static final Map<String, ContentHandlerFactory> handlers = new ConcurrentHashMap<String, ContentHandlerFactory>();

    public static Resources getResources() {
        return new Resources();
    }

    public static class Resources {
        public File getPackageConfigDir(String packageName) {
            return new File(System.getProperty("wm.host.configDir", "config"));
        }
    }

    public static void registerContentHandler(String contentType, ContentHandlerFactory factory) {
        handlers.put(contentType.toLowerCase(), factory);
    }

    /** The handler registered for the base type of a Content-Type value, else the default one. */
    public static ContentHandler getContentHandler(String contentType) {
        String base = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
        ContentHandlerFactory factory = handlers.get(base);
        return factory == null ? new ContentHandler_Default() : factory.create();
    }
}
