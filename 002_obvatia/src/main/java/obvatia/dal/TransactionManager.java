/*
 * Abstract base for connection managers, with two static slots: the default manager and an
 * optional batch manager, each filled by a subclass constructor. Until one is constructed,
 * getInstance throws. Subclasses supply pooling through getTransaction, closeTransaction and
 * createConnection. The base adds database session logging, sends release and abort to the manager
 * that matches each transaction's type, and can record open transactions by unique ID with the
 * stack where they were registered.
 */
package obvatia.dal;

import obvatia.bl.Main;
import obvatia.bl.session.AppServerStoppedException;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.DatabaseLogging;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SingletonException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.Executor;

import oracle.jdbc.OracleDatabaseMetaData;

public abstract class TransactionManager {
	static ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

	protected static TransactionManager transactionManager = null;

	/**
	 * If the user wants to create a separate connection Pool for granular
	 * connection management
	 */
	protected static TransactionManager transactionManagerBatch = null;

	protected int maxConnectionDB;

	protected static boolean serverShutDown = false;

	/**
	 * This variable is on the per-instance way and became "NORMAL" if nothing
	 * intended
	 */
	private String transactionManagertype = TransactionManagerType.NORMAL;

	/**
	 * Fills only the default slot and resets serverShutDown, so getInstance works again after a
	 * shutdown.
	 */
	protected TransactionManager() throws SingletonException {
		if (transactionManager != null) {
			throw new SingletonException(res.getString("msgTransaction_manager"));
		}
		transactionManager = this;
		serverShutDown = false;
	}

	/**
	 * Only NORMAL or BATCH fills a slot, and any other value registers nothing. This constructor
	 * neither resets serverShutDown nor sets the instance's type field, which stays NORMAL unless
	 * setTransactionManagertype is called.
	 */
	protected TransactionManager(String transactionManagertype) throws SingletonException {

		if (transactionManagertype.equals(TransactionManagerType.NORMAL)) {
			if (transactionManager != null) {
				throw new SingletonException(res.getString("msgTransaction_manager"));
			}
			transactionManager = this;
		}
		if (transactionManagertype.equals(TransactionManagerType.BATCH)) {
			if (transactionManagerBatch != null) {
				throw new SingletonException(res.getString("msgTransaction_manager"));
			}
			transactionManagerBatch = this;
		}
	}

	/**
	 * Default TM
	 * 
	 * @return
	 */
	static TransactionManager getInstance() {
		// Separates a stopped server (AppServerStoppedException) from a manager that was never
		// created (NullPointerException with a message).
		if (transactionManager == null) {
			if (serverShutDown)
				throw new AppServerStoppedException();
			throw new NullPointerException(res.getString("msgTransaction_manager1"));
		} else {
			return transactionManager;
		}
	}

	/**
	 * A TM specified externally
	 * 
	 * @return
	 */
	static TransactionManager getInstance(String transactionManagerType) {
		// BATCH with no batch manager returns the default manager, and an unknown type also
		// returns it, possibly null without an exception. Only NORMAL with no manager throws.
		if (transactionManagerType.equals(TransactionManagerType.NORMAL))
			if (transactionManager == null)
				throw new NullPointerException(res.getString("msgTransaction_manager1"));
			else
				return transactionManager;
		else if (transactionManagerType.equals(TransactionManagerType.BATCH))
			if (transactionManagerBatch == null)
				return transactionManager; // TODO: Configurable "no fallback"
											// (with exception)
			else
				return transactionManagerBatch;
		else {
			// Default
			return transactionManager;
		}
	}

	abstract Transaction getTransaction(long sysUserID) throws ServerArchipelException;

	/**
	 * User ID 0 marks server work; connection info is only written when session logging is enabled
	 * in the DatabaseLogging bean.
	 */
	Transaction getServerTransaction(String callerClass, String callerMethodName) throws ServerArchipelException {
		Transaction t = getTransaction(0);
		DatabaseLogging databaseSettingsLogging = Main.getBean(DatabaseLogging.class);
		if (databaseSettingsLogging.getDatabaseSettingsLoggingInfo().isLogDBSessionAppServer()) {
			databaseSettingsLogging.updateConnectionInfoForServer(t.getInternalConnection(), callerClass,
					callerMethodName);
		}
		return t;
	}

	public Transaction getTransactionForDBLogging(long sysUserId, String callerClassName, String callerMethodName)
			throws ServerArchipelException {
		try {
			/*
			 * Uses its own auto-commit Transaction on a newly created connection
			 */
			Transaction t = new Transaction(
					getInstance(getInstance().getTransactionManagertype()).createConnection(), true, true);
			t.setSysUserID(sysUserId);
			DatabaseLogging databaseSettingsLogging = Main.getBean(DatabaseLogging.class);
			if (databaseSettingsLogging.getDatabaseSettingsLoggingInfo().isLogDBSessionAppServer()) {
				databaseSettingsLogging.updateConnectionInfoForServer(t.getInternalConnection(), callerClassName,
						callerMethodName);
			}
			return t;
		} catch (SQLException e) {
			// A failure to create the connection becomes a ServerArchipelException carrying the
			// driver message.
			throw new ServerArchipelException(res.getString("msgNo_database"), e.getMessage());
		}
	}

