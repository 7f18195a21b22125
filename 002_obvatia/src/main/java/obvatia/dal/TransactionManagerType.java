package obvatia.dal;

/**
 * String keys selecting the default pool or the separate batch pool.
 */
public interface TransactionManagerType {
    /**
     * The normal Transaction
     */
    public static final String NORMAL = "NORMAL";

    /**
     * The batch Transaction with separate pool for it
     */
    public static final String BATCH = "BATCH";
}
