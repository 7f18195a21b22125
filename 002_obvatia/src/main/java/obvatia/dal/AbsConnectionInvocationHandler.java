/*
 * Wraps a JDBC Connection for a dynamic proxy: calls are forwarded to the connection given through
 * setConnection, and prepareStatement results are wrapped in a second proxy whose handler gets
 * this object as its notifier. Updates reported by those statements reach the parent transaction
 * through updateExecuted. Until a connection is set, every proxied call returns null.
 */
package obvatia.dal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AbsConnectionInvocationHandler implements InvocationHandler, IUpdateNotifier {

	private IUpdateNotifier parentTransaction;
	private Connection connection;

	public AbsConnectionInvocationHandler(IUpdateNotifier parentTransaction) {
		this.parentTransaction = parentTransaction;
	}


	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if(connection==null) {
			return null;
		}
		try {
		    switch (method.getName()) {
		        case "createStatement":
		        case "prepareCall": {
		            break;
		        }
		        case "prepareStatement": {
					PreparedStatement ps = (PreparedStatement) method.invoke(connection, args);
					// Passing this handler as the statement's notifier is what lets statement
					// updates climb to parentTransaction.
					InvocationHandler invocationHandler = new AbsPreparedStatementInvocationHandler(this, ps);
					return (PreparedStatement) Proxy.newProxyInstance(ps.getClass().getClassLoader(), new Class[]{PreparedStatement.class}, invocationHandler);
				}
			}
				return method.invoke(connection, args);
			} catch(Throwable e) {
				// Method.invoke wraps driver errors in InvocationTargetException, so the
				// SQLException cause is unwrapped and rethrown for callers that catch
				// SQLException.
				if(e.getCause() instanceof SQLException) {
					throw (SQLException)e.getCause();
				}
				throw e;
			}
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public void updateExecuted() {
		parentTransaction.updateExecuted();
	}


}
