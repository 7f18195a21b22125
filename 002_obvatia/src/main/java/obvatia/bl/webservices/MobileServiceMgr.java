/*
 * Invokes a named public method of an app service by reflection. invokeService checks the class
 * name prefix, gets the bean from Main.getBean, and uses findMethod, accepts and box to pick the
 * method whose parameter types fit the runtime argument values. It then calls that method and
 * rethrows the service's own exception.
 */
package obvatia.bl.webservices;

import obvatia.bl.Main;
import obvatia.dal.AbsTransactional;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Runs the calls of the mobile apps: the app service is a prototype bean of this package, taken
 * fresh for each call, and the call commits its work when it returns.
 */
@Service
@AbsTransactional(doCommit = true)
public class MobileServiceMgr implements IMobileServiceMgr {

	private static final Logger logger = Logger.getLogger(MobileServiceMgr.class);

	/**
	 * The trailing dot stops a package such as obvatia.bl.webservicesx from passing, while
	 * subpackages such as obvatia.bl.webservices.ra do pass.
	 */
	private static final String SERVICE_PACKAGE = "obvatia.bl.webservices.";

	@Override
	public Object invokeService(Class<?> service, String methodName, Object[] args) throws Exception {
		if (service == null || !service.getName().startsWith(SERVICE_PACKAGE)) {
			throw new IllegalArgumentException("Not a mobile app service: " + service);
		}
		Object bean = Main.getBean(service);
		// Null args count as no arguments both here and at invoke. The lookup runs before logging
		// and invocation, so an unknown method fails with NoSuchMethodException before the service
		// is called.
		Method method = findMethod(service, methodName, args == null ? new Object[0] : args);
		if (logger.isDebugEnabled()) {
			logger.debug("Mobile call " + service.getSimpleName() + "." + methodName);
		}
		try {
			return method.invoke(bean, args == null ? new Object[0] : args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw e;
		}
	}

	/** The public method of the name whose parameters take the given arguments. */
	private static Method findMethod(Class<?> service, String methodName, Object[] args) throws NoSuchMethodException {
		// getMethods returns public methods, inherited ones included. The first match in its order
		// wins, and that order is not fixed by the JDK.
		for (Method m : service.getMethods()) {
			if (m.getName().equals(methodName) && !Modifier.isStatic(m.getModifiers()) && accepts(m.getParameterTypes(), args)) {
				return m;
			}
		}
		throw new NoSuchMethodException(service.getName() + "." + methodName + " with " + args.length + " arguments");
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		// Arity must match exactly, so a varargs method needs its array passed as one argument.
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i];
			// Null fits any reference parameter but never a primitive, because null cannot be
			// unboxed.
			if (args[i] == null) {
				if (type.isPrimitive()) {
					return false;
				}
			} else if (!box(type).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> box(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == long.class) {
			return Long.class;
		} else if (type == int.class) {
			return Integer.class;
		} else if (type == boolean.class) {
			return Boolean.class;
		} else if (type == double.class) {
			return Double.class;
		} else if (type == float.class) {
			return Float.class;
		} else if (type == short.class) {
			return Short.class;
		} else if (type == byte.class) {
			return Byte.class;
		}
		// After the seven checks above, char is the only primitive parameter type left.
		return Character.class;
	}
}
