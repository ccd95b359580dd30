/*
 * Marks a field, readable through reflection at run time, with its configuration key, default
 * value and display name.
 */
package wm.EDIINT.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD}) 
@Retention(RetentionPolicy.RUNTIME) 
@Documented
public @interface ConfigProperties  {
	String key();
	String defaultValue();
	String displayName();
}
