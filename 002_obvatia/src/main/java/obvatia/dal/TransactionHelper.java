package obvatia.dal;

import org.springframework.stereotype.Component;

/**
 * Gives code outside this package access to the transaction manager of the server.
 */
@Component
public class TransactionHelper {

    /**
     * @return the default (NORMAL) transaction manager
     */
    public TransactionManager getTransMgrInstance() {
        // Delegates to the static instance, so this component and TransactionManager.getInstance()
        // reach the same manager.
        return TransactionManager.getInstance();
    }

    /**
     * Force-closes the transaction (for example of a killed process): its connection is aborted
     * and the transaction can no longer be used.
     */
    public void abortTransaction(Transaction trans) {
        // Always goes through the default manager, whichever manager handed out the transaction.
        TransactionManager.getInstance().abortTransaction(trans);
    }
}
