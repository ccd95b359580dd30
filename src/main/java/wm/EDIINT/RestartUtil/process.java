/*
 * Supports resumable uploads keyed by an ETag. saveStreamToEtagFile reads the request body's
 * leading header block into memory and writes the rest to a per-ETag transaction file, overwriting
 * or appending as the Content-Range allows. It then checks the file size against the declared
 * length and returns a stream that replays the header block before the file. handleHeadRequest
 * reports how many bytes that file already holds. A thread-local flag carries the overwrite
 * decision from isValidContentRange to the copy, and a shared map of weak stream references lets
 * purgeFiles close streams before deleting aged files.
 */
package wm.EDIINT.RestartUtil;

import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import wm.EDIINT.resources.EDIINTRes;
import wm.EDIINT.util.EDIINTBundleUtil;

public final class process {
	// ---( internal utility methods )---

	final static process _instance = new process();

	static process _newInstance() {
		return new process();
	}

	static process _cast(Object o) {
		return (process) o;
	}

	private static EDIINTRes res = new EDIINTRes();

	/**
	 * Maps a transaction file's name to a weak reference to the last FileInputStream that
	 * saveStreamToEtagFile opened on it. purgeFiles removes the entry and closes the stream if it
	 * is still reachable. Because the map is concurrent, uploads and purges can run on different
	 * threads.
	 */
	public static Map<String, WeakReference<FileInputStream>> referenceMap = new ConcurrentHashMap<String, WeakReference<FileInputStream>>();

	/**
	 * Suffix added to the normalized ETag to name a transaction file; purgeFiles considers only
	 * files ending with it.
	 */
	public static final String TRANSACTION_FILE_EXT = ".WM.transaction";

	// set by isValidContentRange for the request that this thread handles
	private static final ThreadLocal<Boolean> shouldOverwrite = ThreadLocal.withInitial(() -> false);

	// -----( OPERATION: handleHeadRequest )---------------------------------------
	public static final void handleHeadRequest(IData pipeline) throws ServiceException {
		// Stays 0 when no transaction file exists, so the pipeline then reports zero bytes
		// received.
		long contentLength = 0;
		String eTag = ValuesEmulator.getString(pipeline, "ETag");
		if (eTag == null || eTag.trim().length() == 0) {
			throw new ServiceException("eTag is mandatory");
		}
		// Dashes become underscores exactly as in saveStreamToEtagFile, so both operations map one
		// ETag to the same file name.
		eTag = eTag.replaceAll("-", "_");
		SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000005.000013", eTag));
		File transactionFile = getTransactionFile(eTag + TRANSACTION_FILE_EXT);
		if (transactionFile.exists()) {
			contentLength = transactionFile.length();
		} else {
			SystemLog2.log(6, EDIINTBundleUtil.format(res, "EDIINT.000005.000014", eTag));
		}
		SystemLog2.log(6, EDIINTBundleUtil.format(res, "EDIINT.000005.000011", transactionFile.getAbsolutePath()));
		ValuesEmulator.put(pipeline, "Content-Length", Long.valueOf(contentLength));
		HTTPState httpState = getHttpState();
		try {
			// No Data is saved for HEAD method..
			if (transactionFile.exists()) {
				// The response headers give the size of the saved file so the client knows where
				// to resume; no body is written in this branch.
				httpState.getResponseHeader().addField("Content-Length", String.valueOf(transactionFile.length()));
				httpState.getResponseHeader().addField("Content-Type", "application/edi-x12");
				SystemLog2.log(6, EDIINTBundleUtil.format(res, "EDIINT.000005.000012", String.valueOf(contentLength)));
			} else {
				// With no file, an empty body is written and no Content-Length header is added
				// here.
				byte[] fileContent = new byte[0];
				httpState.getResponse().write(fileContent);
				httpState.getResponseHeader().addField("Content-Type", "application/edi-x12");
			}
		} catch (Exception e) {
			SystemLog2.log(0, e);
			throw new ServiceException(e);
		}
	}

