/*
 * Holds the general EDIINT settings as static String fields, each tagged with ConfigProperties for
 * its key, display name and default. getEDIINTDefaultPropertiesList reads those annotations
 * through reflection and maps each key to its default, so a new annotated field shows up in that
 * map with no other change. The fields themselves start null and change only through the static
 * setters. Nothing here copies an annotation default into a field, so a getter returns null until
 * its setter runs. Values stay strings, and parsing numbers or booleans is left to callers.
 */
package wm.EDIINT.util;

import java.lang.reflect.Field;
import java.util.HashMap;

public class EDIINTProperties {
	//EDIINT general parameters start
	
	@ConfigProperties(key="wm.EDIINT.SMTPHost", displayName="mailhost", defaultValue="smtp.company.com")
	private static String EDIINTSMTPHost;
	
	@ConfigProperties(key="wm.EDIINT.AS2RestartEnabled", displayName="AS2RestartEnabled", defaultValue="false")
	private static String EDIINTAS2RestartEnabled;
	
	/**
	 * The default is a relative path with Windows separators; the doubled backslashes are Java
	 * string escapes, so the value holds single ones.
	 */
	@ConfigProperties(key="wm.EDIINT.AS2RestartTempFilePath", displayName="AS2RestartTempFilePath", defaultValue="packages\\WmEDIINT\\pub\\as2restart_transactions")
	private static String EDIINTAS2RestartTempFilePath;
	
	@ConfigProperties(key="wm.EDIINT.EDIINTIDMatch", displayName="EDIINTIDMatch", defaultValue="true")
	private static String EDIINTEDIINTIDMatch;
	
	/**
	 * Held as a string; the 30 becomes a number only where a caller parses it.
	 */
	@ConfigProperties(key="wm.EDIINT.waitInSeconds", displayName="waitInSeconds", defaultValue="30")
	private static String EDIINTwaitInSeconds;
	
	@ConfigProperties(key="wm.EDIINT.AS2RestartRetryCount", displayName="AS2RestartRetryCount", defaultValue="5")
	private static String EDIINTAS2RestartRetryCount;
	
	@ConfigProperties(key="wm.EDIINT.processPayloadIfMDNNotSent", displayName="processPayloadIfMDNNotSent", defaultValue="false")
	private static String EDIINTprocessPayloadIfMDNNotSent;

	@ConfigProperties(key="wm.EDIINT.persistSentAttachments", displayName="persistSentAttachments", defaultValue="True")
	private static String EDIINTpersistSentAttachments;
	
	@ConfigProperties(key="wm.EDIINT.AS2RestartRetryIntervalInSeconds", displayName="AS2RestartRetryIntervalInSeconds", defaultValue="2")
	private static String EDIINTAS2RestartRetryIntervalInSeconds;
	
	@ConfigProperties(key="wm.EDIINT.payloadDir", displayName="payloadDir", defaultValue="")
	private static String EDIINTpayloadDir;
	
	@ConfigProperties(key="wm.EDIINT.submitPayload", displayName="submitPayload", defaultValue="true")
	private static String EDIINTsubmitPayload;
	
	@ConfigProperties(key="wm.EDIINT.userProcessPayloadService", displayName="userProcessPayloadService", defaultValue="")
	private static String EDIINTuserProcessPayloadService;

	@ConfigProperties(key="wm.EDIINT.alwaysUseUserProcessPayloadService", displayName="alwaysUseUserProcessPayloadService", defaultValue="false")
	private static String EDIINTalwaysUseUserProcessPayloadService;
	
	/**
	 * Its key ends in receiverURLs while its display name is receiverURL; the field is read and
	 * written through getReceiveURL and setReceiveURL.
	 */
	@ConfigProperties(key="wm.EDIINT.receiverURLs", displayName="receiverURL", defaultValue="/invoke/wm.EDIINT/receive")
	private static String receiverURL;
	
	/**
	 * Key, display name and field name all differ here; the map from
	 * getEDIINTDefaultPropertiesList is keyed by wm.EDIINT.allowProcessingOfDuplicateMDN.
	 */
	@ConfigProperties(key="wm.EDIINT.allowProcessingOfDuplicateMDN", displayName="processDuplicateMDN", defaultValue="false")
	private static String processDuplicateMDN;
	
	@ConfigProperties(key="wm.EDIINT.receiveExecuteACL", displayName="receiveExecuteACL", defaultValue="")
	private static String receiveExecuteACL;
	
	@ConfigProperties(key="wm.EDIINT.persistInTNAndFileSystem", displayName="persistInTNAndFileSystem", defaultValue="")
	private static String EDIINTpersistInTNAndFileSystem;
	@ConfigProperties(key="wm.EDIINT.enableInSitu", displayName="enableInSitu", defaultValue="false")
	private static String EDIINTenableInSitu;
	
	//EDIINT general parameters end
	
