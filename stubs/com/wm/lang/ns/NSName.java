// Stand-in for the host's NSName: a service name "folder:service".
package com.wm.lang.ns;

public class NSName {
    private final String folder;
    private final String service;

    private NSName(String folder, String service) {
        this.folder = folder;
        this.service = service;
    }

    public static NSName create(String fullName) {
        int colon = fullName.lastIndexOf(':');
        return new NSName(fullName.substring(0, colon), fullName.substring(colon + 1));
    }

    public String getInterfaceName() {
        return folder;
    }

    public String getNodeName() {
        return service;
    }

    public String toString() {
        return folder + ":" + service;
    }
}
