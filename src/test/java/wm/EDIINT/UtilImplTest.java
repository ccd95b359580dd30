package wm.EDIINT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

import wm.EDIINT.doc.EDIINTEnvelopeConstants;
import wm.EDIINT.resources.EDIINTRes;
import wm.EDIINT.util.EDIINTBundleUtil;

public class UtilImplTest extends HostFixture {
    @Test
    public void findKeyIgnoresCaseAndStartsAgainForEachKey() {
        IDataCursor c = IDataFactory.create(new Object[][]{{"AS2-From", "a"}, {"Message-ID", "m"}, {"content-type", "t"}}).getCursor();
        assertTrue(utilImpl.findKey(c, "message-id"));
        assertEquals("m", c.getValue());
        assertTrue(utilImpl.findKey(c, "as2-from"));
        assertEquals("a", c.getValue());
        assertTrue(utilImpl.findKey(c, "Content-Type"));
        assertEquals("t", c.getValue());
        assertFalse(utilImpl.findKey(c, "To"));
    }

    @Test
    public void headerValueHelpers() {
        assertEquals(16, utilImpl.getSepIndex("multipart/signed; protocol=x", 0));
        assertEquals(3, utilImpl.getSepIndex("a;b;c", 2));
        assertEquals(-1, utilImpl.getSepIndex("text/plain", 0));
        assertEquals("ann@x.example", utilImpl.getEmailAddress("Ann <ann@x.example>"));
        assertEquals("ann@x.example", utilImpl.getEmailAddress("ann@x.example"));
        assertNull(utilImpl.getEmailAddress(null));
    }

    @Test
    public void restartSettersTakeValidValuesDefaultInvalidOnesAndKeepOnNull() throws Exception {
        utilImpl.setRetryCount("7");
        utilImpl.setRetryCount(null);
        assertEquals("7", System.getProperty(EDIINTEnvelopeConstants.AS2RESTART_RETRY_COUNT));
        utilImpl.setRetryCount("-1");
        assertEquals("5", System.getProperty(EDIINTEnvelopeConstants.AS2RESTART_RETRY_COUNT));
        utilImpl.setRetryInterval("0");
        assertEquals("0", System.getProperty(EDIINTEnvelopeConstants.AS2RESTART_RETRY_INTERVAL));
        utilImpl.setRetryInterval("soon");
        assertEquals("2", System.getProperty(EDIINTEnvelopeConstants.AS2RESTART_RETRY_INTERVAL));

        File folder = Files.createTempDirectory("restart").toFile();
        utilImpl.setAs2RestartTempPath(folder.getPath());
        utilImpl.setAs2RestartTempPath(null);
        assertEquals(folder.getPath(), System.getProperty(EDIINTEnvelopeConstants.AS2RESTART_TEMPFILE_LOCATION));
        utilImpl.setAs2RestartTempPath(File.createTempFile("not", ".folder").getPath());
        assertEquals(EDIINTEnvelopeConstants.AS2RESTART_DEFAULT_TEMPFILE_LOCATION, System.getProperty(EDIINTEnvelopeConstants.AS2RESTART_TEMPFILE_LOCATION));
        utilImpl.setAs2RestartTempPath(folder.getPath());
        utilImpl.setAs2RestartTempPath(" ");
        assertEquals(EDIINTEnvelopeConstants.AS2RESTART_DEFAULT_TEMPFILE_LOCATION, System.getProperty(EDIINTEnvelopeConstants.AS2RESTART_TEMPFILE_LOCATION));
    }

    @Test
    public void writePropertiesToFileKeepsTheVersionAndFailsWithoutAFolder() throws Exception {
        File dir = Files.createTempDirectory("config").toFile();
        FileWriter w = new FileWriter(new File(dir, "properties.cnf"));
        w.write("wm.EDIINT.version=9.0\nold=gone\n");
        w.close();
        System.setProperty("wm.host.configDir", dir.getPath());
        Properties p = new Properties();
        p.setProperty("x", "y");
        utilImpl.writePropertiesToFile(p);
        Properties written = utilImpl.loadProperties(new File(dir, "properties.cnf"));
        assertEquals("y", written.getProperty("x"));
        assertEquals("9.0", written.getProperty("wm.EDIINT.version"));
        assertNull(written.getProperty("old"));

        System.setProperty("wm.host.configDir", new File(dir, "missing").getPath());
        try {
            utilImpl.writePropertiesToFile(p);
            fail();
        } catch (ServiceException expected) {
            // the folder is missing
        }
    }

    @Test
    public void formatFillsTheMessageAndAppendsTheKey() {
        EDIINTRes res = new EDIINTRes();
        assertEquals("Invalid input - x.\t[EDIINT.000001.000003] ", EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "x"));
        assertEquals("Invalid input - x.", EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "x", false));
        assertEquals("EDIINT.999999.999999", EDIINTBundleUtil.format(res, "EDIINT.999999.999999"));
        assertEquals("EDIINT.000001.000003", EDIINTBundleUtil.format(null, "EDIINT.000001.000003", "x"));
    }
}
