// Stand-in for the document layer's RoleBasedAccess: grants the functional privileges named in
// the setting wm.host.privileges (comma-separated), and no others.
package com.wm.app.tn.portal;

import java.util.Arrays;

public class RoleBasedAccess {
    public static boolean testFunctionalPrivilege(String privilege) {
        return Arrays.asList(System.getProperty("wm.host.privileges", "").split("\\s*,\\s*")).contains(privilege);
    }
}