	//custom method to fetch the annotation values of the property
	public static HashMap<String,String> getEDIINTDefaultPropertiesList(){
		// getDeclaredFields returns every field declared in this class, in no guaranteed order, so
		// each one must carry ConfigProperties: on a field without it getAnnotation returns null
		// and the put below throws NullPointerException.
		Field [] field = EDIINTProperties.class.getDeclaredFields();
		HashMap<String,String> ediintPropertiesMap= new HashMap<String,String>();
		for (Field currentField: field){
			// Each field adds one entry, for example wm.EDIINT.waitInSeconds mapped to 30. If two
			// fields shared a key, only one default would survive, and which one would depend on
			// the field order.
			ediintPropertiesMap.put(currentField.getAnnotation(ConfigProperties.class).key(), currentField.getAnnotation(ConfigProperties.class).defaultValue());
		}
		return ediintPropertiesMap;
	}
	//getters and setters
	public static String getEDIINTSMTPHost() {
		// Returns null until setEDIINTSMTPHost runs, even though the annotation names a default
		// host.
		return EDIINTSMTPHost;
	}
	public static void setEDIINTSMTPHost(String eDIINTSMTPHost) {
		// Replaces the value for every caller at once, with no check on the string.
		EDIINTSMTPHost = eDIINTSMTPHost;
	}
	public static String getEDIINTAS2RestartEnabled() {
		// Kept as text, so callers compare or parse the string themselves.
		return EDIINTAS2RestartEnabled;
	}
	public static void setEDIINTAS2RestartEnabled(String eDIINTAS2RestartEnabled) {
		EDIINTAS2RestartEnabled = eDIINTAS2RestartEnabled;
	}
	public static String getEDIINTAS2RestartTempFilePath() {
		return EDIINTAS2RestartTempFilePath;
	}
	public static void setEDIINTAS2RestartTempFilePath(
			String eDIINTAS2RestartTempFilePath) {
		EDIINTAS2RestartTempFilePath = eDIINTAS2RestartTempFilePath;
	}
	public static String getEDIINTEDIINTIDMatch() {
		return EDIINTEDIINTIDMatch;
	}
	public static void setEDIINTEDIINTIDMatch(String eDIINTEDIINTIDMatch) {
		EDIINTEDIINTIDMatch = eDIINTEDIINTIDMatch;
	}
	public static String getEDIINTwaitInSeconds() {
		// Returns the raw string; a caller needing seconds must parse it and handle null.
		return EDIINTwaitInSeconds;
	}
	public static void setEDIINTwaitInSeconds(String eDIINTwaitInSeconds) {
		EDIINTwaitInSeconds = eDIINTwaitInSeconds;
	}
	public static String getEDIINTAS2RestartRetryCount() {
		return EDIINTAS2RestartRetryCount;
	}
	public static void setEDIINTAS2RestartRetryCount(
			String eDIINTAS2RestartRetryCount) {
		EDIINTAS2RestartRetryCount = eDIINTAS2RestartRetryCount;
	}
	public static String getEDIINTprocessPayloadIfMDNNotSent() {
		return EDIINTprocessPayloadIfMDNNotSent;
	}
	public static void setEDIINTprocessPayloadIfMDNNotSent(
			String eDIINTprocessPayloadIfMDNNotSent) {
		EDIINTprocessPayloadIfMDNNotSent = eDIINTprocessPayloadIfMDNNotSent;
	}
	public static String getEDIINTpersistSentAttachments() {
		return EDIINTpersistSentAttachments;
	}
	public static void setEDIINTpersistSentAttachments(
			String eDIINTpersistSentAttachments) {
		EDIINTpersistSentAttachments = eDIINTpersistSentAttachments;
	}
	public static String getEDIINTAS2RestartRetryIntervalInSeconds() {
		return EDIINTAS2RestartRetryIntervalInSeconds;
	}
	public static void setEDIINTAS2RestartRetryIntervalInSeconds(
			String eDIINTAS2RestartRetryIntervalInSeconds) {
		EDIINTAS2RestartRetryIntervalInSeconds = eDIINTAS2RestartRetryIntervalInSeconds;
	}
	public static String getEDIINTpayloadDir() {
		return EDIINTpayloadDir;
	}
	public static void setEDIINTpayloadDir(String eDIINTpayloadDir) {
		EDIINTpayloadDir = eDIINTpayloadDir;
	}
	public static String getEDIINTsubmitPayload() {
		return EDIINTsubmitPayload;
	}
	public static void setEDIINTsubmitPayload(String eDIINTsubmitPayload) {
		EDIINTsubmitPayload = eDIINTsubmitPayload;
	}
	public static String getEDIINTuserProcessPayloadService() {
		return EDIINTuserProcessPayloadService;
	}
	public static void setEDIINTuserProcessPayloadService(
			String eDIINTuserProcessPayloadService) {
		EDIINTuserProcessPayloadService = eDIINTuserProcessPayloadService;
	}
	
	public static String getEDIINTpersistInTNAndFileSystem() {
		return EDIINTpersistInTNAndFileSystem;
	}
	public static void setEDIINTpersistInTNAndFileSystem(
			String eDIINTpersistInTNAndFileSystem) {
		EDIINTpersistInTNAndFileSystem = eDIINTpersistInTNAndFileSystem;
	}
	
	public static String getEDIINTenableInSitu() {
		return EDIINTenableInSitu;
	}
	public static void setEDIINTenableInSitu(String eDIINTenableInSitu) {
		EDIINTenableInSitu = eDIINTenableInSitu;
	}
	public static String getReceiveURL() {
		// Returns what is stored in receiverURL; the annotation default /invoke/wm.EDIINT/receive
		// appears only in the defaults map.
		return receiverURL;
	}
	public static void setReceiveURL(String rcvurl) {
		receiverURL = rcvurl;
	}
	
}
