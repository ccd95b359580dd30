package wm.EDIINT;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocStore;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import wm.EDIINT.doc.EDIINTEnvelopeConstants;
import wm.EDIINT.resources.EDIINTRes;
import wm.EDIINT.util.EDIINTBundleUtil;

/**
 * Services of the folder wm.EDIINT.util (a Java package of that name exists, so they live here),
 * and the helpers the package's classes share.
 */
public class utilImpl {
    /**
     * Level passed to SystemLog2 for the progress messages of writePropertiesToFile.
     */
    private static final int debugLevel = 6;
    private static EDIINTRes res = new EDIINTRes();

    /**
     * wm.EDIINT.util:getProfileFromTN. In: ID, IDType (TNExternalID) and preferredIDType, the
     * external ID type; out, in the same IData: TNInternalID of the partner that has that external ID.
     */
    public static final void getProfileFromTN(IData pipeline) throws ServiceException {
        String id = ValuesEmulator.getString(pipeline, "ID");
        // No ID skips the lookup. No match leaves TNInternalID out, or as it was if the pipeline
        // already held one.
        String internalId = id == null ? null : BizDocStore.getInternalId(ValuesEmulator.getString(pipeline, "preferredIDType"), id);
        if (internalId != null) {
            ValuesEmulator.put(pipeline, "TNInternalID", internalId);
        }
    }

    /**
     * wm.EDIINT.util:canRestart. In: internalId; out: canRestart, true for a kept AS2 envelope with
     * an ETag and a delivery URI while AS2 restart is enabled.
     */
    public static final void canRestart(IData pipeline) throws ServiceException {
        BizDocEnvelope bde = BizDocStore.get(ValuesEmulator.getString(pipeline, "internalId"));
        // An unknown internalId, any missing attribute or restart switched off gives false. The
        // switch is read at each call, so a changed system property applies to the next call.
        boolean canRestart = bde != null
                && "AS2".equals(bde.getStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_MESSAGETYPE))
                && bde.getStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_ETAG) != null
                && bde.getStringValue(EDIINTEnvelopeConstants.EDIINT_ENV_ATTR_DELIVERY_URI) != null
                && Boolean.parseBoolean(System.getProperty(EDIINTEnvelopeConstants.AS2RESTART_ENABLED, EDIINTEnvelopeConstants.AS2RESTART_DEFAULT_ENABLED));
        ValuesEmulator.put(pipeline, "canRestart", Boolean.valueOf(canRestart));
    }

    /**
     * Moves the cursor to the first entry whose key equals key, ignoring case.
     *
     * @return true if there is one
     */
    public static boolean findKey(IDataCursor c, String key) {
        // Keys are checked in cursor order, so among keys differing only in case the first wins.
        // An empty IData gives false.
        for (boolean more = c.first(); more; more = c.next()) {
            if (key.equalsIgnoreCase(c.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The bare address of a mail header value: "Ann <ann@x.example>" gives "ann@x.example".
     */
    public static String getEmailAddress(String value) {
        if (value == null) {
            return null;
        }
        int start = value.indexOf('<');
        // The search for '>' starts after '<', so a '>' earlier in the text cannot end the
        // address.
        int end = value.indexOf('>', start + 1);
        return start >= 0 && end > start ? value.substring(start + 1, end).trim() : value.trim();
    }

    /**
     * The index of the first ';' at or after from, -1 when there is none.
     */
    public static int getSepIndex(String value, int from) {
        return value.indexOf(';', from);
    }

    /**
     * Appends the text's bytes, ISO-8859-1 as HTTP headers are.
     */
    public static void writeToBA(ByteArrayOutputStream bos, String text) {
        // ISO-8859-1 gives one byte per char; chars above 0xFF come out as '?'.
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        bos.write(bytes, 0, bytes.length);
    }

    public static void setRetryCount(String count) {
        setWholeNumber(count, EDIINTEnvelopeConstants.AS2RESTART_RETRY_COUNT, EDIINTEnvelopeConstants.AS2RESTART_DEFAULT_RETRY_COUNT, "EDIINT.000004.000008");
    }

    public static void setRetryInterval(String seconds) {
        setWholeNumber(seconds, EDIINTEnvelopeConstants.AS2RESTART_RETRY_INTERVAL, EDIINTEnvelopeConstants.AS2RESTART_DEFAULT_RETRY_INTERVAL, "EDIINT.000004.000009");
    }

    /**
     * Sets the property to a whole number of 0 or more; anything else is logged and the default
     * is set. null leaves the property as it is.
     */
    private static void setWholeNumber(String value, String property, String defaultValue, String errorKey) {
        // null means "not given": the setting keeps its value and nothing is logged.
        if (value == null) {
            return;
        }
        try {
            // The value is trimmed before parsing and storing, so " 7 " is kept as "7". "-1",
            // "abc" and numbers past Integer.MAX_VALUE such as "3000000000" fall through to the
            // log and the default.
            if (Integer.parseInt(value.trim()) >= 0) {
                System.setProperty(property, value.trim());
                return;
            }
        } catch (NumberFormatException e) {
            // logged below
        }
        // Reached for a negative number or a parse failure. The key names the setting whose value
        // was refused.
        SystemLog2.log(1, EDIINTBundleUtil.format(res, errorKey, value));
        System.setProperty(property, defaultValue);
    }

    /**
     * Sets the AS2 restart folder; a blank path or one naming a file that is not a folder is logged
     * and the default is set. null leaves it as it is.
     */
    public static void setAs2RestartTempPath(String path) {
        if (path == null) {
            return;
        }
        File folder = new File(path.trim());
        // A path that does not exist yet is accepted. Only a blank path or an existing non-folder
        // is refused.
        if (path.trim().length() == 0 || (folder.exists() && !folder.isDirectory())) {
            SystemLog2.log(1, EDIINTBundleUtil.format(res, "EDIINT.000004.000010", path));
            path = EDIINTEnvelopeConstants.AS2RESTART_DEFAULT_TEMPFILE_LOCATION;
        }
        System.setProperty(EDIINTEnvelopeConstants.AS2RESTART_TEMPFILE_LOCATION, path.trim());
    }

    /**
     * Writes the properties to properties.cnf in the package config folder, keeping the
     * wm.EDIINT.version entry the file has.
     */
    public static void writePropertiesToFile(Properties p) throws ServiceException {
        SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000004"));
        File propFile = getPropertiesFile();
        try {
            // The version is read before the FileOutputStream below truncates the file. Reading it
            // afterwards would lose it.
            String version = propFile.exists() ? loadProperties(propFile).getProperty("wm.EDIINT.version") : null;
            // A version the caller passes wins over the file's. p itself gains the entry.
            if (version != null && !p.containsKey("wm.EDIINT.version")) {
                p.setProperty("wm.EDIINT.version", version);
            }
            OutputStream out = new FileOutputStream(propFile);
            try {
                // store writes the ISO-8859-1 escaped form that loadProperties reads back.
                p.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Logged at level 0 and rethrown, so the caller sees the failure as well as the log.
            SystemLog2.log(0, EDIINTBundleUtil.format(res, "EDIINT.000005.000005", e.getMessage()));
            throw new ServiceException(e);
        }
    }

    public static File getPropertiesFile() {
        return new File(Server.getResources().getPackageConfigDir("WmEDIINT"), "properties.cnf");
    }

    public static Properties loadProperties(File propFile) throws IOException {
        Properties p = new Properties();
        // A missing file throws FileNotFoundException, so callers check exists() first.
        InputStream in = new FileInputStream(propFile);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }
}