	// -----( OPERATION: saveStreamToEtagFile )---------------------------------------
	public static final void saveStreamToEtagFile(IData pipeline) throws ServiceException {
		try {
			String eTag = ValuesEmulator.getString(pipeline, "ETag");
			if (eTag == null || eTag.trim().length() == 0) {
				throw new ServiceException("eTag is mandatory");
			}

			// The stream is consumed in two phases: byte by byte up to the end of the header
			// block, then in bulk by copyToFile.
			InputStream inputStream = (InputStream) ValuesEmulator.get(pipeline, "stream");

			// read the header part of the request body into a buffer, up to
			// and including the first empty line (CRLF CRLF); the buffer grows as needed.
			int tempBufferSize = 3000;
			// One loop pass can store up to four bytes (CR LF CR LF), so the buffer doubles
			// whenever fewer than four slots remain. For example, at length 2997 of 3000, 2997 + 4
			// exceeds 3000, so it grows to 6000. Reading stops after the first CR LF CR LF or at
			// end of stream, and length counts the bytes kept.
			byte[] headerBuffer = new byte[tempBufferSize];

			int character = 0;
			int length = 0;
			while ((character = inputStream.read()) != -1) {
				if (length + 4 > headerBuffer.length) {
					headerBuffer = Arrays.copyOf(headerBuffer, 2 * headerBuffer.length);
				}
				headerBuffer[length++] = (byte) character;

				// A CR starts matching the blank-line terminator. A byte that breaks the sequence
				// is still stored and the outer loop resumes, so "\r\nX" is kept as three ordinary
				// header bytes.
				if (character == '\r') {
					if ((character = inputStream.read()) == -1) break;
					headerBuffer[length++] = (byte) character;
					if (character == '\n') {
						if ((character = inputStream.read()) == -1) break;
						headerBuffer[length++] = (byte) character;
						if (character == '\r') {
							if ((character = inputStream.read()) == -1) break;
							headerBuffer[length++] = (byte) character;

							if (character == '\n') {
								break;
							}
						}
					}
				}
			}
			eTag = eTag.replaceAll("-", "_");

			SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000005.000013", eTag));
			File transactionFile = getTransactionFile(eTag + TRANSACTION_FILE_EXT);
			SystemLog2.log(6, EDIINTBundleUtil.format(res, "EDIINT.000005.000015", new String(headerBuffer)));
			SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000005.000011", transactionFile.getAbsolutePath()));
			String contentRange = getContentRange(pipeline);
			HTTPState httpState = getHttpState();
			// A Content-Range that fails validation gets status 416, and the request fails before
			// anything is written. With no Content-Range the check is skipped and the overwrite
			// flag keeps its false value.
			if (contentRange != null && !isValidContentRange(contentRange, transactionFile.length())) {
				String msg = EDIINTBundleUtil.format(res, "EDIINT.000004.000011", contentRange);
				try {
					httpState.getResponseHeader().setResponse(416, msg);
				} catch (Exception e) {
					SystemLog2.log(0, e);
					throw new ServiceException(e);
				}
				throw new ServiceException(msg);
			}
			// The flag set by isValidContentRange truncates the file for a range starting at 0;
			// otherwise the remaining body is appended to what the file already holds. The flag is
			// reset right after, so the next request on this thread starts in append mode.
			copyToFile(transactionFile, inputStream, !shouldOverwrite.get());
			shouldOverwrite.set(false);
			// Comparing the contentLength in the file and in the header.
			int contentLength = getContentLength(pipeline, contentRange);
			SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000005.000022", "" + transactionFile.length()));
			// The file holds only the bytes after the header block, and its total size must equal
			// the declared length. With a Content-Range that is the total after the slash: "bytes
			// 100-199/500" needs a 500-byte file once this part is appended.
			if (contentLength != transactionFile.length()) {
				throw new ServiceException("Content length not equal to the recieved stream data where contentLength " + "in the header is:" + contentLength + "." + "Content length of the received data is: " + transactionFile.length());
			}

			// keep a weak reference to the stream so purgeFiles can close it
			FileInputStream fileInputStream = new FileInputStream(transactionFile);
			// Keyed by file name, so a later upload with the same ETag replaces the entry.
			WeakReference<FileInputStream> weakReference = new WeakReference<FileInputStream>(fileInputStream);
			referenceMap.put(transactionFile.getName(), weakReference);

			// The pushback buffer is sized to exactly the header length and then filled with those
			// bytes. Readers of the returned stream therefore see the header block first, then the
			// file contents.
			PushbackInputStream pushbackInputStream = new PushbackInputStream(fileInputStream, length);
			pushbackInputStream.unread(headerBuffer, 0, length);

			ValuesEmulator.put(pipeline, "stream", pushbackInputStream);
		} catch (Exception e) {
			SystemLog2.log(0, e);
			throw new ServiceException(e);
		}
	}

