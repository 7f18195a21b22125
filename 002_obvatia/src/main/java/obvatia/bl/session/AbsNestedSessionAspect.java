/*
 * Wraps every method annotated with AbsNestedSession. It prints the target class and method name,
 * then starts a nested session on a fresh Session made by the no-argument constructor. It runs the
 * method and returns its result, and ends the nested session in a finally block so the session is
 * closed even when the method throws.
 */
package obvatia.bl.session;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class AbsNestedSessionAspect {

	@Around(value = "@annotation(obvatia.bl.session.AbsNestedSession)")
	public Object createAndEndNestedSession(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
		System.out.println("Before invoking method:" + proceedingJoinPoint.getTarget().getClass().getName() + "."
				+ proceedingJoinPoint.getSignature().getName());

		boolean isNestedSessionPresentAsAParameter = false;
		MethodSignature signature = (MethodSignature) proceedingJoinPoint.getSignature();
		Method method = signature.getMethod();
		AbsNestedSession nestedSessionMethod = method.getAnnotation(AbsNestedSession.class);
		for (Parameter parameter : method.getParameters()) {
			isNestedSessionPresentAsAParameter = true;
		}

		// This session is built by the no-argument constructor, so it has no user profile or
		// language; it carries only the license info that constructor may pick up.
		Session dummySession = new Session();

		try {
			AppServer.startNestedSession(dummySession);
			// The return value of proceed is passed back so annotated methods yield their result
			// to their caller.
			return proceedingJoinPoint.proceed();

		} finally {
			AppServer.endNestedSession();
		}

	}
}
