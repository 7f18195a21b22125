package obvatia.dal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs the annotated method (or every method of the annotated class) in a database transaction
 * of the current user session; AbsTransactionAspect opens, commits and releases it. An annotation
 * on the method wins over the one on the class.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface AbsTransactional {

    /**
     * Commit after the method returned normally (rollback when it threw)
     */
    boolean doCommit() default false;

    /**
     * Take the connection from the separate batch pool, when one is configured
     */
    boolean batchMode() default false;

    /**
     * Exceptions of these types (and subtypes) go to the caller without passing the central
     * exception handler
     */
    Class<? extends Exception>[] throwToCaller() default {};

    // REQUIRED joins the open transaction; REQUIRES_NEW takes its own connection, and a batch pool
    // connection only if it opens one.
    AbsPropagation propagation() default AbsPropagation.REQUIRED;
}