	private static String getContentRange(IData pipeline) {
		// A pipeline value "contentRange" takes precedence; the transport request header is used
		// only when that value is missing or blank.
		String contentRange = ValuesEmulator.getString(pipeline, "contentRange");
		if (contentRange == null || contentRange.trim().length() == 0) {
			IData requestHdrs = getRequestHdrs(pipeline);
			contentRange = ValuesEmulator.getString(requestHdrs, "Content-Range");
		}
		return contentRange;
	}

	/**
	 * Returns true if the content range received in the http request is valid
	 * and false otherwise.
	 * 
	 * @param contentRange
	 *            - Content range to validate
	 * @param receivedFileLength
	 *            - length of the file which is being received.
	 * @return true if the content range received in the http request is valid
	 *         and false otherwise
	 */
	public static boolean isValidContentRange(String contentRange, long receivedFileLength) {
		// Cleared first so that a false result or early return never keeps an overwrite decision
		// from an earlier call.
		shouldOverwrite.set(false);
		if (contentRange != null && contentRange.trim().length() > 0) {
			SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000005.000023", contentRange));
			// The expected shape is "bytes start-end/total". The part before the slash loses its
			// "bytes " prefix and is split on the dash.
			String tokens[] = contentRange.split("/");
			SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000005.000024", "" + tokens.length));
			if (tokens.length == 2) {
				String contentLength = tokens[1].trim();
				String contentRangeToken = tokens[0].replace("bytes ", "");
				if (contentRangeToken.contains("*")) {
					return true;
				}
				String rangeTokens[] = contentRangeToken.split("-");
				try {
					int startingRange = Integer.parseInt(rangeTokens[0]);
					int endingRange = Integer.parseInt(rangeTokens[1]);
					/*
					 * strict checking of range. If startingRange=0, the file
					 * should be overwritten. Else only if the startingRange is
					 * equal to the length of the existing file, then the data
					 * should be appended to the existing file else the incoming
					 * data is invalid. Also, if the ending range is not less
					 * than the content length then the data is invalid.
					 */
					if (startingRange > endingRange || contentLength.equals("*")) {
						return false;
					} else if (Integer.parseInt(contentLength) <= endingRange) {
						// The end offset must be below the total: "bytes 0-500/500" fails and
						// "bytes 0-499/500" passes.
						return false;
					} else if (startingRange == 0) {
						// A range starting at 0 is a fresh upload, so the existing file will be
						// truncated; "bytes 0-99/500" returns true with the flag set.
						shouldOverwrite.set(true);
						return true;
					} else if (startingRange != receivedFileLength) {
						// A resumed part must start exactly where the saved file ends: "bytes
						// 100-199/500" passes only if the file is 100 bytes long.
						return false;

					}
					return true;
				} catch (NumberFormatException nfe) {
					// Non-numeric offsets or totals are logged and fall through to false.
					SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000004.000011", contentRange));
				}
			}
		}
		return false;
	}

