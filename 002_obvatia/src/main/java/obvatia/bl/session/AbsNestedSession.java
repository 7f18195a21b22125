package obvatia.bl.session;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Add this annotation to any method which needs to run within session scope.
 * 
 * 
 * 
 * <pre>
 * @AbsNestedSession
 * public void yourMethod() {
 *     ...
 * }
 * 
 * <pre>  
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AbsNestedSession {

}
