package obvatia.bl.session;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Add this annotation to any method parameter that represents the Session object.
 * The session object may be passed using different mechanisms.
 * <pre>
  @AbsSession
 * session;
 * </pre>
 * 
 * 
 * <pre>
 * @AbsNestedSession
 * public void yourMethod(@AbsSession session, String parameterX, String parameterY) {
 *     ...
 * }
 * </pre>
 * 
 * <pre>
 * @AbsNestedSession
 * public void yourMethod(String parameterX, String parameterY, @AbsSession session) {
 *     ...
 * }
 * </pre>
 * 
 * <pre>
 * @AbsNestedSession
 * public void yourMethod(@AbsSession @RequestHeader(name="session") Session session, String parameterX, String parameterY) {
 *     ...
 * }
 * </pre>
 * <pre>
 * @AbsNestedSession
 * @ResponseBody
 * @PutMapping(value = "/startProcessScheduler/{userName}")
 * public String startProcessScheduler(@AbsSession @RequestHeader(name="session") Session session, @PathVariable(value = "userName") String userName) {
 *     ...
 * }
 * </pre>
 * 
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface AbsSession {

}