	private static int getContentLength(IData pipeline, String contentRange) throws ServiceException {
		String contentLength = null;
		if (contentRange != null && contentRange.trim().length() > 0) {
			SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000005.000023", contentRange));
			String tokens[] = contentRange.split("/");
			SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000005.000024", "" + tokens.length));
			if (tokens.length == 2) {
				// With a range, the total after the slash is the expected final file size, not the
				// size of this part. A non-numeric total throws NumberFormatException out of this
				// method.
				return Integer.parseInt(tokens[1].trim());
			} else {
				throw new ServiceException("Expecting content range in format '343/contentLength'." + "Not able to find content length from content range. ");
			}
		} else {
			// Without a range, the pipeline's "contentLength" value wins, then the request's
			// Content-Length header; if both are missing the request fails.
			contentLength = ValuesEmulator.getString(pipeline, "contentLength");
			SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000005.000020", contentLength));
			if (contentLength == null || contentLength.trim().length() == 0) {
				IData requestHdrs = getRequestHdrs(pipeline);
				contentLength = ValuesEmulator.getString(requestHdrs, "Content-Length");
				SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000005.000021", contentLength));
			}
			if (contentLength == null || contentLength.trim().length() == 0) {
				throw new ServiceException("Content length not found in headers");
			}
			return Integer.parseInt(contentLength);
		}
	}

	private static IData getRequestHdrs(IData pipeline) {
		// Walks the nested documents transport, http and requestHdrs in the pipeline to reach the
		// raw request headers.
		IData transport = (IData) ValuesEmulator.get(pipeline, "transport");
		IData http = (IData) ValuesEmulator.get(transport, "http");
		return (IData) ValuesEmulator.get(http, "requestHdrs");
	}

	public static File getTransactionFile(String fileName) throws ServiceException {
		File tempFileLocation = getTempFileLocation();
		if (!tempFileLocation.exists()) {
			// The temp folder is created on first use, including any missing parents.
			tempFileLocation.mkdirs();
		}
		File temp = new File(tempFileLocation, fileName);
		try {
			// Comparing canonical paths accepts only names that resolve directly inside the temp
			// folder. A name such as "../x.WM.transaction" or "sub/x" has a different parent and
			// is rejected.
			if (!tempFileLocation.getCanonicalFile().equals(temp.getCanonicalFile().getParentFile())) {
				throw new ServiceException("Invalid transaction file name: " + fileName);
			}
		} catch (IOException e) {
			throw new ServiceException(e);
		}
		return temp;
	}

	public static HTTPState getHttpState() {
		// Takes the current invocation's HTTP state, which the operations use to set response
		// headers and write the response.
		return (HTTPState) InvokeState.getCurrentState().get(6);
	}

	public static void copyToFile(File outFile, InputStream stream, boolean append) throws ServiceException {
		int tempBufferSize = 1024;
		byte[] temp = new byte[tempBufferSize];
		FileOutputStream fileOutputStream = null;
		try {
			// With append false an existing file is truncated; with true, bytes go to its end, and
			// the file is created if needed.
			fileOutputStream = new FileOutputStream(outFile, append);
			// Copies in 1 KB chunks until end of stream, writing only as many bytes as each read
			// returned.
			for (int bytesRead = stream.read(temp); bytesRead != -1; bytesRead = stream.read(temp)) {
				fileOutputStream.write(temp, 0, bytesRead);
			}
			fileOutputStream.flush();
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			if (fileOutputStream != null) {
				try {
					// The close runs even after a copy failure; a failing close also surfaces as
					// ServiceException.
					fileOutputStream.close();
				} catch (IOException e) {
					throw new ServiceException(e);
				}
			}
		}
	}

