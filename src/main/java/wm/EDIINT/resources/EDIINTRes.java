/*
 * Supplies the English texts for the EDIINT message keys as a ListResourceBundle. Code such as the
 * portal operations passes this bundle, a key and optional arguments to EDIINTBundleUtil.format.
 * Each row pairs a key of the form EDIINT.subset.number with a text whose {0} and {1} markers take
 * those arguments in order; utilImpl, for example, passes the current user's name as {0}. The
 * whole table is one static array that getContents returns directly, so every instance of the
 * bundle serves the same rows.
 */
package wm.EDIINT.resources;

import java.util.ListResourceBundle;

import wm.EDIINT.doc.EDIINTEnvelopeConstants;

/**
 * ResourceBundle fills its lookup map from getContents once per bundle instance, using only the
 * first two elements of each row. The third element that some rows carry, such as the hint naming
 * the wm.EDIINT.BigDocThreshold property, can therefore be read only from contents directly.
 * Asking ResourceBundle.getString for a key absent from the table, for example one falling in a
 * gap of the numbering such as EDIINT.000002.000036, throws MissingResourceException.
 */
public class EDIINTRes extends ListResourceBundle
{
	
// Message keys follow the pattern EDIINT.YYYYYY.ZZZZZZ (subset code, running number)
                          
  public Object[][] getContents() { return contents; }
  
  /**
   * String codes for three severity names, kept apart from the rows of contents.
   */
  private static final String INFO="2", WARNING="1", ERROR="0";
  
