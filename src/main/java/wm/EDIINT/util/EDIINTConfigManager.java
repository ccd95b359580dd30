/*
 * Collects allowed configuration parameter names in one static set. Callers add names one at a
 * time, by array or by collection, and read them back as a collection; a name added twice is kept
 * once.
 */
package wm.EDIINT.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class EDIINTConfigManager {
	
	static Set<String> allowedConfigParameters = new HashSet<String>(); 
	
	public static void addAllowedConfigParameters(String[] params) {
		for( String prop: params ) {
			allowedConfigParameters.add(prop);
		}
	}
	
	public static void addAllowedConfigParameters(Collection<String> params) {
		allowedConfigParameters.addAll( params );
		
	}
	
	public static void addAllowedConfigParameter(String paramName) {
		allowedConfigParameters.add(paramName);
	}
	
	/**
	 * Returns the set itself, not a copy.
	 */
	public static Collection<String> getAllowedConfigParameters() {
		return allowedConfigParameters;
	}

}