	// -----( OPERATION: purgeFiles )---------------------------------------
	public static final void purgeFiles(IData pipeline) throws ServiceException {
		int counter = 0;

		// One day in milliseconds is 86,400,000, so daysOld 2 gives a cutoff of 172,800,000 ms
		// since last modification.
		long timeInMilliSec = 1000 * 60 * 60 * 24;
		long daysOld = 0;

		String daysInput = ValuesEmulator.getString(pipeline, "daysOld");

		if ((daysInput == null) || (daysInput.isEmpty())) {
			throw new ServiceException("Days old is mandatory.");
		}

		try {
			// The parsed int widens to long. A value of 0 or below makes every transaction file
			// old enough to delete.
			daysOld = Integer.valueOf(daysInput);
		} catch (NumberFormatException e) {
			throw new ServiceException("Days old should be an Integer.");
		}

		File dir = getTempFileLocation();
		SystemLog2.log(6, EDIINTBundleUtil.format(res, "EDIINT.000005.000016", dir.getAbsolutePath()));
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();

			for (File file : files) {
				SystemLog2.log(6, EDIINTBundleUtil.format(res, "EDIINT.000005.000017", file.getAbsolutePath()));
				// Only files with the transaction suffix are considered; header files and all
				// others stay.
				if (file.toString().endsWith(TRANSACTION_FILE_EXT)) {
					long timeDifference = Calendar.getInstance().getTimeInMillis() - file.lastModified();
					if (timeDifference >= daysOld * timeInMilliSec) {
						try {
							// The map entry is removed and any live stream closed before deletion,
							// since an open stream can block deleting the file on some platforms.
							// A failure to close is only logged.
							WeakReference<FileInputStream> weakReference = referenceMap.remove(file.getName());
							if (weakReference != null) {
								FileInputStream fileInputStream = weakReference.get();
								if (fileInputStream != null) {
									fileInputStream.close();
								}

							}
						} catch (Exception e) {
							SystemLog2.log(4, e);
						}
						if (file.delete()) {
							SystemLog2.log(6, EDIINTBundleUtil.format(res, "EDIINT.000005.000018", file.getAbsolutePath()));
							counter++;
						} else {
							SystemLog2.log(1, EDIINTBundleUtil.format(res, "EDIINT.000005.000019", file.getAbsolutePath()));
						}

					}

				}
			}
		}

		// Counts only the files whose deletion succeeded.
		ValuesEmulator.put(pipeline, "filesDeleted", counter);
	}

	public static void saveHeaders(String eTag, byte[] data, int length) throws ServiceException {
		File outFile = getTransactionFile(eTag + ".WM.header");
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(outFile);
			// Writes all but the last four bytes of data, dropping the trailing CR LF CR LF of a
			// header block like the one saveStreamToEtagFile collects.
			fileOutputStream.write(data, 0, length - 4);
			fileOutputStream.flush();
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					throw new ServiceException(e);
				}
			}
		}
	}

	public static File getTempFileLocation() throws ServiceException {
		// A JVM system property overrides the package configuration. Only when it is unset is
		// properties.cnf read from the WmEDIINT package config folder, and that read happens on
		// every call.
		String purgeFolderPath = System.getProperty("wm.EDIINT.AS2RestartTempFilePath");
		if (purgeFolderPath == null) {
			File propFile = new File(Server.getResources().getPackageConfigDir("WmEDIINT"), "properties.cnf");
			InputStream inputStream = null;
			try {
				inputStream = new FileInputStream(propFile);
			} catch (FileNotFoundException e) {
				throw new ServiceException(e);
			}
			Properties p = new Properties();
			try {
				p.load(inputStream);
			} catch (IOException e) {
				throw new ServiceException(e);
			} finally {
				try {
					// Closed in finally so the file handle is released whether or not loading
					// succeeded.
					inputStream.close();
				} catch (IOException e) {
					// failure to close the properties file is not fatal
				}
			}
			purgeFolderPath = p.getProperty("wm.EDIINT.AS2RestartTempFilePath");
		}
		return new File(purgeFolderPath);
	}

	public static final void getEtagFromReqHeader(IData pipeline) throws ServiceException {
		String eTag = null;
		IData headerDocument = (IData) ValuesEmulator.get(pipeline, "requestHdrs");
		// Header names are matched case-insensitively and the first match wins; if none matches,
		// null is stored.
		Enumeration<String> allKeys = ValuesEmulator.keys(headerDocument);
		while (allKeys.hasMoreElements()) {
			String eachKey = allKeys.nextElement();

			if (eachKey.equalsIgnoreCase("etag")) {
				eTag = ValuesEmulator.getString(headerDocument, eachKey);
				break;
			}
		}
		// Stored under the pipeline key "Etag" in exactly this case.
		ValuesEmulator.put(pipeline, "Etag", eTag);
	}

	public static void main(String[] args) {
		String data = "test/testing";
		System.out.println(data.split("/")[1]);
	}
}
