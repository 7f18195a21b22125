/*
 * Wraps one JDBC connection for a single unit of work, and the static methods reach it by taking
 * the current transaction from AppServer. The connection is placed behind a dynamic proxy whose
 * handler is given this object, and behind a debug wrapper when debug logging is on. Because the
 * class implements IUpdateNotifier, updateExecuted marks pending changes that commit or rollback
 * clear. The inUse and aborted flags, which the manager toggles, decide whether commit, rollback
 * and connection access may go ahead. A lazily built CacheManager and a list of WHEN_CALL values
 * set whether caching is on.
 */
package obvatia.dal;

import obvatia.bl.ServerMgr;
import obvatia.bl.session.AppServer;
import obvatia.cache.CacheManager;
import obvatia.dal.transactiondebug.ABSConnection;
import obvatia.dal.transactiondebug.TransactionDebugLogger;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class Transaction implements IUpdateNotifier {
	/**
	 * Messages bundle whose keys give the text of every UnsupportedOperationException thrown
	 * below.
	 */
	ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

	/**
	 * This variable is on the per-instance way and became "NORMAL" if nothing
	 * intended
	 */
	String transactionManagerType = TransactionManagerType.NORMAL;

	/**
	 * Holds the proxied connection, or its debug wrapper, built in initialize, never the raw
	 * connection passed to a constructor.
	 */
	private Connection con = null;
	
	private long sysUserID = 0;
	/**
	 * Must be true for commit to succeed and for getInternalConnection to return the connection;
	 * setInUse only accepts an actual change of value.
	 */
	private boolean inUse = false;
	private String printStack = null;
	/*
	 * When a transaction is set as aborted, it cannot be reused. Use this
	 * property in case the Connection itself was blocked (e.g.: too many
	 * executions). A force close must be then issued through the driver
	 * Connection.abort() (for Oracle with 12c+ jdbc support this is
	 * implemented by: TransactionManager.abortConnection(con)).
	 */
	private boolean aborted = false;

	/**
	 * Set only by the constructor that asks a manager to create the connection; finalize uses it
	 * to decide whether an unclosed connection is worth logging.
	 */
	private boolean isOwnerOfConnection = false;

	private static final Logger logger = Logger.getLogger(Transaction.class);

	/**
	 * Shared by all instances; the atomic increment keeps numbers distinct when transactions are
	 * created concurrently.
	 */
	private static AtomicInteger counter = new AtomicInteger(1);
	/**
	 * Because incrementAndGet runs before the first read, the first ID is "TRANS2 - " followed by
	 * the creation timestamp.
	 */
	private final String uniqueID = new StringBuilder("TRANS").append(counter.incrementAndGet()).append(" - ")
			.append(new Timestamp(System.currentTimeMillis())).toString();

	/**
	 * Wraps an existing connection with auto-commit off and inUse false, so setInUse(true) is
	 * needed before the connection can be used.
	 */
	Transaction(Connection con) throws SQLException {
		initialize(con, false);
	}

	Transaction(String transactionManagerType) throws SQLException {
		// For BATCH with no batch manager registered, getInstance falls back to the default
		// manager's pool.
		this(TransactionManager.getInstance(transactionManagerType).createConnection());
		// Set after the chained constructor returns, so only this path marks the connection as
		// owned.
		this.isOwnerOfConnection = true;
	}

	Transaction() throws SQLException {
		this(TransactionManager.getInstance().getTransactionManagertype());
	}

	public Transaction(Connection con, boolean inUse) throws SQLException {
		this(con, inUse, false);
	}

	public Transaction(Connection con, boolean inUse, boolean autoCommit) throws SQLException {
		this.inUse = inUse;
		initialize(con, autoCommit);
	}

	/**
	 * The handler receives this transaction before the proxy exists, so calls made through the
	 * proxy can report back to it. The proxy implements only Connection, so callers cannot cast it
	 * to a driver-specific class.
	 */
	private void initialize(Connection con, boolean autoCommit) throws SQLException {
		AbsConnectionInvocationHandler absConnectionInvocationHandler = new AbsConnectionInvocationHandler(this);
		absConnectionInvocationHandler.setConnection(con);
		Connection finalConnection = (Connection) Proxy.newProxyInstance(con.getClass().getClassLoader(),
				new Class[] { Connection.class }, absConnectionInvocationHandler);
		
		if (TransactionDebugLogger.getInstance().isEnabled()) {
			this.con = new ABSConnection(this, finalConnection);
		} else {
			this.con = finalConnection;
		}
		
		// The creation call stack is kept for toString, finalize and the debug log below.
		printStack = ABSUtil.getPrintStackTrace(7, -1);
		
		// Called on the wrapper rather than the raw connection, so the call goes through the proxy
		// and any debug wrapper.
		this.con.setAutoCommit(autoCommit);
		
		if (logger.isDebugEnabled()) {
			logger.debug("Transaction@" + System.identityHashCode(this) + (autoCommit ? " AUTOCOMMIT" : "")
					+ " - created from " + ABSUtil.replaceLineBreaksTabs(printStack, " | "));
		}
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public String getStackTrace() {
		return printStack;
	}

	/**
	 * Runs at garbage collection; each step catches its own exceptions so super.finalize is always
	 * reached. An owned connection still open at this point is logged together with the stack
	 * where the transaction was created.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			try {
				stopCaching();
			} catch (Exception e) {
				ExceptionHandlerServer.addToLogOnly(e.getMessage());
			}

			if (this.con != null && this.isOwnerOfConnection && !this.con.isClosed()) {
				ExceptionHandlerServer
						.addToLogOnly(new StringBuilder().append(printStack).append(" - ").append(" The transaction ")
								.append(this.toString()).append(" created here is released through garbage collector...")
								.toString());
			}

		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly(e.getMessage());
		} finally {
			super.finalize();
		}
	}

	/**
	 * The aborted check runs before the inUse check, so an aborted transaction reports that reason
	 * first. The pending-change flag is cleared before the noCommit test return, so release does
	 * not warn even though nothing was committed.
	 */
	private void internalCommit() throws ServerArchipelException {
		try {
			if (aborted) {
				throw new UnsupportedOperationException(res.getString("msgTransactionAborted"));
			}

			if (!inUse)
				throw new UnsupportedOperationException(res.getString("msgIt_seems_that_the"));

			setMustCommitOrRollbackBeforeRelease(false, false);

			if (ServerMgr.noCommit) {
				ExceptionHandlerServer.addToLogOnly(
						"Transaction not committed" + " (intended for test purpose only)!!!"
								+ ABSUtil.getPrintStackTrace(1, -1));
				return;
			}
			// JDBC rejects commit on an auto-commit connection, so auto-commit is switched off
			// first, which makes an auto-commit transaction commit explicitly here.
			if (this.con.getAutoCommit()) {
				this.con.setAutoCommit(false);
			}
			con.commit();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e, " ");
		}

	}

	void internalRollback() throws ServerArchipelException {
		try {
			// Unlike commit, rollback is still allowed on an aborted transaction that is no longer
			// in use.
			if (!inUse && !aborted) {
				throw new UnsupportedOperationException(res.getString("msgIt_seems_that_the1"));
			}

			setMustCommitOrRollbackBeforeRelease(false, true);

			if (this.con.getAutoCommit()) {
				this.con.setAutoCommit(false);
			}
			con.rollback();
		} catch (SQLException e) {
			// On an aborted transaction, error code 31 is dropped; every other error, and every
			// error on a transaction that is not aborted, goes to the handler.
			if (!aborted || e.getErrorCode() != 31) {
				// ORA-00031: SESSION marked for termination (if a connection
				// was previously closed by the
				// Connection.abort())
				ExceptionHandlerServer.handle(e, " ");
			}
		}
	}

	public static Connection getConnection() {
		return AppServer.getCurrentTransaction().getInternalConnection();
	}

	/**
	 * When aborted or not in use, the connection is first invalidated in the default manager and
	 * then closed, so a stale holder cannot keep using it. A close failure is only logged, and the
	 * exception thrown afterwards reports aborted ahead of not-in-use.
	 */
	Connection getInternalConnection() {
		if (aborted || !inUse) {

			try {

				if (con != null && !con.isClosed()) {
					TransactionManager.getInstance().invalidateConnection(con);
					this.con.close();

					ExceptionHandlerServer.addToLogOnly(new StringBuilder().append("\n Connection closed for ")
							.append("not in use Transaction ID: ").append(getUniqueID()).toString());
				}

			} catch (SQLException e) {
				ExceptionHandlerServer
						.addToLogOnly(new StringBuilder().append("\n Error closing connection for ")
								.append("not in use Transaction ID: ").append(getUniqueID()).append("\n")
								.append(" Error: ").append(e.getMessage()).toString());
			}

			if (aborted) {
				throw new UnsupportedOperationException(res.getString("msgTransactionAborted"));
			}
			if (!inUse) {
				throw new UnsupportedOperationException(res.getString("msgIt_seems_that_the2"));
			}
		}
		return this.con;
	}

	public long getSysUserID() {
		return sysUserID;
	}

	public void setSysUserID(long sysUserID) {
		this.sysUserID = sysUserID;
	}

	/**
	 * Throws when the value is unchanged, so setting in-use twice or releasing twice shows up as
	 * an exception.
	 */
	synchronized void setInUse(boolean inUse) {
		if (this.inUse == inUse) {
			throw new UnsupportedOperationException(res.getString("msgTransaction_is") + inUse);
		}
		this.inUse = inUse;
	}

	synchronized boolean isInUse() {
		return this.inUse;
	}

	synchronized void setAborted(boolean aborted) {
		if (this.aborted == aborted) {
			throw new UnsupportedOperationException(res.getString("msgTransaction_isAborted") + aborted);
		}
		this.aborted = aborted;
	}

	synchronized boolean isAborted() {
		return this.aborted;
	}

	public String getTransactionManagerType() {
		return transactionManagerType;
	}
	
	public void setTransactionManagerType(String transactionManagerType) {
		this.transactionManagerType = transactionManagerType;
	}

	public String toString() {
		return new StringBuilder("[ ").append(getUniqueID()).append(" ] ")
				.append(ABSUtil.replaceLineBreaksTabs(printStack, "")).toString();
	}

	// ------------------- Caching -------------------------------

	private boolean cacheInUse = false;
	private CacheManager cacheManager;

	/**
	 * Created lazily; internalStopCaching sets it back to null, so the next call returns a new,
	 * empty manager.
	 */
	public CacheManager getCacheManager() {
		if (cacheManager == null) {
			cacheManager = new CacheManager();
		}
		return cacheManager;
	}

	private void internalStartCaching(List<Class<?>> cacheableObjects) {
		cacheInUse = true;
		getCacheManager().setCacheableObjects(cacheableObjects);
		getCacheManager().setEnabled(cacheInUse);
	}

	/**
	 * Disables the cache, clears it and then drops it. The whenCalls list is kept, so once caching
	 * restarts, isCaching(texts) matches the earlier values again.
	 */
	void internalStopCaching() {
		if (cacheManager != null) {
			getCacheManager().setEnabled(false);
			cacheManager.clear();
			cacheManager = null;
		}
		cacheInUse = false;
	}

	public static void stopCaching(List<Class<?>> cacheableObjectsToBeStopped) {
		// Goes through getCacheManager, so if no manager exists yet an empty one is created first.
		AppServer.getCurrentTransaction().getCacheManager().removeCacheableObjects(cacheableObjectsToBeStopped);
	}

	boolean isCachingInternal() {
		return cacheInUse;
	}
	// ----------------------------------------------------------------

	public static void commit() throws ServerArchipelException {
		AppServer.getCurrentTransaction().internalCommit();
	}

	public static void rollback() throws ServerArchipelException {
		AppServer.getCurrentTransaction().internalRollback();
	}

	public static void startCaching(List<Class<?>> cacheableObjects) {
		AppServer.getCurrentTransaction().internalStartCaching(cacheableObjects);
	}

	/**
	 * Values are appended to an ArrayList, so calling this twice with the same value stores it
	 * twice.
	 */
	public static void startCaching(List<Class<?>> cacheableObjects, CacheManager.WHEN_CALL newWhenCall) {
		startCaching(cacheableObjects);
		if (AppServer.getCurrentTransaction().getWhenCallsInternal() == null) {
			AppServer.getCurrentTransaction().setWhenCallsInternal(new ArrayList<CacheManager.WHEN_CALL>());
		}
		AppServer.getCurrentTransaction().getWhenCallsInternal().add(newWhenCall);
	}

	/**
	 * Returns true when caching is on and at least one given value is in the list. For example,
	 * list [A] with texts [B, A] gives true, while an empty texts list gives false.
	 */
	public static boolean isCaching(List<CacheManager.WHEN_CALL> texts) {
		if (!AppServer.getCurrentTransaction().isCachingInternal()) {
			return false;
		}
		if (AppServer.getCurrentTransaction().getWhenCallsInternal() == null) {
			return false;
		}
		// TODO test if all or any must be active?
		for (CacheManager.WHEN_CALL text : texts) {
			if (AppServer.getCurrentTransaction().getWhenCallsInternal().contains(text)) {
				return true;
			}
		}
		return false;
	}

	List<CacheManager.WHEN_CALL> getWhenCallsInternal() {
		return whenCalls;
	}

	void setWhenCallsInternal(List<CacheManager.WHEN_CALL> whenCallTexts) {
		this.whenCalls = whenCallTexts;
	}

	public static void stopCaching() {
		AppServer.getCurrentTransaction().internalStopCaching();
	}

	public static boolean isCaching() {
		return AppServer.getCurrentTransaction().isCachingInternal();
	}

	private List<CacheManager.WHEN_CALL> whenCalls;

	private boolean mustCommitOrRollbackBeforeRelease = false;
	private String stackForFirstUpdateStatement = null;

	/**
	 * Called through IUpdateNotifier when an update runs. On an auto-commit connection there is
	 * nothing to flag, and if getAutoCommit fails the update is treated as pending.
	 */
	@Override
	public void updateExecuted() {
		boolean autoCommit;
		try {
			autoCommit = this.con.getAutoCommit();
			if (autoCommit)
				return;
		} catch (SQLException e) {
		}
		setMustCommitOrRollbackBeforeRelease(true, false);
	}

	/**
	 * Only the stack of the first update after the last commit or rollback is captured; later
	 * updates keep that stack until a commit or rollback clears it.
	 */
	private void setMustCommitOrRollbackBeforeRelease(boolean b, boolean fromRollback) {
		mustCommitOrRollbackBeforeRelease = b;
		if (mustCommitOrRollbackBeforeRelease) {
			if (stackForFirstUpdateStatement == null) {
				stackForFirstUpdateStatement = ABSUtil.getPrintStackTrace(8, 8);
				/* Removing surrounding whitespace */
				if (stackForFirstUpdateStatement != null)
					stackForFirstUpdateStatement = stackForFirstUpdateStatement.trim();
				if (logger.isDebugEnabled())
					logger.debug("Transaction@" + System.identityHashCode(this) + " - UPDATE executed by "
							+ stackForFirstUpdateStatement);
			}
		} else {
			if (logger.isDebugEnabled())
				logger.debug("Transaction@" + System.identityHashCode(this) + " - "
						+ (fromRollback ? "Rollback" : "Commit") + " executed.");
			if (stackForFirstUpdateStatement != null)
				stackForFirstUpdateStatement = null;
		}
	}

	/**
	 * Called by TransactionManager.releaseTransaction before the close, so a transaction released
	 * with flagged changes is logged as fatal and passed to ExceptionHandlerServer with level
	 * argument 5.
	 */
	void checkMissingCommitOrRollback() {
		if (mustCommitOrRollbackBeforeRelease) {
			String message = "Transaction@" + System.identityHashCode(this)
					+ " - will be released with pending changes!!!"
					+ " No commit/rollback was issued by the developer: " + stackForFirstUpdateStatement;
			logger.fatal(message);
			ExceptionHandlerServer.addToLogOnly(message, 5);
		}
	}

	void logCloseOperation() {
		if (logger.isDebugEnabled())
			logger.debug("Transaction@" + System.identityHashCode(this) + " - closed.");
	}
}
