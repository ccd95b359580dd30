package wm.EDIINT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

import wm.EDIINT.portal.adminImpl;
import wm.EDIINT.util.EDIINTConfigManager;

/**
 * Tests the admin property service adminImpl.property: viewing and changing settings, its
 * privilege checks and the parameters other packages register. Each test starts from a fresh copy
 * of config/properties.cnf with a version line added. It sets privileges and user through
 * wm.host.* system properties, then calls the service directly or over HTTP.
 */
public class AdminTest extends HostFixture {
    private File propFile;

    @Before
    public void copySettings() throws Exception {
        // A temporary folder per test keeps changes away from config/properties.cnf.
        File dir = Files.createTempDirectory("admin-config").toFile();
        propFile = new File(dir, "properties.cnf");
        // wm.EDIINT.version=9.0 is prepended so the tests can check that the version survives a
        // change and stays out of the view; ISO-8859-1 is the encoding Properties files use.
        Files.write(propFile.toPath(), ("wm.EDIINT.version=9.0\n"
                + new String(Files.readAllBytes(Paths.get("config/properties.cnf")), "ISO-8859-1")).getBytes("ISO-8859-1"));
        // The tests expect the service to use this folder and read propFile to see what it wrote.
        System.setProperty("wm.host.configDir", dir.getPath());
    }

    /**
     * Runs the service on a pipeline holding both inputs and returns that pipeline, where message
     * and settings come back.
     */
    private static IData property(String action, String settings) throws Exception {
        IData pipeline = IDataFactory.create(new Object[][]{{"action", action}, {"settings", settings}});
        adminImpl.property(pipeline);
        return pipeline;
    }

    @Test
    public void viewListsTheSettingsInEffectOrTheFile() throws Exception {
        System.setProperty("wm.host.privileges", "fp_view_tn_props");
        // A null action behaves as a view: an empty message and the settings listed one per line.
        IData out = property(null, null);
        assertEquals("", ValuesEmulator.getString(out, "message"));
        assertTrue(ValuesEmulator.getString(out, "settings").contains("wm.EDIINT.receiverURLs=/invoke/wm.EDIINT/receive\n"));

        // With the file's keys gone from the system properties, the view still shows the file's
        // SMTP host but never the version entry.
        for (Object key : utilImpl.loadProperties(propFile).keySet()) {
            System.getProperties().remove(key);
        }
        String settings = ValuesEmulator.getString(property("view", null), "settings");
        assertTrue(settings.contains("wm.EDIINT.SMTPHost=smtp.company.com\n"));
        assertFalse(settings.contains("wm.EDIINT.version"));

        // Without fp_view_tn_props the view fails with a message naming the user and the error
        // key, and no settings are returned.
        System.setProperty("wm.host.privileges", "");
        System.setProperty("wm.host.user", "viewer");
        out = property("view", null);
        assertTrue(ValuesEmulator.getString(out, "message").startsWith("Error "));
        assertTrue(ValuesEmulator.getString(out, "message").contains("\"viewer\""));
        assertTrue(ValuesEmulator.getString(out, "message").contains("EDIINT.000005.000009"));
        assertNull(ValuesEmulator.get(out, "settings"));
    }

    @Test
    public void changeAppliesTheSubmittedLinesToTheSystemAndTheFile() throws Exception {
        System.setProperty("wm.host.privileges", "fp_edit_tn_props");
        // The submission mixes CRLF endings, a blank line and a retry count that is not a number.
        IData out = property("change", "wm.EDIINT.SMTPHost=mail.example\r\n\r\nwm.EDIINT.receiverURLs=/invoke/a?b=c\r\n"
                + "wm.EDIINT.AS2RestartRetryCount=abc\r\n");
        assertTrue(ValuesEmulator.getString(out, "message").contains("EDIINT.000005.000006"));
        Properties file = utilImpl.loadProperties(propFile);
        assertEquals("mail.example", System.getProperty("wm.EDIINT.SMTPHost"));
        assertEquals("mail.example", file.getProperty("wm.EDIINT.SMTPHost"));
        assertEquals("/invoke/a?b=c", file.getProperty("wm.EDIINT.receiverURLs"));
        // abc is not a whole number, so the retry count falls back to 5 in both places.
        assertEquals("5", System.getProperty("wm.EDIINT.AS2RestartRetryCount"));
        assertEquals("5", file.getProperty("wm.EDIINT.AS2RestartRetryCount"));
        // A setting left out of the submission is removed from the system and the file.
        assertNull(System.getProperty("wm.EDIINT.waitInSeconds"));
        assertNull(file.getProperty("wm.EDIINT.waitInSeconds"));
        // persistInTNAndFileSystem is expected as false in the system yet is not written to the
        // file.
        assertEquals("false", System.getProperty("wm.EDIINT.persistInTNAndFileSystem"));
        assertNull(file.getProperty("wm.EDIINT.persistInTNAndFileSystem"));
        // The version entry stays in the file though it was not submitted.
        assertEquals("9.0", file.getProperty("wm.EDIINT.version"));
        assertTrue(ValuesEmulator.getString(out, "settings").contains("wm.EDIINT.SMTPHost=mail.example\n"));
    }

