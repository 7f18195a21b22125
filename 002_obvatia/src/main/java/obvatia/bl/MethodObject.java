package obvatia.bl;

import org.springframework.aop.framework.AopContext;

/** <P>Method Object pattern for the server implementation: methods for a single purpose
 * are grouped in their own class, so that each method is about as independent as it can be.</P>
 *
 */
public interface MethodObject {
    /**
     * This method used to call methods of the method object through its current AOP proxy.
     * @param instance the method object
     * @return the current proxy as the same class
     */
    default <T extends MethodObject>  T self(T instance){
        // Returns the current AOP proxy and ignores the instance argument. This only works when
        // the proxy is exposed, and is used so that self-calls pass through proxy advice.
        return (T) AopContext.currentProxy();
    }
}