	/**
	 * <p>
	 * Check if a Connection is valid
	 * </p>
	 * 
	 * @param conn
	 * @return true in case the Connection is valid, false otherwise
	 * @throws SQLException
	 */
	public abstract boolean isValidConnection(Connection conn) throws SQLException;

	/**
	 * <p>
	 * Invalidate a Connection, removing it from Transaction Manager
	 * </p>
	 * 
	 * @param conn to be invalidated
	 * @throws SQLException if database access error occurs or the connection
	 *                      object is in closed state.
	 */
	public abstract void invalidateConnection(Connection conn) throws SQLException;

	/**
	 * Profiles with ID zero or less, or flagged as server sessions, are logged with server info;
	 * every other profile is logged with its session details.
	 */
	Transaction getTransaction(Session session, String callerClass, String callerMethodName)
			throws ServerArchipelException {
		Transaction t = getTransaction(session.getSysUserProfile().getObjectID());
		DatabaseLogging databaseSettingsLogging = Main.getBean(DatabaseLogging.class);
		if (databaseSettingsLogging.getDatabaseSettingsLoggingInfo().isLogDBSessionAppServer()) {
			if (session != null && session.getSysUserProfile() != null
					&& (session.getSysUserProfile().getID() <= 0 || session.getSysUserProfile().isServerSession())) {
				databaseSettingsLogging.updateConnectionInfoForServer(t.getInternalConnection(), callerClass,
						callerMethodName);
			} else {
				databaseSettingsLogging.updateConnectionInfoForSession(t.getInternalConnection(), session, callerClass,
						callerMethodName);
			}
		}
		return t;
	}

	/**
	 * The pending-change check runs before the close, then the close goes to the manager for the
	 * transaction's own type, which can differ from this manager.
	 */
	public void releaseTransaction(Transaction trans) {
		trans.checkMissingCommitOrRollback();
		getInstance(trans.getTransactionManagerType()).closeTransaction(trans, false);
		trans.logCloseOperation();
	}

	/**
	 * Forces the close through the type's manager and skips both the pending-change check and the
	 * close log.
	 */
	public void abortTransaction(Transaction trans) {
		getInstance(trans.getTransactionManagerType()).closeTransaction(trans, true);
	}

	public abstract void closeTransaction(Transaction trans, boolean forceClose);

	public abstract void closeAllConnections() throws Exception;

	public abstract void reopenConnections() throws Exception;

	public abstract Connection createConnection() throws SQLException;

	/**
	 * Returns the database driver information related to environment where the
	 * transaction manager was initialized.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public abstract String getDriverInfo() throws SQLException;

	/**
	 * Key is the transaction's unique ID and value is the stack captured at registration;
	 * Hashtable methods are synchronized for concurrent callers.
	 */
	private Hashtable<String, String> openTransactions = new Hashtable<String, String>();

	public boolean isReleasable(Transaction trans) {
		if (trans != null)
			return true;
		return false;
	}

	/**
	 * op 0 registers the transaction as open, op 1 removes it
	 */
	protected void maintainOpenTransactions(Transaction trans, int op) {
		if (op == 0)
			openTransactions.put(trans.getUniqueID(), ABSUtil.getPrintStackTrace(3, 4));
		if (op == 1)
			openTransactions.remove(trans.getUniqueID());

	}

	/**
	 * Returns null when nothing is registered, and also when not in debug working mode, because
	 * message stays null. In debug mode, two entries give the header followed by both stacks and a
	 * closing line.
	 */
	public String getOpenTransactions() {

		if (openTransactions != null && openTransactions.size() >= 1) {
			String message = null;
			if (ExceptionHandlerBase.isDebugWorkingMode()) {
				Enumeration<String> en = openTransactions.keys();
				while (en.hasMoreElements()) {
					String key = en.nextElement();
					message = (message != null ? message : "\n===================================\n"
							+ " Transactions not removed from pool:") + "\n" + openTransactions.get(key) + "\n";
				}
				message = message != null ? message + "\n===================================" + "\n" : "";
			}
			return message;
		}
		return null;
	}

	protected String getTransactionManagertype() {
		return transactionManagertype;
	}

	protected void setTransactionManagertype(String transactionManagertype) {
		this.transactionManagertype = transactionManagertype;
	}

	/**
	 * A null connection is ignored, and with a driver major version below 12 nothing is done.
	 */
	protected static void abortConnection(Connection conn) throws SQLException {
		if (conn == null) {
			return;
		}

		int oracleJDBCMajorVersionInfo = OracleDatabaseMetaData.getDriverMajorVersionInfo();

		/*
		 * Oracle connection.abort() only with jdbc version 12 and later
		 */
		if (oracleJDBCMajorVersionInfo >= 12) {
			conn.abort(executor);
		}
	}

	public abstract void setServerShutDown(boolean serverShutDown);

	/**
	 * Runs each abort task on the calling thread and prints it to standard output; a null task is
	 * skipped.
	 */
	protected static final Executor executor = new Executor() {
		@Override
		public void execute(Runnable command) {
			if (command != null) {
				System.out.println("...calling executor " + command);
				command.run();
			}
		}
	};
}
