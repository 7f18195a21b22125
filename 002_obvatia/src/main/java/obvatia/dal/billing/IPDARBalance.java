/*
 * Declares the persistence contract for ARBalance records on top of the generic
 * IPersistenceDelegate typed to ARBalance. It adds balance queries that return doubles, update
 * methods keyed by a balance ID, and a check that reports through a ProxyCallbackProgressListener.
 * Several methods declare SQLException as well as, or instead of, ServerArchipelException, so
 * callers must handle both.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ARBalance;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.SQLException;

public interface IPDARBalance extends IPersistenceDelegate<ARBalance> {

    boolean isFirstRecord() throws ServerArchipelException;

    /**
     * getPreviousBalance and checkAmounts1 declare both exception types, while isFirstRecord and
     * the amount queries declare only ServerArchipelException.
     */
    ARBalance getPreviousBalance() throws ServerArchipelException, SQLException;

    /**
     * The debit and credit end-balance queries share the same int argument and declare only
     * SQLException.
     */
    double getEndBalanceDebit(int intTest) throws SQLException;

    double getEndBalanceCredit(int intTest) throws SQLException;

    double getAmountAR(String stringTypeTrans, int intTest) throws ServerArchipelException;

    double getMiscAmount(boolean intTest) throws ServerArchipelException;

    /**
     * The plain update pair and the ForReopen pair both take the same long balance ID and return
     * nothing, so callers get no count of the rows affected.
     */
    void updateAllTransactions(long arBalanceID) throws ServerArchipelException;

    void updateAllRouteControls(long arBalanceID) throws ServerArchipelException;

    void updateAllTransactionsForReopen(long arBalanceID) throws ServerArchipelException;

    void updateAllRouteControlsForReopen(long arBalanceID) throws ServerArchipelException;

    boolean checkAmounts1(ProxyCallbackProgressListener pcpr, int intTest) throws ServerArchipelException, SQLException;


}
