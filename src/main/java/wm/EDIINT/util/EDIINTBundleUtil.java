package wm.EDIINT.util;

import com.wm.app.tn.util.I18NUtil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import wm.EDIINT.resources.EDIINTRes;

public class EDIINTBundleUtil {
	public static final short ACTION_MESSAGE_IDX = 0;

	/**
	 * format accepts a ResourceBundle, key to localize, string array of parameters and appends the [key] to a properly formatted message.
	 * @param bundle EDIINT ResourceBundle
	 * @param key message Key
	 * @param parms a String[] of parameters
	 * @return Formatted and localized strings
	 */
	public static String format(ResourceBundle bundle, String key, String[] parms) {
		return format(bundle, key, parms, true);
	}

	/**
	 * format accepts a ResourceBundle, key to localize, string array of parameters and appends the [key] to a properly formatted message.
	 * @param bundle EDIINT ResourceBundle
	 * @param key message Key
	 * @param parms a String[] of parameters
	 * @param showKey boolean, set to true if you want the key appended
	 * @return Formatted and localized strings
	 */
	public static String format(ResourceBundle bundle, String key, String[] parms, boolean showKey) {
		// A null bundle returns the bare key rather than throwing, so callers always get a
		// non-null string when the key is non-null.
		if( bundle == null ) {
			return key;
		}
		try {
			String msg = bundle.getString(key);
			// The parameters are filled into the looked-up text first, and only afterwards is the
			// key appended.
			StringBuffer sb = new StringBuffer(I18NUtil.getFormatted(msg, parms));
			
			if( showKey ) {
				// The key is appended after a tab in square brackets, so the message reads
				// "text\t[key] " with a trailing space.
				sb.append("\t["+key+"] ");
			}
			return sb.toString();
		}
		catch(MissingResourceException mre) {
			return key;
		}
	}
	
	/**
	 * format accepts a ResourceBundle, key to localize, string parameter and appends the [key] to a properly formatted message.
	 * @param bundle EDIINT ResourceBundle
	 * @param key message Key
	 * @param parm a parameter
	 * @return Formatted and localized strings
	 */
	public static String format(ResourceBundle bundle, String key, String parm) {
		return format( bundle, key, parm, true);
	}

	/**
	 * format accepts a ResourceBundle, key to localize, string parameter and appends the [key] to a properly formatted message.
	 * @param bundle EDIINT ResourceBundle
	 * @param key message Key
	 * @param parm a parameter
	 * @param showKey boolean, set to true if you want the key appended
	 * @return Formatted and localized strings
	 */
	public static String format( ResourceBundle bundle, String key, String parm, boolean showKey ) {
		// A single parameter becomes a one-element array, so a null parm is passed on as {null},
		// not as a null array.
		return format( bundle, key, new String[] { parm }, showKey );
	}
	
	/**
	 * format accepts a ResourceBundle, key to localize, appends the [key] to the message.
	 * @param bundle EDIINT ResourceBundle
	 * @param key message Key
	 * @return Formatted and localized strings
	 */
	public static String format(ResourceBundle bundle, String key) {
		return format( bundle, key, true );
	}

	/**
	 * format accepts a ResourceBundle, key to localize, appends the [key] to the message.
	 * @param bundle EDIINT ResourceBundle
	 * @param key message Key
	 * @param showKey boolean, set to true if you want the key appended
	 * @return Formatted and localized strings
	 */
	public static String format(ResourceBundle bundle, String key, boolean showKey) {
		// The cast chooses the single-String overload, which makes this call ambiguous-free and
		// passes {null} as the parameters.
		return format( bundle, key, (String)null, showKey );
	}

	/**
	 * Manual check that formats one message with one parameter and prints it.
	 */
	public static void main(String[] args) {
		System.out.println(EDIINTBundleUtil.format(new EDIINTRes(), "EDIINT.000002.000010", "abc"));
	}
}
