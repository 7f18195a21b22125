package obvatia.dal;

/**
 * Told when a statement that changes data was executed, so the transaction knows it holds
 * changes that must be committed or rolled back before it is released.
 */
public interface IUpdateNotifier {

    /**
     * Called after an INSERT, UPDATE, DELETE, MERGE or a procedure call was executed.
     */
    public void updateExecuted();
}
