/*
 * Collects the string names shared by the EDIINT envelope types. These are the attribute names
 * written onto envelopes, the keys read from the incoming message map and pipeline, and the sender
 * and receiver header names for AS1, AS2 and AS3. It also holds system property names for AS2
 * restart, with their defaults kept as strings.
 */
package wm.EDIINT.doc;

import java.io.File;

public class EDIINTEnvelopeConstants
{
	/**
	 * Envelope attribute names. While building an envelope, the envelope types set the message ID,
	 * digest, delivery URI, message type and ETag attributes through setStringValue.
	 */
	public static final String EDIINT_ENV_ATTR_MESSAGEID = "EDIINT Message ID";
	public static final String EDIINT_ENV_ATTR_MESSAGEDIGEST = "EDIINT Message Digest";
	/**
	 * The value stored under this attribute is the Base64-encoded delivery URI, not the URI as
	 * received.
	 */
	public static final String EDIINT_ENV_ATTR_DELIVERY_URI = "EDIINT Delivery URI" ;
	public static final String EDIINT_ENV_ATTR_MESSAGETYPE = "EDIINT Message Type";
	public static final String EDIINT_ENV_ATTR_MESSAGEDOPAYLOAD = "EDIINT Message doPayload";
	public static final String EDIINT_ENV_ATTR_MESSAGEPAYLOADPROCESSED = "EDIINT User Payload Processed";
	public static final String EDIINT_ENV_ATTR_ETAG = "EDIINT ETag";
	public static final String EDIINT_ENV_ATTR_PAYLOAD_DIR = "EDIINT Payload Dir";
	public static final String EDIINTMDN_ENV_ATTR_ORIGINAL_MESSAGE_ID = "EDIINT MDN Orig Msg ID";
	public static final String EDIINTMDN_ENV_ATTR_RECEIVED_CONTENT_MIC = "EDIINT MDN Received MIC";
	public static final String EDIINTMDN_ENV_ATTR_DISPOSITION = "EDIINT MDN Disposition";
	
	/**
	 * Both envelope types set this as the receive service on every envelope they build.
	 */
	public static final String EDIINT_RESUBMIT_SERVICE = "wm.EDIINT.doc:resubmit";
	/**
	 * A pipeline counts as an EDIINT message only when this key is present; EDIINTMDN_message
	 * plays the same role for MDNs.
	 */
	public static final String EDIINT_MESSAGE = "EDIINT_message";
	public static final String EDIINT_DATA = "ediintdata";
	/**
	 * When a Reservation is found under this key, it is used instead of the byte array under
	 * ediintdata.
	 */
	public static final String EDIINT_DATA_RESERVATION = "ediintdata_reservation";
	public static final String EDIINTMDN_MESSAGE = "EDIINTMDN_message";
	public static final String EDIINTMDN_DATA = "ediintMDNdata";
	public static final String CONTENTTYPE = "content-type";
	public static final String AS1_FROM = "From";
	public static final String AS1_TO = "To";
	/**
	 * These headers are read when the protocol is "http". The AS3 pair is read for "ftp", and the
	 * AS1 pair for any other protocol.
	 */
	public static final String AS2_FROM = "AS2-From";
	public static final String AS2_TO = "AS2-To";
	public static final String AS3_FROM = "AS3-From";
	public static final String AS3_TO = "AS3-To";
	/**
	 * Internal IDs given directly in the message; when one is present, its external ID lookup is
	 * skipped.
	 */
	public static final String INTERNAL_TO = "internalTo";
	public static final String INTERNAL_FROM = "internalFrom";
	public static final String MESSAGE_ID = "Message-ID";
	public static final String MESSAGE_DIGEST = "MessageDigest";
	public static final String PAYLOAD_CONTENTTYPE = "payload_content_type";
	public static final String PAYLOAD_CONTENT = "payload_content";
	public static final String PAYLOAD_CONTENT_RESERVATION = "payload_content_reservation";
	public static final String DELIVERY_URI = "deliveryURI";
	public static final String DELIVERY_OPTION = "deliveryOption";
	public static final String CONVERSATIONID = "ConversationID";
	public static final String INPUTS = "inputs";
	public static final String ATTR_IGNORE_PRT_DOCUMENT = "Ignore PRT Document";
	/**
	 * createEnvelope copies this pipeline variable into the ATTR_IGNORE_PRT_DOCUMENT attribute,
	 * and the EDIINT type's createPipeline copies it back out.
	 */
	public static final String IGNORE_PRT_DOCUMENT_PIPELINE_VAR = "prtIgnoreDocument";
	public static final String ETAG = "ETag";
	
	public static final String CONTENT_LENGTH = "Content-Length";
	public static final String CONTENT_RANGE = "Content-Range";
	
	public static final String AS2RESTART_TEMPFILE_LOCATION = "wm.EDIINT.AS2RestartTempFilePath";
	public static final String AS2RESTART_RETRY_COUNT = "wm.EDIINT.AS2RestartRetryCount";
	public static final String AS2RESTART_RETRY_INTERVAL = "wm.EDIINT.AS2RestartRetryIntervalInSeconds";
	public static final String AS2RESTART_ENABLED = "wm.EDIINT.AS2RestartEnabled";
	
	public static final String AS2RESTART_DEFAULT_RETRY_COUNT = "5";
	public static final String AS2RESTART_DEFAULT_RETRY_INTERVAL = "2";
		/**
		 * A relative path joined with File.separator, so it uses the running platform's separator.
		 */
		public static final String AS2RESTART_DEFAULT_TEMPFILE_LOCATION = "packages"+File.separator+"WmEDIINT"+File.separator+"pub"+File.separator+"as2restart_transactions";
	public static final String AS2RESTART_DEFAULT_ENABLED = "false";
	/**
	 * In an HTTP Content-Range value this divides the byte range from the total length, as in
	 * "bytes 0-99/1000".
	 */
	public static final String AS2RESTART_CONTENT_RANGE_SEPERATOR_CHAR = "/";
}
