/*
 * Around-advice that times each method carrying the execution-time annotation and logs the
 * duration at debug level.
 */
package obvatia.bl;

import java.time.Duration;
import java.time.LocalDateTime;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class AbsExecutionTimeLoggerAspect {

	private static final Logger log = Logger.getLogger(AbsExecutionTimeLoggerAspect.class);
	private static final String MESSAGE_FORMAT = "Method %s in class %s took %d milliseconds.";

	@Around("execution(@obvatia.bl.AbsExecutionTimeLogger * *(..))")
	public Object logExecutionTime(ProceedingJoinPoint joinPoint) throws Throwable{

		// Times come from the wall clock through LocalDateTime, so a system clock change during
		// the call shifts the measured duration.
		LocalDateTime startTime = LocalDateTime.now();
		// If proceed throws, the exception passes straight to the caller and nothing is logged.
		Object returnValue = joinPoint.proceed();
		LocalDateTime endTime = LocalDateTime.now();
		Duration executionTime = Duration.between(startTime, endTime);

		String message = String.format(MESSAGE_FORMAT, 
				joinPoint.getSignature().getName(), 
				joinPoint.getTarget().getClass().getName(), 
				executionTime.toMillis());

		if (log.isDebugEnabled()) {
			log.debug(message.toString());
		}
		
		return returnValue;
	}

}
