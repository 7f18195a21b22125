package obvatia.dal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Like AbsTransactional, for work the server does on its own (scheduled processes, database
 * tools): the transaction belongs to no user session and never uses the batch pool.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface AbsServerTransactional {

    /**
     * Commit after the method returned normally (rollback when it threw)
     */
    boolean doCommit() default false;

    /**
     * Exceptions of these types (and subtypes) go to the caller without passing the central
     * exception handler
     */
    Class<? extends Exception>[] throwToCaller() default {};

    // REQUIRED joins a transaction already open on the thread instead of opening one.
    AbsPropagation propagation() default AbsPropagation.REQUIRED;
}