    @Test
    public void extraParametersOfOtherPackages() throws Exception {
        // A parameter registered by another package is listed first in the view and can be
        // changed.
        EDIINTConfigManager.addAllowedConfigParameter("other.package.setting");
        System.setProperty("other.package.setting", "v");
        System.setProperty("wm.host.privileges", "fp_view_tn_props,fp_edit_tn_props");
        assertTrue(ValuesEmulator.getString(property("view", null), "settings").startsWith("other.package.setting=v\n"));

        // unknown.setting is neither known nor registered, so it is not applied.
        property("change", "other.package.setting=w\nunknown.setting=z\n");
        assertEquals("w", System.getProperty("other.package.setting"));
        assertEquals("w", utilImpl.loadProperties(propFile).getProperty("other.package.setting"));
        assertNull(System.getProperty("unknown.setting"));

        // A change that omits the extra parameter clears it from the system properties.
        property("change", "wm.EDIINT.SMTPHost=mail.example\n");
        assertNull(System.getProperty("other.package.setting"));
    }

    @Test
    public void changeIsRefusedWithoutTheFileOrThePrivilege() throws Exception {
        // The file's bytes are kept to prove that refused changes leave it untouched.
        byte[] before = Files.readAllBytes(propFile.toPath());
        // Without fp_edit_tn_props the change is refused with EDIINT.000005.000010.
        IData out = property("change", "wm.EDIINT.SMTPHost=refused\n");
        assertTrue(ValuesEmulator.getString(out, "message").startsWith("Error "));
        assertTrue(ValuesEmulator.getString(out, "message").contains("EDIINT.000005.000010"));

        System.setProperty("wm.host.privileges", "fp_edit_tn_props");
        // With the privilege but a config folder that does not exist, the change fails with
        // EDIINT.000005.000007, and neither the system value nor the file changes.
        System.setProperty("wm.host.configDir", propFile.getParent() + File.separator + "missing");
        out = property("change", "wm.EDIINT.SMTPHost=refused\n");
        assertTrue(ValuesEmulator.getString(out, "message").contains("EDIINT.000005.000007"));
        assertEquals("smtp.company.com", System.getProperty("wm.EDIINT.SMTPHost"));
        assertEquals(new String(before), new String(Files.readAllBytes(propFile.toPath())));
    }

    @Test
    public void settingsOverHttp() throws Exception {
        System.setProperty("wm.host.privileges", "fp_view_tn_props,fp_edit_tn_props");
        // The service is reached by its /invoke path: a GET with no action lists the settings, and
        // a form POST applies a change.
        assertTrue(http("GET", "/invoke/wm.EDIINT.portal.adminImpl/property", "", null).contains("wm.EDIINT.receiverURLs=/invoke/wm.EDIINT/receive"));
        String form = "action=change&settings=" + URLEncoder.encode("wm.EDIINT.SMTPHost=over.http\nwm.EDIINT.receiverURLs=/invoke/wm.EDIINT/receive\n", "UTF-8");
        http("POST", "/invoke/wm.EDIINT.portal.adminImpl/property", "Content-Type: application/x-www-form-urlencoded\r\n", form);
        assertEquals("over.http", System.getProperty("wm.EDIINT.SMTPHost"));
    }
}
