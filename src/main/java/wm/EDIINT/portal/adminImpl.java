/*
 * Serves a settings page for the EDIINT package, in both a view mode and a change mode, through a
 * service pipeline. In change mode it first checks that properties.cnf exists and is writable and
 * that the caller may edit. It then parses the submitted newline-separated key=value text and
 * applies each recognised key to JVM system properties, setting it or removing it. Last, it has
 * utilImpl write the collected values to disk. Both modes end by rebuilding the "settings" text
 * from the system properties, and they read properties.cnf directly only when that text comes out
 * empty. The JVM system properties are the state shared with the rest of the package.
 */
package wm.EDIINT.portal;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import wm.EDIINT.resources.EDIINTRes;
import wm.EDIINT.util.EDIINTBundleUtil;
import wm.EDIINT.util.EDIINTConfigManager;

public class adminImpl
{

	/**
	 * Log level used for the refusal and error messages below, while a failed lookup of the
	 * allowed-parameter list is logged at level 0.
	 */
	public static final int debugLevel = 6;

	/**
	 * Message bundle whose keys are formatted through EDIINTBundleUtil into log entries and
	 * pipeline messages.
	 */
	private static EDIINTRes res = new EDIINTRes();

	/**
	 * Reads "action" and, for a change, "settings" from the pipeline, and writes back "message"
	 * plus, unless it returns early, the rebuilt "settings".
	 */
	public final static void property(IData pipeline) throws ServiceException
	{
		String action = ValuesEmulator.getString(pipeline, "action");

		// Starts as an immutable empty set, so that if the lookup below fails, both loops over the
		// allowed parameters do nothing and any extra keys in the submitted text are dropped.
		Collection<String> allowedConfigParameters = Collections.emptySet();

		// Used here only for the existence and write checks, the path shown in messages and the
		// read fallback at the end, while the actual write goes through utilImpl.
		File propFile = new File(Server.getResources().getPackageConfigDir("WmEDIINT"),
				"properties.cnf");
		try
		{
			// A failure is logged and leaves the allowed-parameter list empty.
			allowedConfigParameters = EDIINTConfigManager.getAllowedConfigParameters();
		}
		catch (Exception e)
		{
			SystemLog2.log(0, e);
		}

		// Only the exact string "change" edits settings, and any other action, including null,
		// takes the view branch.
		if ("change".equals(action))
		{
			// The checks run in order: existence, then writability, then the edit privilege. Each
			// failure logs, puts "Error " plus the formatted text into "message" and returns
			// without setting "settings".
			if (!propFile.exists())
			{
				SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000007",
						propFile.getPath()));
				String msg = EDIINTBundleUtil.format(res, "EDIINT.000005.000007", propFile.getPath());
				ValuesEmulator.put(pipeline, "message", "Error " + msg);
				return;
			}
			if (!propFile.canWrite())
			{
				SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000008",
						propFile.getPath()));
				String msg = EDIINTBundleUtil.format(res, "EDIINT.000005.000008", propFile.getPath());
				ValuesEmulator.put(pipeline, "message", "Error " + msg);
				return;
			}
			// The edit privilege is tested only after both file checks have passed.
			boolean allow = RoleBasedAccess.testFunctionalPrivilege("fp_edit_tn_props");
			if (!allow)
			{
				SystemLog2.log(debugLevel, EDIINTBundleUtil.format(
						res,
						"EDIINT.000005.000010",
						new String[]
						{ InvokeState.getCurrentUser().getName(), propFile.getPath() }));
				String msg = EDIINTBundleUtil.format(res, "EDIINT.000005.000010",
						new String[]
						{ InvokeState.getCurrentUser().getName(), propFile.getPath() });
				ValuesEmulator.put(pipeline, "message", "Error " + msg);
				return;
			}

			// The change branch expects "settings" to be present, because its text is handed
			// straight to the tokenizer.
			String settings = ValuesEmulator.getString(pipeline, "settings");
			// The text is split on "\n" only, and trim() later removes a trailing "\r". For
			// example, "wm.EDIINT.waitInSeconds = 30\r" yields the key "wm.EDIINT.waitInSeconds"
			// and the value "30".
			StringTokenizer st = new StringTokenizer(settings, "\n");

			String SMTPHost = null;
			String EDIINTIDMatch = null;
			String submitPayload = null;
			String enableInSitu = null;
			String userProcessPayloadService = null;
			String alwaysUseUserProcessPayloadService = null;
			String waitInSeconds = null;
			String processPayloadIfMDNNotSent = null;
			String persistSentAttachments = null;
			String payloadDir = null;
			String AS2RestartTempFilePath = null;
			String AS2RestartRetryCount = null;
			String AS2RestartRetryIntervalInSeconds = null;
			String AS2RestartEnabled = null;
			String persistInTNAndFileSystem = null;
			String receiverURL = null;
			String processDuplicateMDN = null;
			String receiveExecuteACL = null;

			// Holds only the keys found in the allowed-parameter list that are not among the fixed
			// keys tested below.
			Map<String, String> valueMap = new HashMap<String, String>();

			while (st.hasMoreTokens())
			{
				String token = st.nextToken();
				// The split is at the first '=', so a value may itself contain '=', as in "a=b=c",
				// which gives key "a" and value "b=c". Lines with no '=' are skipped, and when a
				// key repeats, its last occurrence wins.
				int eqPos = token.indexOf("=");
				if (eqPos > -1)
				{
					String value = token.substring(eqPos + 1).trim();
					String key = token.substring(0, eqPos).trim();
					if ("wm.EDIINT.SMTPHost".equals(key))
					{
						SMTPHost = value;
					}
					else if ("wm.EDIINT.EDIINTIDMatch".equals(key))
					{
						EDIINTIDMatch = value;
					}
					else if ("wm.EDIINT.submitPayload".equals(key))
					{
						submitPayload = value;
					}
					else if ("wm.EDIINT.enableInSitu".equals(key))
					{
						enableInSitu = value;
					}
					else if ("wm.EDIINT.userProcessPayloadService".equals(key))
					{
						userProcessPayloadService = value;
					}
					else if ("wm.EDIINT.alwaysUseUserProcessPayloadService".equals(key))
					{
						alwaysUseUserProcessPayloadService = value;
					}
					else if ("wm.EDIINT.waitInSeconds".equals(key))
					{
						waitInSeconds = value;
					}
					else if ("wm.EDIINT.processPayloadIfMDNNotSent".equals(key))
					{
						processPayloadIfMDNNotSent = value;
					}
					else if ("wm.EDIINT.persistSentAttachments".equals(key))
					{
						persistSentAttachments = value;
					}
					else if ("wm.EDIINT.payloadDir".equals(key))
					{
						payloadDir = value;
					}
					else if ("wm.EDIINT.AS2RestartTempFilePath".equals(key))
					{
						AS2RestartTempFilePath = value;
					}
					else if ("wm.EDIINT.AS2RestartRetryCount".equals(key))
					{
						AS2RestartRetryCount = value;
					}
					else if ("wm.EDIINT.AS2RestartRetryIntervalInSeconds".equals(key))
					{
						AS2RestartRetryIntervalInSeconds = value;
					}
					else if ("wm.EDIINT.AS2RestartEnabled".equals(key))
					{
						AS2RestartEnabled = value;
					}
					else if ("wm.EDIINT.persistInTNAndFileSystem".equals(key))
					{
						persistInTNAndFileSystem = value;
					}
					else if ("wm.EDIINT.receiverURLs".equals(key))
					{
						receiverURL = value;
					}
					else if ("wm.EDIINT.allowProcessingOfDuplicateMDN".equals(key))
					{
						processDuplicateMDN = value;
					}
					else if ("wm.EDIINT.receiveExecuteACL".equals(key))
					{
						receiveExecuteACL = value;
					}
					else if (allowedConfigParameters.contains(key))
					{
						valueMap.put(key, value);
					}
				}
			}
			// A fixed key missing from the submitted text is removed from the system properties,
			// so the text replaces the whole configuration rather than patching it.
			if (SMTPHost != null)
			{
				System.setProperty("wm.EDIINT.SMTPHost", SMTPHost);
			}
			else
			{
				System.getProperties().remove("wm.EDIINT.SMTPHost");
			}
			if (EDIINTIDMatch != null)
			{
				System.setProperty("wm.EDIINT.EDIINTIDMatch", EDIINTIDMatch);
			}
			else
			{
				System.getProperties().remove("wm.EDIINT.EDIINTIDMatch");
			}
			if (submitPayload != null)
			{
				System.setProperty("wm.EDIINT.submitPayload", submitPayload);
			}
			else
			{
				System.getProperties().remove("wm.EDIINT.submitPayload");
			}
			if (enableInSitu != null)
			{
				System.setProperty("wm.EDIINT.enableInSitu", enableInSitu);
			}
			else
			{
				System.getProperties().remove("wm.EDIINT.enableInSitu");
			}
			if (userProcessPayloadService != null)
			{
				System.setProperty("wm.EDIINT.userProcessPayloadService", userProcessPayloadService);
			}
			else
			{
				System.getProperties().remove("wm.EDIINT.userProcessPayloadService");
			}
			if (alwaysUseUserProcessPayloadService != null)
			{
				System.setProperty("wm.EDIINT.alwaysUseUserProcessPayloadService",
						alwaysUseUserProcessPayloadService);
			}
			else
			{
				System.getProperties().remove("wm.EDIINT.alwaysUseUserProcessPayloadService");
			}
			if (waitInSeconds != null)
			{
				System.setProperty("wm.EDIINT.waitInSeconds", waitInSeconds);
			}
			else
			{
				System.getProperties().remove("wm.EDIINT.waitInSeconds");
			}
			if (processPayloadIfMDNNotSent != null)
			{
				System.setProperty("wm.EDIINT.processPayloadIfMDNNotSent", processPayloadIfMDNNotSent);
			}
			else
			{
				System.getProperties().remove("wm.EDIINT.processPayloadIfMDNNotSent");
			}
			if (persistSentAttachments != null)
			{
				System.setProperty("wm.EDIINT.persistSentAttachments", persistSentAttachments);
			}
			else
			{
				System.getProperties().remove("wm.EDIINT.persistSentAttachments");
			}
			if (payloadDir != null)
			{
				System.setProperty("wm.EDIINT.payloadDir", payloadDir);
			}
			else
			{
				System.getProperties().remove("wm.EDIINT.payloadDir");
			}
			if (receiverURL != null)
			{
				System.setProperty("wm.EDIINT.receiverURLs", receiverURL);
			}
			else
			{
				System.getProperties().remove("wm.EDIINT.receiverURLs");
			}
			if (processDuplicateMDN != null)
			{
				System.setProperty("wm.EDIINT.allowProcessingOfDuplicateMDN", processDuplicateMDN);
			}
			else
			{
				System.getProperties().remove("wm.EDIINT.allowProcessingOfDuplicateMDN");
			}
			if (receiveExecuteACL != null)
			{
				System.setProperty("wm.EDIINT.receiveExecuteACL", receiveExecuteACL);
			}
			else
			{
				System.getProperties().remove("wm.EDIINT.receiveExecuteACL");
			}
			// The three restart values pass through utilImpl setters instead of
			// System.setProperty. Each is then re-read from the system properties, so the file
			// receives whatever those setters stored, not the raw submitted text.
			wm.EDIINT.utilImpl.setAs2RestartTempPath(AS2RestartTempFilePath);
			AS2RestartTempFilePath = System.getProperty("wm.EDIINT.AS2RestartTempFilePath");
			wm.EDIINT.utilImpl.setRetryCount(AS2RestartRetryCount);
			AS2RestartRetryCount = System.getProperty("wm.EDIINT.AS2RestartRetryCount");
			wm.EDIINT.utilImpl.setRetryInterval(AS2RestartRetryIntervalInSeconds);
			AS2RestartRetryIntervalInSeconds = System
					.getProperty("wm.EDIINT.AS2RestartRetryIntervalInSeconds");

			// AS2RestartEnabled is applied here, after the restart setters have run, using the
			// same set-or-remove rule as the other keys.
			if (AS2RestartEnabled != null)
			{
				System.setProperty("wm.EDIINT.AS2RestartEnabled", AS2RestartEnabled);
			}
			else
			{
				System.getProperties().remove("wm.EDIINT.AS2RestartEnabled");
			}
			// When absent, this flag is forced to "false" only in memory. The local variable stays
			// null, so the file written below omits the key.
			if (persistInTNAndFileSystem != null)
			{
				System.setProperty("wm.EDIINT.persistInTNAndFileSystem", persistInTNAndFileSystem);
			}
			else
			{
				// if no one there, set to default false
				System.setProperty("wm.EDIINT.persistInTNAndFileSystem", "false");
			}

			// Collects only the non-null values, and these form the full content handed to
			// writePropertiesToFile.
			Properties p = new Properties();
			if (SMTPHost != null)
			{
				p.put("wm.EDIINT.SMTPHost", SMTPHost);
			}
			if (EDIINTIDMatch != null)
			{
				p.put("wm.EDIINT.EDIINTIDMatch", EDIINTIDMatch);
			}
			if (submitPayload != null)
			{
				p.put("wm.EDIINT.submitPayload", submitPayload);
			}
			if (enableInSitu != null)
			{
				p.put("wm.EDIINT.enableInSitu", enableInSitu);
			}
			if (userProcessPayloadService != null)
			{
				p.put("wm.EDIINT.userProcessPayloadService", userProcessPayloadService);
			}
			if (alwaysUseUserProcessPayloadService != null)
			{
				p.put("wm.EDIINT.alwaysUseUserProcessPayloadService",
						alwaysUseUserProcessPayloadService);
			}
			if (waitInSeconds != null)
			{
				p.put("wm.EDIINT.waitInSeconds", waitInSeconds);
			}
			if (processPayloadIfMDNNotSent != null)
			{
				p.put("wm.EDIINT.processPayloadIfMDNNotSent", processPayloadIfMDNNotSent);
			}
			if (persistSentAttachments != null)
			{
				p.put("wm.EDIINT.persistSentAttachments", persistSentAttachments);
			}
			if (payloadDir != null)
			{
				p.put("wm.EDIINT.payloadDir", payloadDir);
			}
			if (AS2RestartTempFilePath != null)
			{
				p.put("wm.EDIINT.AS2RestartTempFilePath", AS2RestartTempFilePath);
			}
			if (AS2RestartRetryCount != null)
			{
				p.put("wm.EDIINT.AS2RestartRetryCount", AS2RestartRetryCount);
			}
			if (AS2RestartRetryIntervalInSeconds != null)
			{
				p.put("wm.EDIINT.AS2RestartRetryIntervalInSeconds",
						AS2RestartRetryIntervalInSeconds);
			}
			if (AS2RestartEnabled != null)
			{
				p.put("wm.EDIINT.AS2RestartEnabled", AS2RestartEnabled);
			}
			if (persistInTNAndFileSystem != null)
			{
				p.put("wm.EDIINT.persistInTNAndFileSystem", persistInTNAndFileSystem);
			}
			if (receiverURL != null)
			{
				p.put("wm.EDIINT.receiverURLs", receiverURL);
			}
			if (processDuplicateMDN != null)
			{
				p.put("wm.EDIINT.allowProcessingOfDuplicateMDN", processDuplicateMDN);
			}
			if (receiveExecuteACL != null)
			{
				p.put("wm.EDIINT.receiveExecuteACL", receiveExecuteACL);
			}

			// Allowed extra parameters follow the same rule as the fixed keys: an absent one is
			// removed from the JVM, and a present one is set there and also added to the file
			// content.
			for (String prop : allowedConfigParameters)
			{
				String value = valueMap.get(prop);
				if (value == null)
				{
					System.getProperties().remove(prop);
				}
				else
				{
					p.put(prop, value);
					System.setProperty(prop, value);
				}
			}

			// By this point every system property has already been changed, so the in-memory
			// settings are updated before the file write is attempted.
			wm.EDIINT.utilImpl.writePropertiesToFile(p);

			// The success message is formatted with an empty argument.
			String msg = EDIINTBundleUtil.format(res, "EDIINT.000005.000006", "");
			ValuesEmulator.put(pipeline, "message", msg);

		}
		else
		{
			// Viewing needs its own privilege. A denied caller gets an "Error " message, and
			// "settings" is left untouched.
			boolean allow = RoleBasedAccess.testFunctionalPrivilege("fp_view_tn_props");
			if (!allow)
			{
				SystemLog2.log(debugLevel, EDIINTBundleUtil.format(
						res,
						"EDIINT.000005.000009",
						new String[]
						{ InvokeState.getCurrentUser().getName(), propFile.getPath() }));
				String msg = EDIINTBundleUtil.format(res, "EDIINT.000005.000009",
						new String[]
						{ InvokeState.getCurrentUser().getName(), propFile.getPath() });
				ValuesEmulator.put(pipeline, "message", "Error " + msg);
				return;
			}
			ValuesEmulator.put(pipeline, "message", "");
		}
		// Both branches reach this point, and the values are re-read from the system properties,
		// so the output shows the effective in-memory state, including the "false" default set
		// above.
		String SMTPHost = System.getProperty("wm.EDIINT.SMTPHost");

		String EDIINTIDMatch = System.getProperty("wm.EDIINT.EDIINTIDMatch");

		String submitPayload = System.getProperty("wm.EDIINT.submitPayload");

		String enableInSitu = System.getProperty("wm.EDIINT.enableInSitu");

		String userProcessPayloadService = System.getProperty("wm.EDIINT.userProcessPayloadService");

		String alwaysUseUserProcessPayloadService = System
				.getProperty("wm.EDIINT.alwaysUseUserProcessPayloadService");

		String waitInSeconds = System.getProperty("wm.EDIINT.waitInSeconds");

		String processPayloadIfMDNNotSent = System
				.getProperty("wm.EDIINT.processPayloadIfMDNNotSent");

		String persistSentAttachments = System.getProperty("wm.EDIINT.persistSentAttachments");

		String payloadDir = System.getProperty("wm.EDIINT.payloadDir");

		String AS2RestartTempFilePath = System.getProperty("wm.EDIINT.AS2RestartTempFilePath");
		String AS2RestartRetryCount = System.getProperty("wm.EDIINT.AS2RestartRetryCount");
		String AS2RestartRetryIntervalInSeconds = System
				.getProperty("wm.EDIINT.AS2RestartRetryIntervalInSeconds");

		String AS2RestartEnabled = System.getProperty("wm.EDIINT.AS2RestartEnabled");

		String persistInTNAndFileSystem = System.getProperty("wm.EDIINT.persistInTNAndFileSystem");

		String receiverURL = System.getProperty("wm.EDIINT.receiverURLs");

		String processDuplicateMDN = System.getProperty("wm.EDIINT.allowProcessingOfDuplicateMDN");

		String receiveExecuteACL = System.getProperty("wm.EDIINT.receiveExecuteACL");

		// Output order is the allowed extra parameters first, in the set's iteration order,
		// followed by the fixed keys in a fixed order, each as "key=value\n".
		StringBuffer sb = new StringBuffer();

		// Only extra keys that currently have a system property value appear in the output.
		for (String prop : allowedConfigParameters)
		{
			String value = System.getProperty(prop);
			if (value != null)
			{
				sb.append(prop + "=" + value + "\n");
			}
		}
		if (SMTPHost != null)
		{
			sb.append("wm.EDIINT.SMTPHost=" + SMTPHost + "\n");
		}
		if (EDIINTIDMatch != null)
		{
			sb.append("wm.EDIINT.EDIINTIDMatch=" + EDIINTIDMatch + "\n");
		}
		if (submitPayload != null)
		{
			sb.append("wm.EDIINT.submitPayload=" + submitPayload + "\n");
		}
		if (enableInSitu != null)
		{
			sb.append("wm.EDIINT.enableInSitu=" + enableInSitu + "\n");
		}
		if (userProcessPayloadService != null)
		{
			sb.append("wm.EDIINT.userProcessPayloadService=" + userProcessPayloadService + "\n");
		}
		if (alwaysUseUserProcessPayloadService != null)
		{
			sb.append("wm.EDIINT.alwaysUseUserProcessPayloadService="
					+ alwaysUseUserProcessPayloadService + "\n");
		}

		if (waitInSeconds != null)
		{
			sb.append("wm.EDIINT.waitInSeconds=" + waitInSeconds + "\n");
		}
		if (processPayloadIfMDNNotSent != null)
		{
			sb.append("wm.EDIINT.processPayloadIfMDNNotSent=" + processPayloadIfMDNNotSent + "\n");
		}
		if (persistSentAttachments != null)
		{
			sb.append("wm.EDIINT.persistSentAttachments=" + persistSentAttachments + "\n");
		}
		if (payloadDir != null)
		{
			sb.append("wm.EDIINT.payloadDir=" + payloadDir + "\n");
		}
		if (AS2RestartTempFilePath != null)
		{
			sb.append("wm.EDIINT.AS2RestartTempFilePath=" + AS2RestartTempFilePath + "\n");
		}

		if (AS2RestartRetryCount != null)
		{
			sb.append("wm.EDIINT.AS2RestartRetryCount=" + AS2RestartRetryCount + "\n");
		}

		if (AS2RestartRetryIntervalInSeconds != null)
		{
			sb.append("wm.EDIINT.AS2RestartRetryIntervalInSeconds="
					+ AS2RestartRetryIntervalInSeconds + "\n");
		}
		if (AS2RestartEnabled != null)
		{
			sb.append("wm.EDIINT.AS2RestartEnabled=" + AS2RestartEnabled + "\n");
		}
		if (persistInTNAndFileSystem != null)
		{
			sb.append("wm.EDIINT.persistInTNAndFileSystem=" + persistInTNAndFileSystem + "\n");
		}
		if (receiverURL != null)
		{
			sb.append("wm.EDIINT.receiverURLs=" + receiverURL + "\n");
		}
		if (processDuplicateMDN != null)
		{
			sb.append("wm.EDIINT.allowProcessingOfDuplicateMDN=" + processDuplicateMDN + "\n");
		}
		if (receiveExecuteACL != null)
		{
			sb.append("wm.EDIINT.receiveExecuteACL=" + receiveExecuteACL + "\n");
		}

		// An empty or near-empty buffer makes the method fall back to listing the file's contents.
		// For example, with no matching system properties the buffer length is 0, so
		// properties.cnf is loaded and echoed.
		if (sb.length() <= 4 || sb.toString().trim().equalsIgnoreCase(""))
		{
			Properties currentProperties = new Properties();
			// Any IOException, including a missing file, is logged at debugLevel and leaves
			// currentProperties empty, so "settings" comes back empty.
			try (FileInputStream fis = new FileInputStream(propFile))
			{
				currentProperties.load(fis);
			}
			catch (IOException exception)
			{
				SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000002",
						exception.getMessage()));
			}
			// Keys read by Properties.load are strings, which is why the cast is used here.
			Enumeration propNames = currentProperties.propertyNames();
			while (propNames.hasMoreElements())
			{
				String propertyName = (String) propNames.nextElement();
				if (propertyName != null)
				{
					// wm.EDIINT.version is not listed
					if (!propertyName.equals("wm.EDIINT.version"))
					{
						sb.append(propertyName + "=" + currentProperties.getProperty(propertyName)
								+ "\n");
					}
				}
			}
		}
		// The rebuilt text replaces the incoming "settings" value in the pipeline.
		ValuesEmulator.put(pipeline, "settings", sb.toString());
	}

	/**
	 * A shared instance of a class that keeps no per-instance state, so this instance and any
	 * built by _newInstance behave the same.
	 */
	static final adminImpl _instance = new adminImpl();

	static adminImpl _newInstance()
	{
		return new adminImpl();
	}

	/**
	 * A plain cast, which throws ClassCastException for any object that is not an adminImpl.
	 */
	static adminImpl _cast(Object o)
	{
		return (adminImpl) o;
	}
}
