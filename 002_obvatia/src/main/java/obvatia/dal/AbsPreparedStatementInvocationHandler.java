package obvatia.dal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;

/**
 * Proxy handler for a prepared statement handed out by AbsConnectionInvocationHandler: every call
 * goes to the real statement, and each executed data change is reported to the parent, so the
 * transaction knows it must be committed or rolled back before release.
 */
public class AbsPreparedStatementInvocationHandler implements InvocationHandler {

    private final IUpdateNotifier parent;
    private final PreparedStatement preparedStatement;

    public AbsPreparedStatementInvocationHandler(IUpdateNotifier parent, PreparedStatement preparedStatement) {
        this.parent = parent;
        this.preparedStatement = preparedStatement;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result;
        try {
            // Reflection call on the real statement; only its result decides below whether data
            // changed.
            result = method.invoke(preparedStatement, args);
        } catch (InvocationTargetException e) {
            // callers see the driver's own exception (SQLException), not the reflection wrapper
            throw e.getCause() != null ? e.getCause() : e;
        }
        // Reported only after the call returned, so a statement that threw never marks the
        // transaction as changed.
        switch (method.getName()) {
            case "executeUpdate":
            case "executeLargeUpdate":
            // A batch counts as a change even when it held no statements.
            case "executeBatch":
            case "executeLargeBatch":
                parent.updateExecuted();
                break;
            case "execute":
                // false means the statement returned an update count, not a result set
                if (Boolean.FALSE.equals(result)) {
                    // A true result is a query, so it leaves the transaction unmarked.
                    parent.updateExecuted();
                }
                break;
            default:
                break;
        }
        return result;
    }
}
