package obvatia.bl;

import obvatia.bl.session.SessionLockedException;
import obvatia.bl.session.UserSession;
import obvatia.dto.util.FileFlags;
import obvatia.exceptions.ServerArchipelException;

import java.util.Locale;

/**
 * Helper operations of the server: ID and object lookups by key columns, single column
 * updates, sequences, the session of the user and the texts of database constraint errors.
 */
public interface IHelperMgr extends IGenericManager {

	/**
	 * First ID of the table, optionally restricted to rows where fieldName equals value (both
	 * null: no restriction).
	 */
	public long getFirstID(String tableName, String idFieldName, String fieldName, Object value) throws ServerArchipelException;

	/**
	 * The argument order differs from the other overloads: fieldName comes before idFieldName
	 * here, as in getPersistentObjectByCode.
	 */
	public long getIDByCode(String tableName, String fieldName, String idFieldName, Object value) throws ServerArchipelException;

	/**
	 * Two key columns must match, three in the next overload.
	 */
	public long getIDByCode(String tableName, String idFieldName, String fieldName1, Object value1, String fieldName2, Object value2) throws ServerArchipelException;

	public long getIDByCode(String tableName, String idFieldName, String fieldName1, Object value1, String fieldName2, Object value2, String fieldName3, Object value3) throws ServerArchipelException;

	/**
	 * ID of the row whose first pairs key columns hold the values.
	 */
	public long getIDByCode(String tableName, String idFieldName, int pairs, String[] fieldNames, Object[] values) throws ServerArchipelException;

	/**
	 * Loads the object whose key column holds the value; null when it cannot be found.
	 */
	public <T extends PersistentObject> T getPersistentObjectByCode(Class<T> c, String tableName, String fieldName, String idFieldName, Object value) throws ServerArchipelException;

	/**
	 * Same as the lookup by pairs, with one comparison operator per pair.
	 */
	public long getIDByCode(String tableName, String idFieldName, int pairs, String[] fieldNames, Object[] values, Object[] operators) throws ServerArchipelException;

	/**
	 * Binds the value without a type. Use the sqlType overload when the type must be given.
	 */
	public void updateColumn(String tableName, String columnName, long id, Object value) throws ServerArchipelException;

	/**
	 * sqlType is the java.sql.Types code used to bind the value.
	 */
	public void updateColumn(String tableName, String columnName, long id, Object value, int sqlType) throws ServerArchipelException;

	/**
	 * Same lookup by pairs as getIDByCode, returning the value as an Object.
	 */
	public Object getObjectByCode(String tableName, String idFieldName, int pairs, String[] fieldNames, Object[] values) throws ServerArchipelException;

	/**
	 * Next value of the sequence of the given table.
	 */
	public long getSequenceNextVal(String tableName) throws ServerArchipelException;

	/**
	 * Number of rows of the table where fieldName equals value.
	 */
	public long getNumberOfLines(String tableName, String fieldName, Object value) throws ServerArchipelException;

	/**
	 * Takes over business unit, languages and profile of the given session into the current
	 * session and returns the updated session.
	 */
	public UserSession updateUserSession(UserSession newSession) throws SessionLockedException;

	/**
	 * Whether the file exists and may be written, as seen by the server.
	 */
	public FileFlags getFileFlags(String fileName);

	/**
	 * Readable description of the constraint named in an Oracle error message, in the form
	 * "description#additional description".
	 */
	public String getConstraintDescriptionOracle(String detailsMessage, int sqlErrorCode, Locale locale);

	/**
	 * ID of the row flagged as default (DEFAULT&lt;table&gt; = 'Y') of the table.
	 */
	public long getDefaultForTable(String table, Locale locale) throws ServerArchipelException;
}
