/*
 * AspectJ advice that runs methods of AbsTransactional or AbsServerTransactional types, or methods
 * carrying those annotations, inside a database transaction. Each around-advice reads its settings
 * from the method annotation, falling back to the class annotation, and passes them to
 * adviceAroundAnyTransactional. That method either joins the current transaction, based on
 * propagation and AppServer's transaction count, or takes a new one from TransactionManager. It
 * then brackets the call with AppServer.startNestedTransaction and endNestedTransaction, and
 * releases the transaction afterwards. invokeInNestedTransaction does the actual proceed, an
 * optional commit or rollback, and savepoint handling for NESTED.
 */
package obvatia.dal;

import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NestedTransactionProcessException;

import java.lang.reflect.Method;
import java.sql.Savepoint;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class AbsTransactionAspect {


	private static final Logger log = Logger.getLogger(AbsTransactionAspect.class);

	@Pointcut("within(@obvatia.dal.AbsTransactional *)")
	public void beanWithAbsTransactionalAnnotation() {
	}

	@Pointcut("execution(* *(..))")
	public void transactionalMethod() {
	}

	@Pointcut("transactionalMethod() && beanWithAbsTransactionalAnnotation()")
	public void methodInsideBeanWithTransAnnotation() {
	}

	@Pointcut("within(@obvatia.dal.AbsServerTransactional *)")
	public void beanWithAbsServerTransactionalAnnotation() {
	}
	
	@Pointcut("transactionalMethod() && beanWithAbsServerTransactionalAnnotation()")
	public void methodInsideBeanWithServerTransAnnotation() {
	}

	@Around("methodInsideBeanWithTransAnnotation() || @annotation(obvatia.dal.AbsTransactional)")
	public Object adviceAroundTransactional(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
		MethodSignature signature = (MethodSignature) proceedingJoinPoint.getSignature();
		Method method = signature.getMethod();
		AbsTransactional absTransAnnotation = null;

		proceedingJoinPoint.getClass().isAnnotationPresent(AbsTransactional.class);

		// The method-level annotation wins over the class-level one, so a single method can
		// override its class's commit or propagation settings.
		if (method.getAnnotation(AbsTransactional.class) != null) {
			absTransAnnotation = method.getAnnotation(AbsTransactional.class);
		} else {
			absTransAnnotation = proceedingJoinPoint.getTarget().getClass().getAnnotation(AbsTransactional.class);
		}

		boolean doCommit = absTransAnnotation.doCommit();
		boolean batchMode = absTransAnnotation.batchMode();
		Class[] throwToCaller = absTransAnnotation.throwToCaller();
		AbsPropagation propagation = absTransAnnotation.propagation();
		return adviceAroundAnyTransactional(proceedingJoinPoint, false, batchMode, doCommit, propagation, throwToCaller);
	}

	@Around("methodInsideBeanWithServerTransAnnotation() || @annotation(obvatia.dal.AbsServerTransactional)")
	public Object adviceAroundServerTransactional(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
		MethodSignature signature = (MethodSignature) proceedingJoinPoint.getSignature();
		Method method = signature.getMethod();
		AbsServerTransactional absTransAnnotation = null;

		if (method.getAnnotation(AbsServerTransactional.class) != null) {
			absTransAnnotation = method.getAnnotation(AbsServerTransactional.class);
		} else {
			absTransAnnotation = proceedingJoinPoint.getTarget().getClass().getAnnotation(AbsServerTransactional.class);
		}

		boolean doCommit = absTransAnnotation.doCommit();
		// Server transactions are never run with the BATCH manager.
		boolean batchMode = false;
		Class[] throwTocaller = absTransAnnotation.throwToCaller();
		AbsPropagation propagation = absTransAnnotation.propagation();

		return adviceAroundAnyTransactional(proceedingJoinPoint, true, batchMode, doCommit, propagation, throwTocaller);
	}

	private Object adviceAroundAnyTransactional(ProceedingJoinPoint proceedingJoinPoint, boolean serverTransaction, boolean batchMode, boolean doCommit, AbsPropagation propagation, Class<? extends Exception>[] throwToCaller) throws Throwable {

		String className = proceedingJoinPoint.getTarget().getClass().getName();
		String simpleClassName = proceedingJoinPoint.getTarget().getClass().getSimpleName();
		String methodName = proceedingJoinPoint.getSignature().getName();

		log.debug(new StringBuilder("Before invoking method:")
				.append(className)
				.append(".")
				.append(methodName)
				.append(" (doCommit=")
				.append(doCommit)
				.append(", propagation=")
				.append(propagation)
				.append(") with PARAMS: ")
				.append(Arrays.asList(proceedingJoinPoint.getArgs())).toString());

		try {
			Session session = null;

			// Server transactions have no session, which sends them to getServerTransaction below.
			if (!serverTransaction) {
				session = AppServer.getCurrentSession();
			}

			// SUPPORTS always runs in whatever is current. REQUIRED and NESTED join only when
			// AppServer already counts a transaction: with a count of 1 a REQUIRED call joins,
			// with 0 it falls through and opens its own. Joined calls pass doCommit=false, so only
			// the outer owner commits. Any other or null propagation opens a new transaction.
			if (propagation != null) {
				if (propagation.equals(AbsPropagation.SUPPORTS)) {
					return invokeInNestedTransaction(propagation, proceedingJoinPoint, session, false, throwToCaller);
				} else if ((propagation.equals(AbsPropagation.REQUIRED) || propagation.equals(AbsPropagation.NESTED)) && AppServer.getTransactionsNumber() > 0L) {
					return invokeInNestedTransaction(propagation, proceedingJoinPoint, session, false, throwToCaller);
				}
			}

			Transaction trans = null;

			try {
				// batchMode selects the manager instance registered under "BATCH"; otherwise the
				// default instance is used.
				TransactionManager manager = batchMode ? TransactionManager.getInstance("BATCH") : TransactionManager.getInstance();
				if (session != null) {
					trans = manager.getTransaction(session, simpleClassName, methodName);
				} else {
					trans = manager.getServerTransaction(simpleClassName, methodName);
				}

				if (shouldLogExtraDatabaseTransactions(className, methodName)) {
					String message = new StringBuilder("Transactions already exist (number of already existing trans is ")
							.append(AppServer.getTransactionsNumber())
							.append("). Current transaction: (Transaction@")
							.append(trans.getUniqueID())
							.append(") from ")
							.append(className)
							.append(".")
							.append(methodName)
							.append(" with PARAMS: ")
							.append(Arrays.asList(proceedingJoinPoint.getArgs())).toString();
					log.fatal(message);
					ExceptionHandlerServer.addToLogOnly(message, 5);
				}

				Object o;

				try {
					// Start and end are paired in finally so AppServer's nested count is restored
					// even when the call throws.
					AppServer.startNestedTransaction(trans); //Open NESTED transaction
					o = invokeInNestedTransaction(propagation, proceedingJoinPoint, session, doCommit, throwToCaller);
				} finally {
					AppServer.endNestedTransaction(); //Close NESTED transaction
				}
				return o;

			} finally {
				// trans is still null if getTransaction itself failed, so release is only
				// attempted for a transaction that was obtained.
				if (trans != null) {
					TransactionManager.getInstance().releaseTransaction(trans);
				}
			}

		} catch (Exception e) {
			// Exceptions matching an entry in throwToCaller skip the central handler; all
			// exceptions are rethrown either way.
			if (!shouldThrowExceptionToCaller(throwToCaller, e)) {
				ExceptionHandlerServer.handle(e);
			}
			throw e;
		}
	}

	/**
	 * True only when AppServer counts more than one transaction and the class/method is not on the
	 * exemption list. Example: count 2 with class obvatia.bl.invgen.Foo gives false, and count 2
	 * with any non-exempt class gives true.
	 */
	public boolean shouldLogExtraDatabaseTransactions(String className, String methodName) {
		if (AppServer.getTransactionsNumber() > 1) {
			//exceptions to multiple transactions

			if (className.equals("obvatia.dal.applicationaccess.PDReportParam") && methodName.equals("createReportParams")) {
				return false;
			}

			if (className.startsWith("obvatia.bl.invgen.")) {
				return false;
			}

			if (className.equals("obvatia.bl.applicationaccess.LogProcessJob")) {
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * For NESTED, a savepoint is set on the current connection before proceeding. A
	 * NestedTransactionProcessException then rolls back only to that savepoint, is logged and
	 * swallowed, and null is returned. Under other propagations that exception is swallowed
	 * without rollback. Any other exception rolls back the whole transaction only when this call
	 * owns it (doCommit), then is rethrown.
	 */
	private Object invokeInNestedTransaction(AbsPropagation propagation, ProceedingJoinPoint proceedingJoinPoint, Session session, boolean doCommit, Class<? extends Exception>[] throwToCaller) throws Throwable {
		Object returnObject = null;
		Savepoint sv = null;

		try {
			if (propagation.equals(AbsPropagation.NESTED)) {
				sv = Transaction.getConnection().setSavepoint();
			}

			returnObject = proceedingJoinPoint.proceed();

			if (doCommit) {
				Transaction.commit();
			}

		} catch (NestedTransactionProcessException ntpe) {
			if (propagation.equals(AbsPropagation.NESTED) && sv != null) {
				Transaction.getConnection().rollback(sv);
				ExceptionHandlerServer.handleWithLogOnly(ntpe, "");
			}

		} catch (Exception e) {
			if (doCommit) {
				Transaction.rollback();
			}
			throw e;
		}
		return returnObject;
	}

	private boolean shouldThrowExceptionToCaller(Class<? extends Exception>[] throwToCaller, Exception e) {
		if (throwToCaller != null && e != null) {
			// Uses isAssignableFrom, so listing a superclass matches its subclasses: listing
			// SQLException catches any driver subclass. A null array or exception yields false.
			for (Class c : throwToCaller) {
				if (c.isAssignableFrom(e.getClass())) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
}
