package obvatia.dal;

/**
 * How a method annotated with AbsTransactional / AbsServerTransactional relates to the
 * transaction already open on the current thread (see AbsTransactionAspect).
 */
public enum AbsPropagation {
    /**
     * Joins the open transaction; opens a new one only when none is open (default)
     */
    REQUIRED,
    /**
     * Always runs in a transaction of its own, on its own connection
     */
    REQUIRES_NEW,
    /**
     * Always runs in the current transaction and never opens one
     */
    SUPPORTS,
    /**
     * Joins the open transaction behind a savepoint, so a NestedTransactionProcessException
     * undoes only the work of this call; opens a new transaction when none is open
     */
    NESTED
}