  /**
   * Keys group by subset: 000001 for general input checks, 000002 for BizDocEnvelope and attribute
   * registration and for relating payloads, 000004 for content handling, AS2 restart settings and
   * portal responses, 000005 for properties, AS2 restart files and migration, and 000006 for MIME
   * data sources. Each key must stay unique, because the lookup map keeps only one text per key.
   * The text for EDIINT.000004.000010 is joined with
   * EDIINTEnvelopeConstants.AS2RESTART_DEFAULT_TEMPFILE_LOCATION, so it carries that constant's
   * value. Keys EDIINT.000004.000012 to EDIINT.000004.000015 and EDIINT.000005.000025 are the ones
   * utilImpl formats for its svcResponse entries and log lines.
   */
  static final Object[][] contents = 
  {
	  {"EDIINT.000001.000001", "EDIINT large document size {0}."},
	  {"EDIINT.000001.000002", "Invalid input for EDIINT large document size {0}.","Check property field: wm.EDIINT.BigDocThreshold"},
	  {"EDIINT.000001.000003", "Invalid input - {0}."},
	  {"EDIINT.000001.000004", "Invalid URI - {0}, missing \":\"."},
	  {"EDIINT.000001.000005", "Unrecognized input object - {0} {1}."},
	  {"EDIINT.000001.000006", "messageDigestHolder is empty."},
	  {"EDIINT.000001.000007", "Unknown encoding: {0}."},
	  {"EDIINT.000001.000008", "Invalid AS2 Identifier: [{0}]."},
	  {"EDIINT.000001.000009", "Invalid AS2 quoted Identifier: [{0}]."},
	  {"EDIINT.000001.000010", "EDIINT."},
	  {"EDIINT.000001.000012", "Unsupported protocol - {0}."},

	  {"EDIINT.000002.000001", "Register EDIINT Attributes."},
	  {"EDIINT.000002.000002", "Register EDIINT MDN Attributes."},
	  {"EDIINT.000002.000003", "Cannot register EDIINT Attribute - {0}."},
	  {"EDIINT.000002.000004", "Cannot register EDIINT MDN Attribute - {0}."},
	  {"EDIINT.000002.000005", "Register EDIINT BizDocEnvelope."},
	  {"EDIINT.000002.000006", "Register EDIINT MDN BizDocEnvelope."},
	  {"EDIINT.000002.000007", "EDIINT BizDocEnvelope Registered: ID:[{0}]."},
	  {"EDIINT.000002.000008", "EDIINT MDN BizDocEnvelope Registered: ID:[{0}]."},
	  {"EDIINT.000002.000009", "EDIINT BizDocEnvelope updated: ID:[{0}]."},
	  {"EDIINT.000002.000010", "EDIINT MDN BizDocEnvelope updated: ID:[{0}]."},
	  {"EDIINT.000002.000011", "Error in creating/updating EDIINT BizDocEnvelope, {0}."},
	  {"EDIINT.000002.000012", "Error in creating / updating EDIINT MDN BizDocEnvelope -  {0}."},
	  {"EDIINT.000002.000013", "Cannot register EDIINT services - {0}."},
	  {"EDIINT.000002.000014", "Cannot register EDIINT Processing rules - {0}."},
	  {"EDIINT.000002.000015", "EDIINT create BizDocEnvelope."},
	  {"EDIINT.000002.000016", "EDIINT MDN create BizDocEnvelope."},
	  {"EDIINT.000002.000017", "{0} Reservation ID: {1}."},
	  {"EDIINT.000002.000018", "EDIINT BizDocEnvelope created."},
	  {"EDIINT.000002.000019", "EDIINT MDN BizDocEnvelope created."},
	  {"EDIINT.000002.000020", "Cannot get partner's internal ID for {0}, {1}."},
	  {"EDIINT.000002.000021", "EDIINT BizDocEnvelope already exists, ID:{0}."},
	  {"EDIINT.000002.000022", "EDIINT MDN BizDocEnvelope already exists, ID:{0}."},
	  {"EDIINT.000002.000023", "Attribute: {0} - created."},
	  {"EDIINT.000002.000024", "Missing Message-ID."},
	  {"EDIINT.000002.000025", "Document type name must be EDIINT and user status must start with SendMsg:."},
	  {"EDIINT.000002.000026", "Cannot relate to submitted payload."},
	  {"EDIINT.000002.000027", "Payload BizDocEnvelope object does not exist."},
	  {"EDIINT.000002.000028", "Submitted payload {0} has not been persisted."},
	  {"EDIINT.000002.000029", "Submitted payload {0} has not been persisted, try relate to individual EDI envelope."},
	  {"EDIINT.000002.000030", "Cannot relate to submitted individual EDI envelope."},
	  {"EDIINT.000002.000031", "Cannot retrieve EDI document summary information - envelopeDocuments."},
	  {"EDIINT.000002.000032", "Cannot relate the submitted envelope documents at index [{0}] to orignal bizdoc."},
	  {"EDIINT.000002.000033", "Cannot retrieve docId from envelopeDocuments."},
	  {"EDIINT.000002.000034", "Cannot retrieve EDI BizDocEnvelope {0}."},
	  {"EDIINT.000002.000035", "EDI BizDocEnvelope {0} has not been persisted."},
	  {"EDIINT.000002.000037", "Cannot delete file from User Outbox folder {0}."},
	  {"EDIINT.000002.000038", "Cannot delete the file {0} as file name does not start with {1}."},
	  {"EDIINT.000002.000050", "Default BizDocType for EDIINT Message."},
	  {"EDIINT.000002.000051", "Default BizDocType for EDIINT MDN Message."},
	  {"EDIINT.000002.000052", "EDIINT Message Type."},
	  {"EDIINT.000002.000053", "EDIINT Message ID."},
	  {"EDIINT.000002.000054", "EDIINT Message Digest."},
	  {"EDIINT.000002.000055", "EDIINT Delivery URI."},
	  {"EDIINT.000002.000056", "EDIINT MDN Original Message ID."},
	  {"EDIINT.000002.000057", "EDIINT MDN Received MIC."},
	  {"EDIINT.000002.000058", "EDIINT MDN Disposition."},
	  {"EDIINT.000002.000059", "EDIINT Message doPayload."},
	  {"EDIINT.000002.000060", "Create EDIINT ID Types."},
	  {"EDIINT.000002.000062", "Cannot create EDIINT ID Types - {0}."},
	  {"EDIINT.000002.000063", "EDIINT User Payload Processed."},
	  {"EDIINT.000002.000064", "EDIINT ETag."},
	  {"EDIINT.000002.000065", "EDIINT Payload Dir."},
	 
	  {"EDIINT.000004.000001", "EDIINT registers Content Handler."}, 
	  {"EDIINT.000004.000002", "EDIINT registers Content Type: {0}."},
	  {"EDIINT.000004.000003", "EDIINT registers email transaction."},
	  {"EDIINT.000004.000004", "Error registers email transaction - {0}."},
	  {"EDIINT.000004.000005", "EDIINT Content Handler {0} info: [{1}]."},
	  {"EDIINT.000004.000006", "Invalid input entered for getContentLength - {0}."},
	  {"EDIINT.000004.000007", "EDIINT Content Handler - set reverse invoke response headers."},
	  {"EDIINT.000004.000008", "Invalid retry count . {0}. Setting the retry count to default value = 5."},
	  {"EDIINT.000004.000009", "Invalid retry interval . {0}. Setting the retry interval to default value = 2."},
	  {"EDIINT.000004.000010", "Invalid As2 restart temp directory . {0}. Setting the retry interval to default value = "+EDIINTEnvelopeConstants.AS2RESTART_DEFAULT_TEMPFILE_LOCATION+"."},	  
	  {"EDIINT.000004.000011", "Content-Range {0} is not in the expected format"},
	  {"EDIINT.000004.000012", "Internal Id is null"},
	  {"EDIINT.000004.000013", "Access denied to do this operation"},
	  {"EDIINT.000004.000014", "Exception in portal API {0}"},
	  {"EDIINT.000004.000015", "MWS Archive Query"},
	  
	  {"EDIINT.000005.000001", "EDIINT loading Properties."},
	  {"EDIINT.000005.000002", "Error occurred while loading the EDIINT properties file - {0}."},
	  {"EDIINT.000005.000003", "EDIINT properties file - '{0}' does not exist."},
	  {"EDIINT.000005.000004", "EDIINT Setting Properties."},
	  {"EDIINT.000005.000005", "Error occurred while saving the EDIINT properties file - {0}."},
	  {"EDIINT.000005.000006", "EDIINT Properties saved successfully."},
      {"EDIINT.000005.000007", "The WmEDIINT property file {0} does not exist."},
      {"EDIINT.000005.000008", "The WmEDIINT property file {0} is read only."},
      {"EDIINT.000005.000009", "Access denied, as User \"{0}\" does not have the privilege to view {1}."},
	  {"EDIINT.000005.000010", "Access denied, as User \"{0}\" does not have the privilege to edit {1}."},
	  {"EDIINT.000005.000011", "The AS2 restart transaction is stored at file - {0}."},
	  {"EDIINT.000005.000012", "Content-Length of the AS2 restart transaction file - {0}."},
	  {"EDIINT.000005.000013", "Incoming Etag transaction file name - {0}."},
	  {"EDIINT.000005.000014", "Incoming Etag transaction file name - {0} not found in as2Restart dir."},
	  {"EDIINT.000005.000015", "The header for the incoming etag transaction. {0}."},
	  {"EDIINT.000005.000016", "The location for the temperary files for AS2 restart. {0} "},
	  {"EDIINT.000005.000017", "Deleting the file. {0} "},
	  {"EDIINT.000005.000018", "The file has been deleted successfully. {0} "},
	  {"EDIINT.000005.000019", "Not able to delete the file . {0} "},
	  {"EDIINT.000005.000020", "Content length from contentLength variable direct from pipeline . {0} "},
	  {"EDIINT.000005.000021", "Content length from contentLength variable transport/http/requestHdrs from pipeline . {0} "},
	  {"EDIINT.000005.000022", "Actual length of streamed data. {0} "},
	  {"EDIINT.000005.000023", "Recieved content range. {0} "},
	  {"EDIINT.000005.000024", "Number of tokens in content range. {0} "},
	  {"EDIINT.000005.000025", "wm.EDIINT.version property is either missing in the config file or the version is not correct."},
	  {"EDIINT.000005.000026", "Required property for {0} missing in the config file."},
	  {"EDIINT.000005.000027", "Updating the config file with missing properties."},
	  {"EDIINT.000005.000028", "Migrating the values of Extended Fields S/MimeType to SMimeType for all the Partner Profiles."},
	  {"EDIINT.000005.000029", "Found attachment part: {0} in the bizdoc."},
	  {"EDIINT.000005.000030", "Storage type for attachment part {0} in the bizdoc is {1}."},
	  {"EDIINT.000005.000031", "No attachment part found in the bizdoc."},
	  
	  
	  {"EDIINT.000006.000001", "Cannot handle datasource of type: {0}."},
	  {"EDIINT.000006.000002", "Datasource is null."},
	  {"EDIINT.000006.000003", "Cannot parse the message."},
	  {"EDIINT.000006.000004", "Cannot process this object. Write this MimeData to stream and then process that stream."},
	  {"EDIINT.000006.000005", "Input parameter mimeSrc is not of type MimeData."},
	  {"EDIINT.000006.000006", "Message Digest Algorithm '{0}' not supported."},
	  { "EDIINT.000006.000007", "Cannot process message that is not javax.mail.internet.MimeMessage or javax.mail.internet.MimeBodyPart.  Current message is: {0} " }
  };     
}
