package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Base of the persistence delegates of the database log tables. Insert and update bind the same
 * columns, so both are done by one {@link #createOrStore} of the subclass; on insert it draws the
 * new ID and binds it first, on update the ID is bound last.
 */
public abstract class PDGenericDatabaseLog<T extends PersistentObject> extends PersistenceDelegate<T> {

	/**
	 * Binds the columns of the object to the insert or update statement and returns the ID of the
	 * row.
	 */
	public abstract long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
			boolean createOperation) throws Exception;

	/**
	 * Passing true draws a new ID and binds it first.
	 */
	@Override
	public long create(PreparedStatement stmt, T obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, T obj, long sysUserID) throws Exception {
		// The returned ID is not needed here, because the object already has it.
		createOrStore(stmt, obj, sysUserID, false);
	}

	/**
	 * Handles a failed insert into a log table. The error is only written to the server log file:
	 * reporting it through the database log would write to the failing table again.
	 */
	protected void handleExceptionForDBLogWritingOnCreate(SQLException ex) {
		// The simple class name of the concrete subclass shows which log table failed. Passing ex
		// keeps its stack trace in the log.
		logger.error("Unable to write the log record to the database (" + getClass().getSimpleName() + "): "
				+ ex.getMessage(), ex);
	}
}
